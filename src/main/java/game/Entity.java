package game;

import javax.microedition.lcdui.Graphics;

public class Entity
{
	protected int posX;
	
	protected int posY;
	
	protected int elevation;
	
	protected short flags;
	
	protected short[] stepX;
	
	protected short[] stepY;
	
	protected short[] stepZ;
	
	protected short[] stepFlags;
	
	protected int minTicks;
	
	protected int maxTicks;
	
	protected int type;
	
	protected int extraTicks;
	
	public static Entity[] entities = new Entity[90];
	
	protected Entity()
	{
		
	}
	
	public void draw(Graphics g, int ox, int oy, int alpha, int drawX, int drawY)
	{
	}
	
	public void update()
	{
	}
	
	/**
	 * Delegates to Sprite.load. On any exception it prints the trace and returns null.
	 */
	public static Entity create(int index)
	{
		try
		{
			return Sprite.load(index);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
