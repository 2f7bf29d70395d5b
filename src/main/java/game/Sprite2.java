/*
 * Base sprite: a fixed-point position advanced from velocities, a frame timer for the Animation
 * sheet, and a hit box loaded from that sheet with horizontal and vertical mirror flags. setFrame
 * must run before the box is used, because overlaps, overlapsBox and the four tile probes all read
 * the box it loads. The probes snap dx or dy so a move ends beside a solid tile. The static world
 * reference is shared by every sprite.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Sprite2 {
	
	public boolean visible;
	public boolean alive;
	protected int type;
	public int facing;
	/**
	 * DIR_LEFT has the same bit pattern as the horizontal mirror flag, 0x80000000.
	 */
	public static final int DIR_LEFT = Integer.MIN_VALUE, DIR_RIGHT = 0, DIR_UP = 1, DIR_DOWN = 2;
	protected Animation sheet;
	protected boolean loop;
	protected int frameIndex; // bit 31 mirrors horizontally, bit 30 vertically
	protected boolean animDone;
	protected int frameTick;
	protected short frameLength;
	protected int boxLeft;
	protected int boxRight;
	protected int boxTop;
	protected int boxBottom;
	public int spawnIndex;
	public int x,y; // fixed point, 1024 units per pixel
	public int dx,dy;
	public int nextDx, nextDy;
	public int anchorX, anchorY;
	public int angle;
	public int colorSet; 
	public static MainCanvas world;

	
	public Sprite2(int t, Animation ani) {
		type = t;
		sheet = ani;
		visible = false;
		loop = true;
		facing = -1;
	}
	
	public final boolean place(int frame, int x, int y, int color) {
			// A negative frame comes from a signed byte, so -3 becomes frame 125 with the mirror
			// bit set.
			if (frame < 0)
				setFrame(0x80000000 | (frame + 128));
			else
				setFrame(frame);
			// The caller passes whole pixels, which are stored with 10 fractional bits.
			this.x = x << 10;
			this.y = y << 10;
			dy = dx = 0;
			nextDy = nextDx = 0;
			angle = 0;
			colorSet = color;
		return true;
	}
	
	/**
	 * Record layout: bytes 1 to 2 hold x, bytes 3 to 4 hold y, byte 5 the frame and byte 6 the
	 * colour set.
	 */
	public boolean loadFromData(byte data[]) {
		return place(data[5], GameMIDlet.bytesToInt(data, 1, 2), GameMIDlet.bytesToInt(data, 3, 2), data[6]);
	}
	
	public final void hide() {
		visible = false;
	}

	public void reset() {}
	
	// selects a frame and loads its bounding box, mirrored if flagged
	public final void setFrame(int index) {
		frameIndex = index;
		// The top byte holds flags. The low 24 bits select the frame. If the index is out of
		// range, frameIndex is still stored but the previous box and timing stay.
		index &= 0x00ffffff;
		if (index < 0 || index >= sheet.getFrameCount()) return;
		if ((frameIndex & 0x80000000) == 0) {
			boxLeft  = sheet._left[index];
			boxRight = sheet._right[index];
		} else {
			// Mirroring negates and swaps the edges, so a box from -4 to 10 becomes -10 to 4.
			boxLeft  = -sheet._right[index];
			boxRight = -sheet._left[index];
		} if ((frameIndex & 0x40000000) == 0) {
			boxTop    = sheet._top[index];
			boxBottom = sheet._bottom[index];
		} else {
			boxTop    = -sheet._bottom[index];
			boxBottom = -sheet._top[index];
		}
		frameLength = sheet.getFrameTicks(index);	
		frameTick = 0;
		animDone = false;
	}

	/**
	 * A looping animation wraps to tick 0, while a one-shot animation holds its last tick.
	 * animDone stays true until the next setFrame.
	 */
	public final void advanceFrame() {
		frameTick++;
		if (frameTick >= frameLength) {
			if (loop)	frameTick = 0;
			else		frameTick--;
			animDone = true;
		}	
	}
	
	public final boolean isAnimDone() {
		return animDone;
	}
	
	public void update() {
		advanceFrame();
		dx = nextDx;
		dy = nextDy;
		x += dx;
		y += dy;
	}

	public void think() {}

	public void paint(Graphics g, int cameraX, int cameraY) {
		if (!visible) return;
		// Converts from fixed point to a screen pixel relative to the camera.
		int ox = (x >> 10) - cameraX;
		int oy = (y >> 10) - cameraY;
		int mirrorX = frameIndex & 0x80000000;
		int mirrorY = frameIndex & 0x40000000;
		int boundLeft, boundRight;
		if (mirrorX != 0) {
			boundLeft = -sheet._bound_right;
			boundRight = -sheet._bound_left;
		} else {
			boundLeft = sheet._bound_left;
			boundRight = sheet._bound_right;
		}
		// A sprite is skipped only when its whole bound lies off screen. The flags negate and swap the
		// bounds the same way setFrame does for the box.
		if (ox + boundRight < 0 || ox + boundLeft > MainCanvas.w)
			return; // left and right
		int boundTop, boundBottom;
		if (mirrorY != 0) {
			boundTop = -sheet._bound_bottom;
			boundBottom = -sheet._bound_top;
		} else {
			boundTop = sheet._bound_top;
			boundBottom = sheet._bound_bottom;
		}		
		if (oy + boundBottom < 0 || oy + boundTop > MainCanvas.h)
			return; // up and down
		sheet.drawFrame(g, ox, oy, frameIndex, frameTick, colorSet, angle);
	}
	
	public final boolean overlaps(Sprite2 sprite) {
		// A sprite with a zero-width or zero-height box never overlaps anything.
		if (boxLeft == boxRight || boxTop == boxBottom
				|| sprite.boxLeft == sprite.boxRight || sprite.boxTop == sprite.boxBottom)
			return false;
		else
			return overlapsBox((sprite.x >> 10) + sprite.boxLeft, (sprite.y >> 10) + sprite.boxTop,
				(sprite.x >> 10) + sprite.boxRight, (sprite.y >> 10) + sprite.boxBottom);
	}
	
	public final boolean overlapsBox(int left, int top, int right, int bottom) {
		int X = x >> 10, Y = y >> 10;
		// Edges are inclusive, so boxes that only touch count as overlapping.
		if (X + boxRight < left || X + boxLeft > right
				|| Y + boxBottom < top || Y + boxTop > bottom)
			return false;
		else
			return true;
	}

	// tile collision: tiles with a value above flags block movement
	public final boolean collideRight(TileMap2 map, int flags) {
		// Runs only for leftward motion and probes the left edge column, skipping the top and
		// bottom pixel rows. On a hit, x drops its fraction and dx becomes the distance that puts
		// the left edge one pixel past the tile: with tileDivX 16 and tx 37, the edge lands at 32
		// + 16 + 1 = 49.
		if (dx >= 0) return false;
		int tx  = ((x + dx) >> 10) + boxLeft;
		int ty  = ((y + dy) >> 10) + boxTop+1;
		int tyE = ((y + dy) >> 10) + boxBottom-1;
		while (ty <= tyE) {
			if (map.getTileAt(tx, ty) > flags) {
				nextDx = 0;
				x &= 0xfffffc00;
				dx = (((tx / map.tileDivX * map.tileDivX) + map.tileDivX + 1) << 10) - (x + (boxLeft << 10));
				return true;
			} ty += map.tileDivY;
		} return false;
	}

	public final boolean collideLeft(TileMap2 map, int flags) {
		// The rightward mirror of collideRight: the right edge snaps to one pixel before the solid
		// tile's first column.
		if (dx <= 0) return false;
		int tx  = ((x + dx) >> 10) + boxRight;
		int ty  = ((y + dy) >> 10) + boxTop+1;
		int tyE = ((y + dy) >> 10) + boxBottom-1;
		while (ty <= tyE) {
			if (map.getTileAt(tx, ty) > flags) {
				nextDx = 0;
				x &= 0xfffffc00;
				dx = (((tx / map.tileDivX * map.tileDivX) - 1) << 10) - (x + (boxRight << 10));
				return true;
			} ty += map.tileDivY;
		} return false;
	}

	public final boolean collideUp(TileMap2 map, int flags) {
		// Runs when dy is zero or positive, probing the bottom edge. y's fraction is absorbed into
		// dy, so the bottom lands one pixel above the tile's top row.
		if (dy < 0) return false;
		int ty  = ((y + dy) >> 10) + boxBottom;
		int tx  = ((x + dx) >> 10) + boxLeft+1;
		int txE = ((x + dx) >> 10) + boxRight-1;
		while (tx <= txE) {
			if (map.getTileAt(tx, ty) > flags) {
				nextDy = 0;
				dy = (((ty / map.tileDivY * map.tileDivY) - 1 - boxBottom) << 10) - y;
				return true;
			} tx += map.tileDivX;
		} return false;
	}

	public final boolean collideDown(TileMap2 map, int flags) {
		// Runs when dy is zero or negative, probing the top edge. The top lands one pixel below
		// the blocking tile row.
		if (dy > 0) return false;
		int ty  = ((y + dy) >> 10) + boxTop;
		int tx  = ((x + dx) >> 10) + boxLeft+1;
		int txE = ((x + dx) >> 10) + boxRight-1;
		while (tx <= txE) {
			if (map.getTileAt(tx, ty) > flags) {
				nextDy = 0;
				dy = (((ty / map.tileDivY * map.tileDivY) + map.tileDivY + 1 - boxTop) << 10) - y;
				return true;
			} tx += map.tileDivX;
		} return false;
	}
	
	public final void setPalette(int color) {
		// A colour set index beyond the sheet's image count is ignored.
		if (color < sheet.spr.imageCount)
			colorSet = color;
	}
}
