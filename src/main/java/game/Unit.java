/*
 * A combat sprite with health, a level, a stats table and an attached visual sprite for attack
 * effects. setState and steerToward set facing, animation frame and a directional hitbox.
 * canAttack checks that a target lies within a 32-pixel square, canHit checks whether a swing
 * lands, and rollAttack settles hit, damage and returned damage through takeDamage. fireWeapon and
 * spawnProjectiles launch pooled projectiles from the world's sprite banks by attack type. update
 * keeps the visual on the unit and counts down attackTimer, which returns the visual to frame 0.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite2
{
	/**
	 * Attack box edges relative to the unit's pixel position, set by setHitbox from the facing;
	 * they stay zero until then, and canHit and canAttack refuse a zero-size box.
	 */
	int hitLeft;
	
	int hitRight;
	
	int hitTop;
	
	int hitBottom;
	
	/**
	 * Action state: canHit needs 3, takeDamage sets 4, paint skips the body from 6 up and draws
	 * nothing at 7, and canAttack ignores targets from 6 up.
	 */
	public int state;
	
	public int hp;
	
	public int maxHp;
	
	public int level;
	
	public int attackType = -1;
	
	/**
	 * In rollAttack, 0 and 1 bound damage, 4 sets accuracy against the target's 6, 5 sets the
	 * critical chance, and a type 0 target's 25 is damage returned to the attacker.
	 */
	public int[] stats;
	
	/**
	 * Built when the unit is constructed, so spriteTypes[1] must already be loaded.
	 */
	public Sprite2 visual = new Sprite2(1, TileMap.spriteTypes[1]);
	
	/**
	 * update calls left before the visual returns to frame 0; 0 means no countdown.
	 */
	public int attackTimer;
	
	public int cooldown;
	
	public Unit(int index, Animation clip)
	{
		super(index, clip);
		visual.visible = true;
	}
	
	public void reset()
	{
		if (stats != null)
		{
			stats = null;
		}
	}
	
	public void update()
	{
		if (attackTimer > 0)
		{
			attackTimer--;
			if (attackTimer == 0)
			{
				visual.setFrame(0);
			}
		}
		visual.x = x;
		visual.y = y;
		visual.update();
	}
	
	public void paint(Graphics g, int cameraX, int cameraY)
	{
		if (state == 7)
		{
			return;
		}

		// Visual frames 0 and 1 draw under the body and are hidden in state 4; higher frames draw
		// over it below.
		if (visual.frameIndex < 2 && state != 4)
		{
			visual.paint(g, cameraX, cameraY);
		}

		if (state < 6)
		{
			super.paint(g, cameraX, cameraY);
		}

		if (visual.frameIndex > 1)
		{
			if (visual.frameIndex > 2 && visual.frameIndex != 14)
			{
				// The lift changes visual.y itself; update copies y back each time, so the lift
				// does not build up as long as update runs between paints. 0x4800 is 18 units of
				// 1024, the same scale the position shifts use.
				visual.y -= 0x4800;
			}

			visual.paint(g, cameraX, cameraY);
		}
	}
	
	public final void setHitbox(int dir)
	{
		// Each box reaches 16 out on the facing side and 12 each way across it: facing right
		// covers 0 to 16 in x and -12 to 12 in y.
		switch (dir)
		{
		case DIR_LEFT:
			hitLeft = -16;
			hitRight = 0;
			hitTop = -12;
			hitBottom = 12;
			break;
		case DIR_RIGHT:
			hitLeft = 0;
			hitRight = 16;
			hitTop = -12;
			hitBottom = 12;
			break;
		case DIR_UP:
			hitLeft = -12;
			hitRight = 12;
			hitTop = -16;
			hitBottom = 0;
			break;
		case DIR_DOWN:
			hitLeft = -12;
			hitRight = 12;
			hitTop = 0;
			hitBottom = 16;
			break;
		}
	}
	
	public final void setState(int newState, int dir)
	{
		state = newState;
		// The hitbox follows dir even for states above 4, where facing itself is left unchanged.
		if (facing != dir)
		{
			setHitbox(dir);
		}
		if (newState <= 4)
		{
			facing = dir;
			// The frame is newState * 3 plus the low byte of dir, with dir's top four bits kept:
			// state 2 with a low byte of 1 gives frame 7.
			setFrame(newState * 3 + (dir & 0xff) | dir & 0xf0000000);
		}
		else
		{
			// Zeroing the body box makes canHit and canAttack treat this unit as no target.
			boxBottom = 0;
			boxTop = 0;
			boxRight = 0;
			boxLeft = 0;
		}
	}
	
	public final boolean canHit(Sprite2 target)
	{
		if (state != 3 || hitLeft == hitRight ||
				hitTop == hitBottom || target.boxLeft == target.boxRight ||
				target.boxTop == target.boxBottom)
		{
			return false;
		}
		// A swing lands only while frameTick is 2.
		if (frameTick != 2)
		{
			return false;
		}
		// A type 0 target is cast to Player2; state -1 there makes it untouchable.
		if (target.type == 0 && ((Player2)target).state == -1)
		{
			return false;
		}
		return target.overlapsBox((x >> 10) + hitLeft,
				(y >> 10) + hitTop,
				(x >> 10) + hitRight,
				(y >> 10) + hitBottom);
	}
	
	public void takeDamage(int damage, int source)
	{
		hp -= damage;
		
		// Damage always lowers hp, but only a unit that survives enters state 4, and not for
		// source 7 or while in state 2 or 5; hp at or below 0 is left for the caller.
		if (hp > 0 && source != 7 && state != 2 && state != 5)
		{
			setState(4, facing);
		}
	}
	
	// Sets a unit velocity toward the target and returns the number of steps to reach it
	public final int steerToward(int targetX, int targetY)
	{
		nextDx = targetX - x;
		nextDy = targetY - y;
		
		int newDir = 0;
		int absDx = nextDx;
		int absDy = nextDy;
		if (nextDx < 0)
		{
			absDx = -nextDx;
		}
		if (nextDy < 0)
		{
			absDy = -nextDy;
		}
		// Raising a zero distance to 1 avoids division by zero, and nextDx / absDx then gives the
		// sign -1, 0 or 1. Example: dx 30720, dy -10240 is mostly rightward, so steps is 10,
		// nextDx is 3072 and nextDy is -1 * (3072 * 10240 / 30720) = -1024.
		if (absDx == 0)
		{
			absDx = 1;
		}
		if (absDy == 0)
		{
			absDy = 1;
		}
		int steps;
		if (absDx > absDy)
		{
			if (nextDx > 0)
			{
				newDir = DIR_RIGHT;
			}
			else
			{
				newDir = DIR_LEFT;
			}
			steps = absDx / 3072;
			nextDx = 3072 * (nextDx / absDx);
			// 3072 * absDy must fit in an int, so distances must stay under about 699,000 units.
			nextDy = nextDy / absDy * (3072 * absDy / absDx);
		}
		else
		{
			if (nextDy > 0)
			{
				newDir = DIR_DOWN;
			}
			else
			{
				newDir = DIR_UP;
			}
			steps = absDy / 3072;
			nextDy = 3072 * (nextDy / absDy);
			nextDx = nextDx / absDx * (3072 * absDx / absDy);
		}
		// The frame is the walking frame that setState(1, newDir) would choose, but state itself
		// is not changed here.
		if (nextDx != 0 || nextDy != 0 || newDir != facing || state != 1)
		{
			setHitbox(newDir);
			facing = newDir;
			setFrame(3 + (newDir & 0xff) | newDir & 0xf0000000);
		}
		return steps;
	}
	
	public final boolean canAttack(Unit target)
	{
		// Unlike canHit, the reach here is a fixed square 16 out on every side, not the
		// directional hitbox.
		if (state == 3 || hitLeft == hitRight || hitTop == hitBottom ||
				target.boxLeft == target.boxRight || target.boxTop == target.boxBottom ||
				target.state >= 6)
		{
			return false;
		}
		if (target.type == 0 && target.state == -1)
		{
			return false;
		}
		return target.overlapsBox((x >> 10) - 16,
				(y >> 10) - 16,
				(x >> 10) + 16,
				(y >> 10) + 16);
	}
	
	public boolean rollAttack(Unit target)
	{
		int criticalChance = GameMIDlet.randomInt(100);
		// With s5 = stats[5], the critical chance is s5 * s5 * 100 / (s5 * s5 + 40000): 200 gives
		// 50 percent. A critical only grants a second accuracy roll.
		boolean doCritical = criticalChance < stats[5] * stats[5] * 100 / (stats[5] * stats[5] + 40000);
		// With equal accuracy a and target stats[6], and equal levels L, hit is 200 * a * L / (2a
		// * 2L) = 50, then clamped to 5 to 95.
		int hit = stats[4] * 200 * level / ((stats[4] + target.stats[6]) * (level + target.level));
		if (hit < 5)
		{
			hit = 5;
		}
		else if (hit > 95)
		{
			hit = 95;
		}
		int accuracyRoll = GameMIDlet.randomInt(100);
		if (accuracyRoll > hit)
		{
			if (!doCritical)
			{
				return false;
			}
			accuracyRoll = GameMIDlet.randomInt(100);
			if (accuracyRoll > hit)
			{
				return false;
			}
		}
		// Damage is stats[0] plus a random amount drawn with bound stats[1] - stats[0].
		int damage = stats[0] + GameMIDlet.randomInt(stats[1] - stats[0]);
		target.takeDamage(damage, 0);
		if (target.type == 0 && target.stats[25] > 0)
		{
			takeDamage(target.stats[25], 0);
		}
		return true;
	}
	
	public final void startAttack(int dir)
	{
		visual.setFrame(2);
		setState(2, dir);
	}
	
	public final void fireWeapon(int shotCount, int chargeSteps)
	{
		switch (attackType)
		{
		case 3:
		case 4:
		case 5:
			// A shooter whose type is not 0 cancels when there is no focus, because the type 3 aim
			// below reads world.focus.
			if (type != 0 && world.focus == null)
			{
				visual.setFrame(0);
			}
			else
			{
				if (attackType == 4)
				{
					attackTimer = 24 + 3 * shotCount;
				}
				else
				{
					attackTimer = 8;
				}
				spawnProjectiles(shotCount, 24 + 3 * shotCount);
			}
			break;
		case 7:
			attackTimer = 8;
			visual.setFrame(1);
			// Types 7 and 8 fire one shot whose charge grows with chargeSteps, 30 or 3 per step.
			spawnProjectiles(1, 30 * chargeSteps);
			break;
		case 8:
			attackTimer = 8;
			visual.setFrame(1);
			spawnProjectiles(1, 3 * chargeSteps);
			break;
		}
	}
	
	public final void spawnProjectiles(int shotCount, int chargeSteps)
	{
		int angleStep = 0;
		if (attackType == 4 || attackType == 5)
		{
			angleStep = GameMIDlet.randomInt(24);
			// The random angle survives only when facing matches none of the four directions.
			switch (facing)
			{
			case DIR_LEFT:
				angleStep = 12;
				break;
			case DIR_RIGHT:
				angleStep = 0;
				break;
			case DIR_UP:
				angleStep = 6;
				break;
			case DIR_DOWN:
				angleStep = 18;
				break;
			}
		}
		for (int i = 0; i < shotCount; i++)
		{
			Actor projectile;
			
			// Projectiles come from bank 13 for type 5, bank 11 for types 7 and 8, and bank 1
			// otherwise; when a bank is full that shot is skipped.
			if (attackType == 5)
			{
				projectile = (Actor) world.world.findFreeSprite(13);
			}
			else if (attackType == 7 || attackType == 8)
			{
				projectile = (Actor) world.world.findFreeSprite(11);
			}
			else
			{
				projectile = (Actor) world.world.findFreeSprite(1);
			}
			if (projectile != null)
			{
				if (attackType == 8 || attackType == 7)
				{
					projectile.place(3, x >> 10, (y >> 10) + 1, 0);
				}
				else if (attackType == 5)
				{
					projectile.place(3, x >> 10, (y >> 10) + 1, 0);
				}
				else
				{
					projectile.place(6, x >> 10, (y >> 10) + 1, 0);
				}
				projectile.visible = true;
				projectile.target = this;
				projectile.facing = facing;
				projectile.state = attackType;
				switch (attackType)
				{
				case 3:
					switch (facing)
					{
					case DIR_LEFT:
						projectile.nextDx = -7168;
						// Shots fan out: with 3 shots the offsets across the line of fire are -8,
						// 0 and 8 pixels, and along it 2, 0 and -2.
						projectile.x = x + ((shotCount - 1) * 2 / 2 - i * 2 << 10);
						projectile.y = y + ((1 - shotCount + 2 * i) * 4 << 10);
						break;
					case DIR_RIGHT:
						projectile.nextDx = 7168;
						projectile.x = x + ((shotCount - 1) * 2 / 2 - i * 2 << 10);
						projectile.y = y + ((1 - shotCount + 2 * i) * 4 << 10);
						break;
					case DIR_UP:
						projectile.nextDy = -7168;
						projectile.x = x + ((1 - shotCount + 2 * i) * 4 << 10);
						break;
					case DIR_DOWN:
						projectile.nextDy = 7168;
						projectile.x = x + ((1 - shotCount + 2 * i) * 4 << 10);
						break;
					}
					projectile.setPalette(0);
					if (type != 0)
					{
						// The shooter's own nextDx and nextDy serve as scratch and end at 0, which
						// clears its motion. Example: a focus at +3000, -1000 gives 5376 and
						// -1792, splitting 7168 by each axis's share.
						nextDx = world.focus.x - x;
						nextDy = world.focus.y - y;
						int absDx = nextDx;
						int absDy = nextDy;
						if (absDx < 0)
						{
							absDx = -absDx;
						}
						if (absDy < 0)
						{
							absDy = -absDy;
						}
						// An axis the focus lies on gets no speed from the facing.
						if (absDx + absDy != 0)
						{
							projectile.nextDx = projectile.nextDy = 0;
						}
						if (absDx != 0)
						{
							projectile.nextDx = 7168 * absDx / (absDx + absDy) * (nextDx / absDx);
						}
						if (absDy != 0)
						{
							projectile.nextDy = 7168 * absDy / (absDx + absDy) * (nextDy / absDy);
						}
						nextDx = 0;
						nextDy = 0;
					}
					break;
				case 4:
					// Shots space evenly over 24 angle steps: 4 shots from step 0 use 0, 6, 12 and
					// 18. The table read at +6 gives the x axis, and each shot starts 18 table
					// units out.
					projectile.timer = angleStep;
					projectile.countdown = chargeSteps + 200;
					projectile.x += 18 * Actor.SINE_TABLE[(angleStep + 6) % 24];
					projectile.y += 18 * Actor.SINE_TABLE[angleStep % 24];
					angleStep = (angleStep + 24 / shotCount) % 24;
					break;
				case 5:
					projectile.facing = DIR_DOWN;
					projectile.nextDy = 14336;
					projectile.x += 18 * Actor.SINE_TABLE[(angleStep + 6) % 24];
					// Type 5 shots start 100352 units, or 98 pixels, above the spot and fall at
					// 14336 per step.
					projectile.y += -100352 + 18 * Actor.SINE_TABLE[angleStep % 24];
					projectile.timer = 7;
					angleStep = (angleStep + 24 / shotCount) % 24;
					break;
				case 7:
					switch (facing)
					{
					case DIR_LEFT:
						projectile.nextDx = -7168;
						break;
					case DIR_RIGHT:
						projectile.nextDx = 7168;
						break;
					case DIR_UP:
						projectile.nextDy = -7168;
						break;
					case DIR_DOWN:
						projectile.nextDy = 7168;
						break;
					}
					projectile.timer = chargeSteps;
					break;
				case 8:
					projectile.timer = 18;
					projectile.countdown = chargeSteps;
					projectile.ringStep = 3;
					projectile.y -= 2048;
					break;
				}
			}
		}
	}
}
