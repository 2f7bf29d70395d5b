/*
 * A short-lived unit placed one block from the player that becomes the world's focus, so enemies
 * chase it instead. launch sets its position and lifetime. think counts the lifetime down, plays
 * the ending frame, then hides it and hands the focus back to the player.
 */
package game;

public final class Squad extends Unit {
	
	public Enemy2 children[] = new Enemy2[9];

	
	public Squad(int ID, Animation anim) {
		super(ID, anim);
		stats = new int[10];
	}
	
	/**
	 * delay is the lifetime in ticks; duration fills both hp and maxHp.
	 */
	public final void launch(int delay, int duration) {
		this.visible = true;
		x = Sprite2.world.player.x;
		y = Sprite2.world.player.y;
		maxHp = duration;
		hp = maxHp;
		// step one block away from the player, turning whenever a wall is in the way
		boolean placed = false;
		facing = Sprite2.world.player.facing;
		// Tries the side opposite the player's facing, 16 pixels away. If a tile blocks that side,
		// it rotates to the next side and tries again.
		do {
			dx = dy = 0;
			switch (facing) {
			case DIR_LEFT:
				dx = 1 << 14;
				if (collideLeft(Sprite2.world.map, 0)) {facing = DIR_UP; break;}
				placed = true; break;
			case DIR_RIGHT:
				dx = -(1 << 14);
				if (collideRight(Sprite2.world.map, 0)) {facing = DIR_DOWN; break;}
				placed = true; break;
			case DIR_UP:
				dy = 1 << 14;
				if (collideUp(Sprite2.world.map, 0)) {facing = DIR_RIGHT; break;}
				placed = true; break;
			case DIR_DOWN:
				dy = -(1 << 14);
				if (collideDown(Sprite2.world.map, 0)) {facing = DIR_LEFT; break;}
				placed = true; break;
			}
		} while (!placed);
		x += dx;
		y += dy;
		visual.setFrame(0);
		anchorX = delay; // remaining lifetime in ticks
		setState(0, facing);
		Sprite2.world.focus = this;
	}	
	
	public final void update() {
		super.update();
		advanceFrame();
	}
	
	public final void think() {
		// The child list is emptied on every tick.
		for (int n = 0; n < children.length; n++)
			children[n] = null;
		switch (state) {
		case 4:
			anchorX--;
			if (anchorX == 0) {
				// Once the lifetime reaches zero, frame 10 plays as the ending. State 6 waits for
				// it to finish, and state 7 then releases the focus.
				setState(6, facing);
				visual.setFrame(10);
			}
			else
			if (isAnimDone())
				setState(0, facing);
			break;
				
		case 6:
			if (visual.isAnimDone())
				setState(7, facing);
			break;					
			
		case 7:
			hide();
			Sprite2.world.focus = Sprite2.world.player;
			return;
			
		default:
			anchorX--;
			if (anchorX == 0) {
				setState(6, facing);
				visual.setFrame(10);
			} break;
		}
	}
	
	public final void reset() {
		super.reset();
		children = null;
	}
}
