/*
 * A pooled actor that moves straight along the line its frame sets, stops when a collision test
 * picked by its facing succeeds, and on touching the player takes a fifth of the player's max HP,
 * with integer division, so 53 gives 10. think then hides it and resets it so Powerup can reuse
 * it.
 */
package game;

public final class Walker extends Actor
{	
	private boolean finished = false;
	
	private int phase = 0;
	
	public Walker(int index, Animation clip)
	{
		super(index, clip);
	}
	
	public final void update()
	{
		advanceFrame();
		switch (frameIndex)
		{
		case 0:
			nextDy = 5120;
			break;
		case 1:
			nextDx = -5120;
			break;
		}
		// phase skips collision tests on the first two updates after a spawn; from the third
		// update on they run.
		switch (phase)
		{
		case 0:
			phase = 1;
			break;
		case 1:
			phase = 2;
			break;
		case 2:
			switch (facing)
			{
			case DIR_LEFT:
				if (collideRight(world.map, 0))
				{
					finished = true;
					nextDx = 0;
					nextDy = 0;
				}
				break;
			case DIR_RIGHT:
				if (collideLeft(world.map, 0))
				{
					finished = true;
					nextDx = 0;
					nextDy = 0;
				}
				break;
			case DIR_UP:
				if (collideDown(world.map, 0))
				{
					finished = true;
					nextDx = 0;
					nextDy = 0;
				}
				break;
			case DIR_DOWN:
				boxBottom = 5;
				if (collideUp(world.map, 0))
				{
					finished = true;
					nextDx = 0;
					nextDy = 0;
				}
				break;
			}
		}
		dx = nextDx;
		dy = nextDy;
		x += dx;
		y += dy;
	}
	
	public final void think()
	{
		if (overlaps(world.player))
		{
			int damage = world.player.maxHp / 5;
			world.player.takeDamage(damage, 0);
			finished = true;
		}
		if (finished)
		{
			// finished and phase are cleared so the pooled walker starts fresh on its next spawn.
			hide();
			finished = false;
			phase = 0;
		}
	}
}
