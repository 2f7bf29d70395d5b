/*
 * Base type for drawable image resources: paint and release do nothing here, and the static create
 * builds an instance through Sprite.create, with cache offering 90 shared slots.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Entity
{
	protected int imageCount;
	
	protected int imageWidth;
	
	protected int imageHeight;
	
	protected short frameCount;
	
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
	
	public void paint(Graphics g, int ox, int oy, int frame, int palette, int angle)
	{
	}
	
	public void release()
	{
	}
	
	public static Entity create(int index)
	{
		try
		{
			return Sprite.create(index);
		}
		catch (Exception e)
		{
			// A failure while building is only printed, so callers get null and must check for it.
			e.printStackTrace();
		}
		return null;
	}
}
