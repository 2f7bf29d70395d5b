/*
 * Keeps one Walker from bank 42 going: think spawns one when none is held, and forgets it once it
 * turns invisible.
 */
package game;

public final class Powerup extends Sprite2
{
	Walker walker;
	
	public Powerup(int index, Animation clip)
	{
		super(index, clip);
	}
	
	public final void think()
	{
		if (walker == null)
		{
			spawnWalker();
		}
		if (walker != null && !walker.visible)
		{
			walker = null;
		}
	}
	
	public final void spawnWalker()
	{
		walker = (Walker) world.world.findFreeSprite(42);
		if (walker != null)
		{
			// Frame 0 starts it 6 below, heading down; frame 1 also starts it 15 to the left,
			// heading left.
			if (frameIndex == 0)
			{
				walker.place(0, x >> 10, (y >> 10) + 6, 0);
				walker.facing = Actor.DIR_DOWN;
			}
			else if (frameIndex == 1)
			{
				walker.place(1, (x >> 10) - 15, (y >> 10) + 6, 0);
				walker.facing = Actor.DIR_LEFT;
			}
			walker.visible = true;
		}
	}
}
