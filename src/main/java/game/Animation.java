/*
 * Loads one animation from a numbered chunk of /res/ani.bin and draws its frames. loadAnimation
 * checks a leading marker byte, reads a table of parts (each a list of child sprite indices with
 * signed byte offsets), then a table of frames that maps every tick to a part index, then overall
 * bounds. The drawing Entity comes from the static sprites cache, so animations with the same
 * sprite index share one instance. drawFrame turns a frame and tick into a part and paints each
 * child through that shared Entity.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/*
 * 动画
 */
public final class Animation {

	/**
	 * Private, so instances come only from loadAnimation.
	 */
	private Animation() {
	}

	/*
	 * 根据帧动画类型帧长度
	 */
	public final short getFrameCount() {
		return this._frame_count;
	}

	/*
	 * 根据帧动画类型帧索引获得帧长度
	 */
	public final short getFrameTicks(int index) {
		return this._frame_ticks[index];
	}

	/**
	 * Bit 31 of frame mirrors horizontally and bit 30 vertically; the low 24 bits pick the row of
	 * _part_map, and tick must be below getFrameTicks of that row. The mirror bits are passed on
	 * to spr.draw with each child index.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame, int tick, int palette, int angle) {
		// The mirror bits keep their bit positions so they can be OR'd into the child index below.
		// Child indices are read as 0 to 255 and never reach bits 30 and 31.
		int _frame_mirror_h = frame & 0x80000000, _frame_mirror_v = frame & 0x40000000;
		frame &= 0x00FFFFFF;
		int _part_index = this._part_map[frame][tick];
		int _part_count = this._part_count[_part_index];
		for (int i=0; i<_part_count; i++) {
			int _frame_index = this._child_array[_part_index][i];
			int _frame_x = this._dx[_part_index][i];
			if (_frame_mirror_h != 0)
				_frame_x = -_frame_x;
			int _frame_y = this._dy[_part_index][i];
			if (_frame_mirror_v != 0)
				_frame_y = -_frame_y;
			// At 90 the offsets swap, so (3, -2) becomes (-2, 3). At 270 they swap and negate,
			// giving (2, -3). Other nonzero angles keep the offsets but are still passed to paint.
			if (angle != 0) {
				int _frame_tmp = _frame_x;
				switch (angle) {
				case 90:
					_frame_x = _frame_y;
					_frame_y = _frame_tmp;
					break;
				case 270:
					_frame_x = -_frame_y;
					_frame_y = -_frame_tmp;
					break;
				}
			}
			this.spr.paint(g, x + _frame_x, y + _frame_y,
					_frame_index | _frame_mirror_h | _frame_mirror_v, palette, angle);
		}
	}

	/**
	 * Drops every table and this animation's reference to its Entity. The shared entry in sprites
	 * stays cached.
	 */
	public final void release() {
		this._left = this._right = this._top = this._bottom = null;
		for (int i=0; i<this._part_map.length; i++)
			this._part_map[i] = null;
		this._part_map = null;
		for (int i=0; i<this._child_array.length; i++) {
			this._child_array[i] = null;
			this._dx[i] = this._dy[i] = null;
		}
		this._child_array = null;
		this._dx = this._dy = null;
		this._part_count = this._frame_ticks = null;
		this.spr = null;
	}

	/*
	 * 载入动画
	 * 
	 * anims	动画ID
	 * 
	 * return	Animation
	 */
	public static final Animation loadAnimation(int anims) {
		Animation anim = new Animation();
		try {
			InputStream in = GameMIDlet.openResourceChunk("/res/ani.bin", anims);
			// A chunk whose first byte isn't 17 yields null after its stream is closed.
			if (GameMIDlet.readByte(in) != 17) {
				in.close();
				return null;
			}
			short _spr_index = (short) GameMIDlet.readByte(in);
			anim._part_max = GameMIDlet.readShort(in);
			anim._part_count = new short[anim._part_max];
			anim._child_array = new int[anim._part_max][];
			anim._dx = new byte[anim._part_max][];
			anim._dy = new byte[anim._part_max][];
			for (int i=0; i<anim._part_max; i++) {
				anim._part_count[i] = GameMIDlet.readShort(in);
				anim._child_array[i] = new int[anim._part_count[i]];
				anim._dx[i] = new byte[anim._part_count[i]];
				anim._dy[i] = new byte[anim._part_count[i]];
				for (int j=0; j<anim._part_count[i]; j++) {
					// Negative bytes get 256 added, so -1 becomes child 255.
					anim._child_array[i][j] = GameMIDlet.readByte(in);
					if (anim._child_array[i][j] < 0)
						anim._child_array[i][j] += 256;
					anim._dx[i][j] = GameMIDlet.readByte(in);
					anim._dy[i][j] = GameMIDlet.readByte(in);
				}
			}
			anim._frame_count = GameMIDlet.readShort(in);
			anim._left = new byte[anim._frame_count];
			anim._right = new byte[anim._frame_count];
			anim._top = new byte[anim._frame_count];
			anim._bottom = new byte[anim._frame_count];
			anim._frame_ticks = new short[anim._frame_count];
			anim._part_map = new short[anim._frame_count][];
			for (int i=0; i<anim._frame_count; i++) {
				anim._left[i] = GameMIDlet.readByte(in);
				anim._right[i] = GameMIDlet.readByte(in);
				anim._top[i] = GameMIDlet.readByte(in);
				anim._bottom[i] = GameMIDlet.readByte(in);
				anim._frame_ticks[i] = GameMIDlet.readShort(in);
				anim._part_map[i] = new short[anim._frame_ticks[i]];
				for (int j=0; j<anim._frame_ticks[i]; j++) {
					// Same unsigned conversion as the child indices. Each value indexes the part
					// tables.
					anim._part_map[i][j] = (short) GameMIDlet.readByte(in);
					if (anim._part_map[i][j] < 0)
						anim._part_map[i][j] += 256;
				}
			}
			anim._bound_left = GameMIDlet.readShort(in);
			anim._bound_right = GameMIDlet.readShort(in);
			anim._bound_top = GameMIDlet.readShort(in);
			anim._bound_bottom = GameMIDlet.readShort(in);
			in.close();
			// 载入贴图
			if (Animation.sprites[_spr_index] == null)
				Animation.sprites[_spr_index] = Entity.create(_spr_index);
			anim.spr = Animation.sprites[_spr_index];
			return anim;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Number of parts. _child_array, _part_count, _dx and _dy are all indexed by part.
	 */
	private short _part_max;
	private int[][] _child_array;
	private short[] _part_count;
	public byte[][] _dx;
	public byte[][] _dy;
	private short _frame_count;
	private short[] _frame_ticks;
	/**
	 * Indexed [frame][tick] and holds a part index.
	 */
	private short[][] _part_map;
	/**
	 * Per-frame box edges. The _bound_ fields hold one box for the whole animation.
	 */
	public byte[] _left;
	public byte[] _right;
	public byte[] _top;
	public byte[] _bottom;
	public short _bound_left;
	public short _bound_right;
	public short _bound_top;
	public short _bound_bottom;
	public Entity spr;
	public static Entity[] sprites = new Entity[25];
}
