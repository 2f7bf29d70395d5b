/*
 * Runs a player-attached sprite whose behaviour depends on both its state number and its current
 * animation frame. update places it relative to world.player each tick: it circles the player in
 * state 4 and is pinned to the player in state 6 or while in frames 0 to 2. think advances a
 * per-frame sequence and hides the sprite when that sequence ends. paint draws either the sprite
 * or, in state 8, a ring of rounded outlines. attackTarget damages an overlapping Unit using the
 * stats of the `target` field. timer, countdown and ringStep are reused with a different meaning
 * in different states.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Actor extends Sprite2 {
	public Unit target;

	public int state;

	public int timer;

	public int countdown;

	/**
	 * There are 24 entries. update reads index timer % 24 for y and (timer + 6) % 24 for x, so the
	 * two axes read entries six apart and the path repeats every 24 ticks.
	 */
	public static final int[] SINE_TABLE = { 0x0, 0x109, 0x1ff, 0x2d4, 0x376,
			0x3dd, 0x400, 0x3dd, 0x376, 0x2d4, 0x1ff, 0x109, 0x0, -0x109,
			-0x1ff, -0x2d4, -0x376, -0x3dd, -0x400, -0x3dd, -0x376, -0x2d4,
			-0x1ff, -0x109, };

	/**
	 * paint picks RING_COLORS[i / 4] with i below 20, so the index stays within 0..4.
	 */
	public static final int[] RING_COLORS = { 0x84ff, 0xccff, 0xf0ff, 0xffffff,
			0x17f0ff, };

	/**
	 * In state 8, think adds 3 to this on each growth step and resets it to 3 on hide. paint uses
	 * ringStep / 3 to trim which outlines are drawn.
	 */
	public int ringStep = 3;

	public Actor(int id, Animation anim) {
		super(id, anim);
	}

	public void update() {
		super.update();
		// In state 4, countdown must reach exactly 0 to switch to frame 11, which think hides once
		// its animation ends.
		if (state == 4) {
			// orbit around the player
			x = world.player.x + SINE_TABLE[(timer + 6) % 24] * 18;
			y = world.player.y + SINE_TABLE[timer % 24] * 18;
			timer++;
			countdown--;
			if (countdown == 0)
				setFrame(11);
		} else if (state != 6 && frameIndex != 0 && frameIndex != 1
				&& frameIndex != 2)
			return;
		else {
			x = world.player.x;
			y = world.player.y + 1;
			if (world.player.facing == DIR_DOWN) {
				y = world.player.y + 10240;
			}
			// Type 32 always takes the lower offset, whatever the player's facing.
			if (type == 32) {
				x = world.player.x;
				y = world.player.y + 10240;
			}
		}
	}

	public final void paint(Graphics g, int viewX, int viewY) {
		if (state == 5 || state == 6) {
			super.paint(g, viewX, viewY);
			return;
		} else if (state == 8
				&& frameIndex != 0 && frameIndex != 1 && frameIndex != 2 && frameIndex != 8) {
			g.setClip(0, 0, MainCanvas.w, MainCanvas.h);
			int x_ = (x >> 10) - viewX + boxLeft;
			int y_ = (y >> 10) - viewY + boxTop;
			int start = 0;
			// With ringStep 3 the loop runs i = 0, 2 … 18, giving ten passes. With ringStep 15,
			// ringStep / 3 is 5, so i runs 5, 7 … 13.
			if (ringStep / 3 > 3) {
				start = ringStep / 3;
			}
			for (int i = start; i < 20 - ringStep / 3; i += 2) {
				g.setColor(RING_COLORS[i / 4]);
				// Each pass draws three outlines: one at full size, one a pixel smaller, and one a
				// pixel smaller and shifted by one. The arc size equals the box size, so each
				// outline is fully rounded.
				g.drawRoundRect(x_ - i / 2, y_ - i / 2, boxRight - boxLeft + i,
						boxBottom - boxTop + i, boxRight - boxLeft + i,
						boxBottom - boxTop + i);
				g.drawRoundRect(x_ - i / 2, y_ - i / 2, boxRight - boxLeft + i
						- 1, boxBottom - boxTop + i - 1, boxRight - boxLeft + i
						- 1, boxBottom - boxTop + i - 1);
				g.drawRoundRect(x_ - i / 2 + 1, y_ - i / 2 + 1, boxRight
						- boxLeft + i - 1, boxBottom - boxTop + i - 1, boxRight
						- boxLeft + i - 1, boxBottom - boxTop + i - 1);
			}
			return;
		} else {
			// The sprite is drawn 0x4000 higher, and y is restored afterwards so the stored
			// position is unchanged.
			y -= 0x4000;
			super.paint(g, viewX, viewY);
			y += 0x4000;
		}
	}

	public final void attackTarget(Unit defender) {
		if (defender.state == 4)
			return;
		if (state == 6)
			return;
		if (state == 0)
			return;
		if (state == 5) {
			if (frameIndex == 5) {
				return;
			}
		}
		if (state == 7) {
			if (frameIndex == 5) {
				return;
			}
		}
		if (overlaps(defender)) {
			// The attack value is target.stats[2] plus a random spread up to stats[3]. It is then
			// cut by defender.stats[7 + state / 3] percent. For example, in state 5 with attack 50
			// and stats[8] = 20, the damage is 50 * 80 / 100 = 40.
			int atk = target.stats[2]
					+ GameMIDlet.randomInt(target.stats[3]
							- target.stats[2]);
			int dmg = atk * (100 - defender.stats[7 + state / 3]) / 100;
			defender.takeDamage(dmg, state);
			// Except in state 8, a hit stops the sprite and snaps it to the defender. State 4 also
			// keeps its current frame.
			if (state != 8) {
				if (state != 4) {
					setFrame(5);
				}
				if (state == 7) {
					if (defender.hp > 0) {
						defender.visual.setFrame(0);
					}
				}
				nextDx = 0;
				nextDy = 0;
				x = defender.x;
				y = defender.y + 1024;
			}
		}
	}

	public void think() {
		switch (frameIndex) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 8:
		case 11:
		case 12:
			// In these frames the sprite hides as soon as the animation finishes.
			if (isAnimDone()) {
				hide();
				return;
			}
			break;
		case 3:
			if (isAnimDone()) {
				// Each growth step adds ringStep to timer. For example, starting at timer 0 and
				// ringStep 3: timer becomes 3, boxRight 2, boxBottom 6 and boxTop -1. The ring
				// hides once ringStep exceeds countdown.
				if (state == 8) {
					// grow the ring effect
					timer += ringStep;
					ringStep += 3;
					if (ringStep > countdown) {
						hide();
						ringStep = 3;
					}
					boxRight = timer * 5 / 6;
					boxLeft = -boxRight;
					boxBottom = timer / 2 + 5;
					boxTop = -boxBottom + 5;
				} else {
					// The position is recorded when frame 4 starts, so frame 4 can measure the
					// distance travelled from it.
					setFrame(4);
					anchorX = x;
					anchorY = y;
				}
			}
			break;
		case 4:
			// The sprite leaves frame 4 for frame 5 once it is more than 100 * 1024 from the
			// anchor on either axis.
			if (anchorX - x > 100 * 1024 || anchorX - x < -100 * 1024) {
				setFrame(5);
			} else if (anchorY - y > 100 * 1024 || anchorY - y < -100 * 1024) {
				setFrame(5);
			} else if (state == 5) {
				timer--;
				if (timer == 1) {
					nextDy = 0;
					setFrame(6);
				}
			} else {
				// On a map hit for the current facing, the sprite is nudged by a fixed offset,
				// switched to frame 5 and stopped.
				switch (facing) {
				case DIR_RIGHT:
					if (collideLeft(world.map, 0)) {
						x += 5120;
						setFrame(5);
						nextDx = 0;
						nextDy = 0;
					}
					return;
				case DIR_LEFT:
					if (collideRight(world.map, 0)) {
						x -= 5120;
						setFrame(5);
						nextDx = 0;
						nextDy = 0;
					}
					return;
				case DIR_UP:
					if (collideDown(world.map, 0)) {
						y -= 4096;
						setFrame(5);
						nextDx = 0;
						nextDy = 0;
					}
					return;
				case DIR_DOWN:
					if (collideUp(world.map, 0)) {
						x += 6144;
						y += 20480;
						setFrame(5);
						nextDx = 0;
						nextDy = 0;
					}
					return;
				default:
					break;
				}
			}
			break;

		case 6:
			if (isAnimDone()) {
				setFrame(7);
				// Frame 7 counts down these 16 ticks before moving to frame 8.
				timer = 16;
			}
			break;
		case 7:
			if (state == 4) {
				return;
			}
			timer--;
			if (timer == 0) {
				setFrame(8);
			}
			// A wall hit in states 3 and 7 can replace the frame 8 that was just set with frame 5.
			if (state == 3 || state == 7) {
				switch (facing) {
				case DIR_RIGHT:
					if (collideLeft(world.map, 0)) {
						x += 5120;
						setFrame(5);
						nextDx = 0;
						nextDy = 0;
					}
					return;
				case DIR_LEFT:
					if (collideRight(world.map, 0)) {
						x -= 5120;
						setFrame(5);
						nextDx = 0;
						nextDy = 0;
					}
					return;
				case DIR_UP:
					if (collideDown(world.map, 0)) {
						y -= 4096;
						setFrame(5);
						nextDx = 0;
						nextDy = 0;
					}
					return;
				case DIR_DOWN:
					if (collideUp(world.map, 0)) {
						x += 6144;
						y += 20480;
						setFrame(5);
						nextDx = 0;
						nextDy = 0;
					}
					return;
				default:
					break;
				}
			}
			break;
		case 13:
			// timer is not set in this branch, so whatever enters frame 13 must set it to a
			// positive value first.
			timer--;
			if (timer == 0) {
				hide();
				// Restores stats[6] from player.savedEvasion when the effect ends.
				world.player.stats[6] = world.player.savedEvasion;
			}
			break;
		}
	}
}
