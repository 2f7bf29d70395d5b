/*
 * Drives one enemy: it picks a stat row and a level, wanders around an anchor point, notices the
 * world's focus, closes in, charges or fires, and drops loot when killed. On each tick think()
 * runs two switches: the first on aiState, the plan, and the second on the animation state.
 * update() then turns the chosen nextDx/nextDy into motion and resolves tile and blocker
 * collisions. Moves go through startMove and steerToward, and both of them refill timer, the
 * countdown that most states read. Positions use 10 fractional bits, so pixel distances appear
 * shifted left by 10.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Enemy2 extends Unit {
	
	/**
	 * Proximity half-width in whole pixels, a third of the screen width; a 240-pixel screen gives
	 * 80.
	 */
	public static final int RANGE = MainCanvas.w / 3;
	/**
	 * The screen width in fixed point; enemies whose attackType is 0 or below use it as their
	 * chaseRange at spawn.
	 */
	public static final int SCREEN_RANGE = MainCanvas.w << 10;
	/**
	 * Copied from stat byte 0. It refills timer after an attack animation and bounds the random
	 * part of waitTimer.
	 */
	public int strength;
	public int targetDir;
	/**
	 * Shared stat table with one row per enemy kind. spawn and loadFromData map type to a row:
	 * type minus 22, type 12 to row 10, type 15 to row 11, and types 51 to 53 to rows 12 to 14.
	 */
	public static byte[][] statRows;
	/**
	 * Fixed-point distance per tick, taken from stat byte 4. startMove uses it as the axis speed.
	 */
	public int step;
	public boolean hunting;
	public int targetType;
	/**
	 * Despite its name, this is the palette that aiState 4 restores when its timer runs out.
	 */
	public int homeX;
	public boolean awake;
	/**
	 * The plan state: 0 is idle, 1 is moving, 2 is charging, 3 is firing, and 4 is a timed pause
	 * that restores the palette.
	 */
	public int aiState;
	public int timer;
	public int reach;
	public int speedScale;
	public int chaseRange;
	/**
	 * Cooldown before the next ranged attack. think() decrements it on every call, and isHeroNear
	 * refuses to fire until it reaches zero.
	 */
	public int waitTimer;

	
	public Enemy2(int ID, Animation anim) {
		super(ID, anim);
		stats = new int[10];
		facing = 10;
	}	
	
	public final void reset() {
		super.reset();
	}	
	
	/**
	 * The stat row is chosen before the attackType checks below because loadStats sets attackType.
	 * The result is always true.
	 */
	public final boolean spawn(int x, int y, int palette, int baseLevel) {
		super.place(0, x, y, palette);		
		if (type != 12 && type != 15)
			loadStats(statRows[type - 22], baseLevel);
		else
		if (type == 12)
			loadStats(statRows[10], baseLevel);
		else
			loadStats(statRows[11], baseLevel);
		// 40 << 10 limits enemies that have a positive attackType to 40 pixels of wander from the
		// anchor.
		if (attackType > 0)
			chaseRange = 40 << 10;
		else
			chaseRange = SCREEN_RANGE;
		// Doubling the draw gives an even start delay, so enemies spawned together do not all move
		// on the same tick.
		timer = GameMIDlet.randomInt(5) << 1;
		resetState();		
		facing = GameMIDlet.randomInt(4);
		// Draws 0 to 2 already equal DIR_RIGHT, DIR_UP and DIR_DOWN. Draw 3 is mapped to DIR_LEFT,
		// whose value is Integer.MIN_VALUE.
		if (facing == 3)
			setState(0, DIR_LEFT);
		else
		if (facing < 3)
			setState(0, facing);		
		visible = true;
		spawnEffect();
		return true;
	}
	
	/**
	 * Byte 7 of the record is the base level, which loadStats turns into the final level.
	 */
	public final boolean loadFromData(byte data[]) {
		super.loadFromData(data);
		if (type != 12 && type != 15)
			if (type < 51 || type > 53)
				loadStats(statRows[type - 22], data[7]);
			else
				loadStats(statRows[type - 39], data[7]);
		else
		if (type == 12)
			loadStats(statRows[10], data[7]);
		else
			loadStats(statRows[11], data[7]);
		awake = true;
		chaseRange = 70 << 10;
		resetState();
		setState(0, DIR_LEFT);
		return true;
	}	
	
	/**
	 * Makes the current position the new anchor and clears any target. This is only safe after
	 * loadStats, because it reads attackType and speedScale.
	 */
	public final void resetState() {
		anchorX = x;
		anchorY = y;
		if (attackType >= 0) {
			// Half of the skill-table base plus its per-step increment times speedScale. stats[3]
			// is then about 5% above it: a stats[2] of 40 gives 40 + 1 + 2 = 43.
			stats[2] = Player2.SKILL_TABLE[2][2 * attackType] / 2 + Player2.SKILL_TABLE[2][2 * attackType + 1] * speedScale;
			stats[3] = stats[2] + 1 + 5 * (stats[2]) / 100;
		}
		aiState = 0;
		targetType = -1;
		targetDir   = -1;
		visual.setFrame(0);
		setState(0, DIR_RIGHT);
	}
	
	public final void paint(Graphics g, int cameraX, int cameraY) {
		super.paint(g, cameraX, cameraY);
	}
	
	/**
	 * Tests each axis separately against 128 pixels, so the area is a square around the player,
	 * not a circle.
	 */
	public final boolean isFarFromPlayer() {
		return x-Sprite2.world.player.x > 128 << 10
			|| x-Sprite2.world.player.x < -(128 << 10)
			|| y-Sprite2.world.player.y > 128 << 10
			|| y-Sprite2.world.player.y < -(128 << 10);
	}
	
	public final boolean isTargetInRange(Unit target) {
		// A sleeping enemy with a positive attackType never reports a target. That leaves
		// isHeroNear as its only way to notice the player.
		if (target == null || !awake && attackType > 0) return false;
		// A zero-size box means the frame has no hit area. A target state of 6 or above is dying
		// or gone.
		if (boxLeft == boxRight || boxTop == boxBottom ||
			target.boxLeft == target.boxRight || target.boxTop == target.boxBottom 
			|| target.state >= 6) return false;
		if (target.type == 0 && target.state == -1)
			return false;
		else
			return target.overlapsBox((x >> 10) - RANGE, (y >> 10) - RANGE, (x >> 10) + RANGE, (y >> 10) + RANGE);
	}
	
	public final void update() {
		// An awake enemy freezes entirely, without animation or movement, while it is more than
		// 170 pixels to the right of the player or below the player.
		if (awake && (x - Sprite2.world.player.x > 170 << 10 || y - Sprite2.world.player.y > 170 << 10)) return;
		advanceFrame();
		dx = nextDx;
		dy = nextDy;
		int last;
		// Each branch keeps motion on one axis. collideRight only acts when dx is negative and
		// collideLeft only when dx is positive, so each branch tests the edge it is moving toward.
		// After any hit, startMove is called with a 40% bias toward the opposite direction and
		// with last set to the blocked direction.
		switch (last = facing) {
		case DIR_LEFT:
			dy = 0;
			if (collideRight(Sprite2.world.map, 0)) startMove(1, 4, 4, DIR_RIGHT);
			if (pushOutOfBlocker(last)) startMove(1, 4, 4, DIR_RIGHT);
			break;
		case DIR_RIGHT:
			dy = 0;
			if (collideLeft(Sprite2.world.map, 0))  startMove(2, 3, 4, DIR_LEFT);
			if (pushOutOfBlocker(last)) startMove(2, 3, 4, DIR_LEFT);
			break;
		case DIR_UP:
			dx = 0;
			if (collideDown(Sprite2.world.map, 0))  startMove(3, 1, 4, DIR_DOWN);
			if (pushOutOfBlocker(last)) startMove(3, 1, 4, DIR_DOWN);
			break;
		case DIR_DOWN:
			dx = 0;
			if (collideUp(Sprite2.world.map, 0))    startMove(4, 2, 4, DIR_UP);
			if (pushOutOfBlocker(last)) startMove(4, 2, 4, DIR_UP);
			break;
		}
		
		// dx may have been replaced by a collision's snap distance, so this step lands flush
		// against the tile instead of at the full speed.
		x += dx;
		y += dy;
		super.update();
	}

	// pushes this enemy back out of a blocking object it walked into
	public final boolean pushOutOfBlocker(int facing) {
		for (int n = 0;n < Sprite2.world.all.length; n++)
			if (Sprite2.world.all[n] != null) {
				if (Sprite2.world.all[n].visible)
				switch (Sprite2.world.all[n].type) {
				case 18: case 20: case 38:
					if (Sprite2.world.all[n].overlaps(this))
						switch (facing) {
						case DIR_LEFT:
							x = Sprite2.world.all[n].x + (3+Sprite2.world.all[n].boxRight - boxLeft << 10);
							dx = dy = 0;
							return true;
						case DIR_RIGHT:
							x = Sprite2.world.all[n].x + (-3+Sprite2.world.all[n].boxLeft - boxRight << 10);
							dx = dy = 0;
							return true;
						case DIR_UP: 
							y = Sprite2.world.all[n].y + (3+Sprite2.world.all[n].boxBottom - boxTop << 10);
							dx = dy = 0;
							return true;
						case DIR_DOWN: 
							y = Sprite2.world.all[n].y + (-3+Sprite2.world.all[n].boxTop - boxBottom << 10);
							dx = dy = 0;
							return true;
						}
					break;}
			}
		return false;
	}
	
	// walks back toward the anchor point once it is more than range away
	public final boolean returnToAnchor(int range, int n) {
		if (x > anchorX + range)	startMove(-1, 1,n, DIR_LEFT);
		else
		if (x < anchorX - range)	startMove(-1, 2,n, DIR_RIGHT);
		else
		if (y > anchorY + range)	startMove(-1, 3,n, DIR_UP);
		else
		if (y < anchorY - range)	startMove(-1, 4,n, DIR_DOWN);
		else
			return false;	
		return true;
	}
	
	/**
	 * i is the preferred move: 1 is left, 2 right, 3 up, 4 down and 0 stay. If the draw is below
	 * n, i is kept. Otherwise the draw modulo 5 picks the move, stepping to the next value if it
	 * repeats last. With n = 4 and a draw of 7, the result is 2, and becomes 3 if last is 2.
	 */
	public final void startMove(int last, int i, int n, int curDir) {
		int instate = i;
		i = GameMIDlet.randomInt(10);
		if (i < n) i = instate;
		else {
			i %= 5;
			if (i == last) i = (i + 1) % 5;
		}
		nextDy = nextDx = 0; 
		switch (i) {
		case 1:	setState(1, DIR_LEFT);  nextDx = -step; break;		
		case 2: setState(1, DIR_RIGHT); nextDx = step; break;
		case 3: setState(1, DIR_UP);    nextDy = -step; break;
		case 4: setState(1, DIR_DOWN);  nextDy = step; break;			
		case 0: if (state != 0) setState(0, curDir);
		}
		// Sleeping ranged enemies rethink sooner, after 2 to 5 ticks, than other enemies.
		if (attackType > 0 && !awake)
			timer = 2 + GameMIDlet.randomInt(4);
		else
			timer = 5 + GameMIDlet.randomInt(8);
	}

	public final void think() {
		// Without a focus the enemy drops its target and stops, but it still runs the states
		// below.
		if (Sprite2.world.focus == null) {
			targetType = -1;  
			targetDir = -1;  
			aiState = 0;
			if (state != 0) {
				setState(0, facing);
				nextDx = nextDy = 0;
			}
		}
		waitTimer--;
		// aiState values 5 and 6, set by takeDamage, match no case, so only the animation-state
		// switch below runs for them.
		switch (aiState) {
		case 0: // idle
			// targetType and targetDir are only cleared in this file. Whatever sets them to 0 or
			// above lies outside it.
			if (targetType >= 0) {attackTarget(); return;}
			else
			if (targetDir >= 0) {
				if (hunting)
					{aimAtTarget(); return;}
				else
				if (attackType >= 0 && !awake) {
					if (returnToAnchor(chaseRange, 10))
						{aiState = 1; return;}
					moveTowardTarget();
					return;
				} else
					{moveTowardTarget(); return;}
			} else {
				// The order gives these priorities: ranged attack first, then the leash back to
				// the anchor, then approach, then random wandering once timer expires.
				if (isHeroNear())              {startRangedAttack(); return;}
				else
				if (returnToAnchor(chaseRange, 10))  {aiState = 1; return;}
				else
				if (isTargetInRange(Sprite2.world.focus))
					{moveTowardTarget(); return;}
				else
				if (timer <= 0) {
					// A small leash of RANGE pixels with a 30% bias home. If the enemy is inside
					// it, it wanders instead.
					if (!returnToAnchor(RANGE << 10, 3)) {
						if (awake)
							startMove(-1, 0, 3, facing);
						else
						if (attackType > 0)
							startMove(-1, 0, 8, facing);
						else
							startMove(-1, 0, 3, facing);
					} else
					if (state != 0) aiState = 1;
				} else timer--;
			} break;
			
		case 1: // moving
			if (targetType >= 0) {attackTarget(); return;}
			else
			if (targetDir >= 0) {
				if (hunting)
					{aimAtTarget(); return;}
				else {timer--; if (timer < 0) aiState = 0;}
			} else
				{timer--; if (timer < 0) aiState = 0;}
			return;
			
		case 2: // charging
			if (state != 3) {
				timer--;
				if (timer <= 0)
					aiState = 0;
			} break;
			
		case 3: // attacking
			// Frame 2 is the release frame. The shot fires once, when that animation finishes, at
			// a level of 1 + speedScale / 4 capped at 4, so a speedScale of 10 fires at level 3.
			if (visual.frameIndex == 2) {
				if (visual.isAnimDone()) {
					visual.setFrame(0);
					timer = 1+(speedScale / 4);
					if (timer > 4) timer = 4;
					super.fireWeapon(timer, timer);
					// Starts a 16-tick recovery: at 13 the enemy returns to its idle pose, and at
					// 0 it also resets its palette and ends the attack.
					timer = 16;
				}
				break;
			}
			if (timer > 0) {
				timer--;
				if (timer == 0) {
					visual.setPalette(0);
					setState(0, facing);
					aiState = 0;
					break;
				} else
				if (timer == 13)
					setState(0, facing);
			} else
				aiState = 0;
			break;
			
		case 4:
			timer--;
			if (timer <= 0) {
				nextDy = nextDx = 0;
				setPalette(homeX);
				aiState = 0;
			}
			return;
		}
		
		// Only the aiState cases that break, rather than return, reach this switch.
		switch (state) {
		case 3:
			if (isAnimDone()) {
				// strength becomes the delay before the next wander decision.
				timer = strength;
				setState(0, facing);
			} else
				if (Sprite2.world.focus != null && Sprite2.world.focus.state != 4 && Sprite2.world.focus.state < 6 && canHit(Sprite2.world.focus))
					{rollAttack(Sprite2.world.focus); break;}
			break;
			
		case 4:
			nextDx = nextDy = 0;
			if (isAnimDone()) {
				setState(0, facing);
				// A finished state-4 animation clears timer unless a charge was running, so an
				// idle enemy acts at once.
				if (aiState != 2) timer = 0;
				aiState = 0;
				return;
			} break;
			
		case 6: // dying: drop loot once the effect has finished
			if (visual.isAnimDone()) {
				byte count = 1;
				byte space = 0;
				byte launch = 0;
				if (awake) {
					// Enemies placed from data take their item count, spacing and launch values
					// from spawn record columns 8, 9 and 10. Other enemies drop a single item with
					// zeros, and they are not hidden here.
					count = Sprite2.world.world.spawnData[spawnIndex][8];
					launch = Sprite2.world.world.spawnData[spawnIndex][10];
					space = Sprite2.world.world.spawnData[spawnIndex][9];
					hide();
				}
				Equipment e;
				for (int n = 0; n < count; n++) 
					if ((e = (Equipment)Sprite2.world.world.findFreeSprite(2)) != null) {
						// Items fan out 5 pixels apart horizontally, with a random vertical jitter
						// that grows with n.
						e.rollRandom(this.level, awake, (x >> 10) + (n * 5), (y >> 10) + ((GameMIDlet.randomInt(6) - 3) * n), launch, space);
					}
				Sprite2.world.player.onPickup(this);
				setState(7, facing);
			} break;
		}
	}
	
	public final void attackTarget() {
		if (targetType == 4) {
			// 1 << 15 is 32 pixels, so the enemy steers to a spot 32 pixels left of the focus.
			timer = steerToward(Sprite2.world.focus.x - (1 << 15), Sprite2.world.focus.y);
			aiState = 1;
		} else if (canAttack(Sprite2.world.focus)) {
			// Types 24 and 25 stay put when they can attack, without charging.
			switch (type) {
			case 24:
				return;
			case 25:
				return;
			}
			startCharge();
			return;
		} else {
			if (state != 0) setState(0, facing);
			aiState = 0;
		} return;
	}
	
	public final void spawnEffect() {
		Actor effect = (Actor)Sprite2.world.world.findFreeSprite(11);
		if (effect != null) {
			effect.place(8, x >> 10, y >> 10, 0);
			effect.visible = true;
		}
	}

	// moves to one of the eight spots around the focus, chosen by targetDir
	public final void aimAtTarget() {
		// A 3 by 3 grid of spots 32 pixels apart: 0 to 2 lie right of the focus, 6 to 8 left of
		// it, and 3 and 5 above and below it. 4 has no case, so timer is kept.
		switch (targetDir) {
		case 0: timer = steerToward(Sprite2.world.focus.x+(1<<15), Sprite2.world.focus.y-(1<<15)); break;
		case 1: timer = steerToward(Sprite2.world.focus.x+(1<<15), Sprite2.world.focus.y); break;
		case 2: timer = steerToward(Sprite2.world.focus.x+(1<<15), Sprite2.world.focus.y+(1<<15)); break;
		case 3: timer = steerToward(Sprite2.world.focus.x, Sprite2.world.focus.y-(1<<15)); break;
		case 5: timer = steerToward(Sprite2.world.focus.x, Sprite2.world.focus.y+(1<<15)); break;
		case 6: timer = steerToward(Sprite2.world.focus.x-(1<<15), Sprite2.world.focus.y-(1<<15)); break;
		case 7: timer = steerToward(Sprite2.world.focus.x-(1<<15), Sprite2.world.focus.y); break;
		case 8: timer = steerToward(Sprite2.world.focus.x-(1<<15), Sprite2.world.focus.y+(1<<15)); break;
		}
		aiState = 1;
	}

	public final void moveTowardTarget() {
		// With the focus at 200 pixels and this enemy at 100, the goal is 150.
		timer = steerToward((Sprite2.world.focus.x+x)/2, (Sprite2.world.focus.y+y)/2); // halfway to the focus
		aiState = 1;
	}

	public final void startCharge() {
		aiState = 2;
		// nextDx and nextDy are used only to pick the facing, then zeroed, so the charge starts
		// from a standstill.
		nextDx = Sprite2.world.focus.x - x;
		nextDy = Sprite2.world.focus.y - y;
		int absDx=nextDx,absDy=nextDy;
		if (absDx < 0) absDx = -absDx;
		if (absDy<0) absDy=-absDy;
		// Facing picks the larger axis: a gap of -30 horizontally and 10 vertically faces
		// DIR_LEFT.
		if (absDx > absDy)
			setState(3, nextDx > 0 ? DIR_RIGHT : DIR_LEFT);
		else
			setState(3, nextDy > 0 ? DIR_DOWN : DIR_UP);
		nextDy = nextDx = 0;
	}

	public final void startRangedAttack() {
		nextDx = Sprite2.world.focus.x - x;
		nextDy = Sprite2.world.focus.y - y;
		// Same axis choice as startCharge, with ties going vertical.
		int absDx=nextDx,absDy=nextDy;
		if (absDx < 0) absDx = -absDx;
		if (absDy<0) absDy=-absDy;
		if (absDx > absDy)
			super.startAttack(nextDx > 0 ? DIR_RIGHT : DIR_LEFT);
		else
			super.startAttack(nextDy > 0 ? DIR_DOWN : DIR_UP);
		nextDy = nextDx = 0;
		aiState = 3;
		// Enemies placed from data reload faster: 30 plus up to strength ticks, against 50 plus up
		// to four times strength.
		if (awake)
			waitTimer = 30 + GameMIDlet.randomInt(strength);
		else
			waitTimer = 50 + GameMIDlet.randomInt(strength << 2);
	}
	
	public final boolean isHeroNear() {
		if (Sprite2.world.focus != null && attackType > 0 && waitTimer <= 0) {
			// The box is 60 pixels in every direction for attackType 8, and 70 by 80 otherwise,
			// centred on the player's tileX/tileY and tested against this enemy's box.
			if (attackType == 8)
				return overlapsBox(Sprite2.world.player.tileX - 60, Sprite2.world.player.tileY - 60,
						Sprite2.world.player.tileX+60, Sprite2.world.player.tileY+60);
			else
				return overlapsBox(Sprite2.world.player.tileX - 70, Sprite2.world.player.tileY - 80,
					Sprite2.world.player.tileX+70, Sprite2.world.player.tileY+80);
		} else return false;
	}
	
	/**
	 * gridX is the base level. index is ten times the level, and every stat is a base byte plus
	 * index divided by a divisor byte, so those divisors and the level must be nonzero. At level 3
	 * with data[16] = 5 and data[17] = 4, stats[4] is 5 + 30 / 4 = 12.
	 */
	public final void loadStats(byte[] data, int gridX) {
		int index;
		// Shifting the draw right by 2 adds one level on a draw of 4 and none on lower draws.
		index = gridX + (GameMIDlet.randomInt(5) >> 2);
		level = index;
		index = level * 10;
		hp = GameMIDlet.bytesToInt(data, 12, 1) + index / data[13];
		maxHp = hp;
		stats[4] = data[16] + index / data[17];
		stats[5] = level / 2;
		stats[6] = data[14] + index / data[15];
		stats[7] = data[5] + index / data[6];
		stats[8] = data[7] + index / data[8];
		stats[9] = data[9] + index / data[10];
		step = data[4] << 10;
		// Both values share one base. For a positive data[3], stats[1] gains index / data[3] + 1
		// while stats[0] gains only half of that quotient, so stats[1] always ends higher.
		stats[0] = data[2] + ((stats[7] + stats[8] + stats[9]) / 15);
		stats[1] = stats[0];
		stats[0] += index / (2 * data[3]);
		stats[1] += (index / data[3]) + 1;
		strength = data[0];
		reach = index / data[1];
		// Adds a random bonus scaled down by the level.
		reach += GameMIDlet.randomInt(reach) / level;
		speedScale = index / data[11];
		attackType = data[18];
	}


	public final void takeDamage(int damage, int source) {
		super.takeDamage(damage, source);
		if (hp <= 0) {
			cooldown = source;
			if (awake) {
				// Column 11 is a signed byte read as 0 to 255, so -56 counts as 200. The player's
				// plot step only ever moves forward, and each advance is saved and triggers
				// spawnActor(1, 11).
				int newPlotStep = TileMap.loadCount+Sprite2.world.world.spawnData[spawnIndex][11];
				if (Sprite2.world.world.spawnData[spawnIndex][11] < 0) newPlotStep+=256;
				if (Sprite2.world.player.plotStep < newPlotStep) {
					Sprite2.world.player.plotStep = newPlotStep;
					Sprite2.world.player.savedPlotStep = Sprite2.world.player.plotStep;
					Sprite2.world.spawnActor(1, 11);
				}
			}
			setState(6, facing); // die 
			Actor effect;
			// The killing source picks the death visual: 0 to 2 spawn an effect sprite one pixel
			// lower, 3 to 5 show frame 9 on palette 0, and 6 to 8 show frame 12.
			switch (cooldown / 3) {
			case 0:
				if ((effect = (Actor)Sprite2.world.world.findFreeSprite(16)) != null)
				{effect.place(0, x >> 10, (y >> 10) + 1, 0); effect.visible = true;}
				break;
			case 1:
				visual.setFrame(9);
				visual.setPalette(0);
				break;
			case 2:
				visual.setFrame(12);
				break;
			}
			aiState = 5;
		} else if (aiState < 2) aiState = 6;
	}
}
