package game;

public final class Powerup extends Sprite2
{
	Walker target;
	
	public Powerup(int index, Animation clip)
	{
		super(index, clip);
	}
	
	/**
	 * Once the walker hides, the reference is dropped so the next think can take a fresh one from
	 * pool 42.
	 */
	public final void think()
	{
		if (target == null)
		{
			spawnEffect();
		}
		if (target != null && !target.visible)
		{
			target = null;
		}
	}
	
	public final void spawnEffect()
	{
		target = (Walker) world.world.findFreeSprite(42);
		if (target != null)
		{
			// Frame 0 places the walker moving down; frame 1 places it 15 units left, moving left.
			if (frameIndex == 0)
			{
				target.place(0, x >> 10, (y >> 10) + 6, 0);
				target.facing = Actor.DIR_DOWN;
			}
			else if (frameIndex == 1)
			{
				target.place(1, (x >> 10) - 15, (y >> 10) + 6, 0);
				target.facing = Actor.DIR_LEFT;
			}
			target.visible = true;
		}
	}
}
