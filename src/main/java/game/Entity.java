package game;

import javax.microedition.lcdui.Graphics;

public class Entity
{
	protected int posX;
	
	protected int posY;
	
	protected int elevation;
	
	protected short flags;
	
	protected short[] offsetX;
	
	protected short[] offsetY;
	
	protected short[] boundW;
	
	protected short[] boundH;
	
	protected int flipX;
	
	protected int flipXAlt;
	
	protected int flipYAlt;
	
	protected int flipY;
	
	public static Entity[] cache = new Entity[90];
	
	protected Entity()
	{
		
	}
	
	public void paint(Graphics g, int ox, int oy, int alpha, int drawX, int drawY)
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
			return Sprite.create(index);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
