/*
 * Loads a block-based tile map from two resource chunks and draws it through an off-screen buffer
 * that wraps around and is only partly redrawn as the view scrolls. loadMap reads the block grid.
 * loadTiles reads the tile grid, the tile image and the collision rows, then creates the buffer.
 * getBlockType maps a pixel to a block value; that value selects a block-sized region of
 * tileIndices for drawing, or of tileData for collision in getTileAt. Both loads must finish
 * before any lookup or paint. resetCache must run before the first paint so the whole buffer is
 * filled.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap2 {
	public static int version = 1;

	public int viewWidth;

	public int viewHeight;

	public int viewX;

	public int viewY;

	private int tilesPerBlockX;

	private int tilesPerBlockY;

	private int mapBlocksWide;

	private int mapBlocksHigh;

	/**
	 * Holds one unsigned byte per block, in rows mapBlocksWide long. Each value picks a
	 * block-sized region of the tile layout.
	 */
	private byte[] blockTypes;

	/**
	 * Holds one collision row per tileDivY pixels. Byte 0 of each row is its encoding type: 0, 1
	 * or 2.
	 */
	private byte[][] tileData;

	public int tileDivX;

	public int tileDivY;

	private int mapTilesWide;

	private int mapTilesHigh;

	private int tileWidth;

	private int tileHeight;

	private Image tileImage;

	private int tilesPerRow;

	/**
	 * Holds one unsigned image tile number per tile, in rows mapTilesWide long.
	 */
	private byte[] tileIndices;

	/**
	 * These are the pixel bounds of the tile range currently held in the buffer. cachedX below 0
	 * means nothing has been drawn yet.
	 */
	private int cachedX;

	private int cachedY;

	private int cachedRight;

	private int cachedBottom;

	private Image buffer;

	/**
	 * This is static, so every instance draws through the Graphics of whichever buffer was created
	 * last.
	 */
	private static Graphics bufferGraphics;

	public TileMap2(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	public final void setScrollPosition(int x, int y) {
		viewX = x;
		viewY = y;
	}

	public final void resetCache() {
		cachedX = -1;
		cachedY = -1;
	}

	public final int getWidth() {
		return tileWidth * tilesPerBlockX * mapBlocksWide;
	}

	public final int getHeight() {
		return tileHeight * tilesPerBlockY * mapBlocksHigh;
	}

	public final void paint(Graphics g) {
		drawScrolled(g, viewX, viewY, viewWidth, viewHeight);
	}

	public final int getBlockType(int pixelX, int pixelY) {
		int result = 0;
		// For example, with 4-tile blocks of 16-pixel tiles, each block is 64 pixels. Pixel (100,
		// 70) with mapBlocksWide 10 gives 1 * 10 + 1 = 11. There is no bounds check here.
		result = blockTypes[pixelY / (tilesPerBlockY * tileHeight)
				* mapBlocksWide
				+ pixelX / (tilesPerBlockX * tileWidth)];
		if (result < 0)
			result += 256;
		return result;
	}

	// Collision value at a pixel: 2 outside the map, 0 for an empty row,
	// otherwise looked up in the raw or run-length encoded row data.
	public final int getTileAt(int pixelX, int pixelY) {
		if (pixelY < 0)
			return 2;
		if (pixelY >= getHeight())
			return 2;
		if (pixelX < 0 || pixelX >= getWidth())
			return 2;
		int blockIdx = getBlockType(pixelX, pixelY);
		// Block values index blocks of the tile layout row by row, mapTilesWide / tilesPerBlockX
		// to a row. For example, with 40 tiles wide and 4-tile blocks there are 10 per row, so
		// block 11 is column 1. Pixel x 100 adds 100 / 16 % 4 = 2, giving tile 6, which is 96
		// pixels and collision cell 12 when tileDivX is 8.
		int tileX = ((blockIdx % (mapTilesWide / tilesPerBlockX))
				* tilesPerBlockX + pixelX / tileWidth % tilesPerBlockX)
				* tileWidth / tileDivX;
		int tileY = ((blockIdx / (mapTilesWide / tilesPerBlockX))
				* tilesPerBlockY + pixelY / tileHeight % tilesPerBlockY)
				* tileHeight / tileDivY;
		if (tileData[tileY][0] == 0)
			return 0;
		// Type 1 rows hold one raw cell per column from index 1.
		if (tileData[tileY][0] == 1)
			return tileData[tileY][1 + tileX];
		// Other rows are read as (value, run length) pairs from index 2, with run
		// lengths unsigned. Runs are summed until they pass tileX, and that pair's value is
		// returned. A list that ends too early throws and falls through to 1.
		try {
			// For example, with pairs (5,3),(7,2) and tileX 3: pos goes 3, then 5, idx ends at 6,
			// and stepping back gives value 7.
			int pos = 0;
			int idx = 2;
			do {
				pos += tileData[tileY][idx + 1];
				if (tileData[tileY][idx + 1] < 0) {
					pos += 256;
				}
				idx += 2;
			} while (pos < tileX + 1);
			idx -= 2;
			return tileData[tileY][idx];
		} catch (Exception e) {
		}
		return 1;
	}

	/**
	 * This repeats getTileAt's layout math in whole tiles. Out-of-range array accesses throw to
	 * the caller.
	 */
	protected final int getTileIndex(int pixelX, int pixelY) throws Exception {
		int blockIdx = 0;
		blockIdx = getBlockType(pixelX, pixelY);
		int tileX = blockIdx % (mapTilesWide / tilesPerBlockX)
				* tilesPerBlockX + pixelX / tileWidth % tilesPerBlockX;
		int tileY = blockIdx / (mapTilesWide / tilesPerBlockX)
				* tilesPerBlockY + pixelY / tileHeight % tilesPerBlockY;
		int flatIdx = tileY * mapTilesWide + tileX;
		int value = tileIndices[flatIdx];
		if (tileIndices[flatIdx] < 0)
			value += 256;
		if (value < 0)
			throw new Exception("error index");
		return value;
	}

	private void ensureBuffer(int screenWidth, int screenHeight) {
		if (buffer == null) {
			int bufW;
			// The size is rounded to whole tiles with at least one spare tile. For example, width
			// 176 with 16-pixel tiles gives 192, and width 180 gives 208. The buffer is made only
			// once.
			if (screenWidth % tileWidth == 0) {
				bufW = screenWidth + tileWidth;
			} else {
				bufW = screenWidth - screenWidth % tileWidth + 2 * tileWidth;
			}
			int bufH;
			if (screenHeight % tileHeight == 0) {
				bufH = viewHeight + tileHeight;
			} else {
				bufH = screenHeight - screenHeight % tileHeight + 2
						* tileHeight;
			}
			buffer = Image.createImage(bufW, bufH);
			bufferGraphics = buffer.getGraphics();
		}
	}

	// Draws tiles into the wrap-around buffer.
	protected final void drawTiles(Graphics g, int startX, int startY, int endX,
			int endY, int bufW, int bufH) {
		// Buffer positions are map positions modulo the buffer size, so each map pixel has a fixed
		// place in the buffer. Tiles whose lookup throws are skipped.
		int currentY = startY % bufH;
		for (int pixelY = startY; pixelY <= endY; pixelY += tileHeight) {
			int currentX = startX % bufW;
			for (int pixelX = startX; pixelX <= endX; pixelX += tileWidth) {
				int tileIdx;
				try {
					tileIdx = getTileIndex(pixelX, pixelY);
				} catch (Exception e) {
					continue;
				}
				g.setClip(currentX, currentY, tileWidth, tileHeight);
				// Clipping to one cell shows a single tile of the image. For example, with 8 tiles
				// per row, tile 19 is column 3, row 2, so the image is drawn at currentX - 48,
				// currentY - 32.
				g.drawImage(tileImage, currentX - tileIdx % tilesPerRow
						* tileWidth, currentY - tileIdx / tilesPerRow
						* tileHeight, Graphics.TOP | Graphics.LEFT);
				currentX += tileWidth;
				if (currentX >= bufW) {
					currentX = 0;
				}
			}
			currentY += tileHeight;
			if (currentY >= bufH) {
				currentY = 0;
			}
		}
	}

	protected final void drawBuffer(Graphics g, int srcX, int srcY, int w,
			int h, int destX, int destY) {
		g.setClip(destX, destY, w, h);
		g.drawImage(buffer, destX - srcX, destY - srcY, Graphics.TOP
				| Graphics.LEFT);
	}

	// Redraws only the newly exposed tiles, then blits the buffer in up to
	// four parts to handle wrap-around.
	protected final void drawScrolled(Graphics g, int x, int y, int width,
			int height) {
		int bufW = buffer.getWidth();
		int bufH = buffer.getHeight();
		bufferGraphics.setColor(0xffffff);
		// These give the tile-aligned range that fills the buffer from the view origin. For
		// example, x 100 with 16-pixel tiles and a 192-pixel buffer gives startX 96 and endX 272.
		int startX = x - x % tileWidth;
		int startY = y - y % tileHeight;
		int endX = x + bufW - tileWidth;
		endX -= endX % tileWidth;
		int endY = y + bufH - tileHeight;
		endY -= endY % tileHeight;
		if (cachedX < 0) {
			drawTiles(bufferGraphics, startX, startY, endX, endY, bufW, bufH);
			cachedX = startX;
			cachedY = startY;
			cachedRight = endX;
			cachedBottom = endY;
		}
		// Only the newly exposed columns are drawn. Moving right draws from one tile past the old
		// right edge; moving left draws up to one tile before the old left edge.
		if (cachedX != startX) {
			int tileStartX;
			int tileEndX;
			if (cachedX < startX) {
				tileStartX = cachedRight + tileWidth;
				tileEndX = endX;
			} else {
				tileStartX = startX;
				tileEndX = cachedX - tileWidth;
			}
			drawTiles(bufferGraphics, tileStartX, startY, tileEndX, endY, bufW,
					bufH);
			cachedX = startX;
			cachedRight = endX;
		}
		if (cachedY != startY) {
			int tileStartY;
			int tileEndY;
			if (cachedY < startY) {
				tileStartY = cachedBottom + tileHeight;
				tileEndY = endY;
			} else {
				tileStartY = startY;
				tileEndY = cachedY - tileHeight;
			}
			drawTiles(bufferGraphics, startX, tileStartY, endX, tileEndY, bufW,
					bufH);
			cachedY = startY;
			cachedBottom = endY;
		}
		// bottom holds where the view's horizontal span ends in the buffer, and right where the
		// vertical span ends. A span that wraps past the buffer edge is copied in two pieces, so
		// up to four blits are needed. For example, x 100, width 176 and bufW 192 give 92 columns
		// from 100, then 84 from 0.
		int srcLeft = x % bufW;
		int srcTop = y % bufH;
		int bottom = (x + width) % bufW;
		int right = (y + height) % bufH;
		if (bottom > srcLeft) {
			if (right > srcTop) {
				drawBuffer(g, srcLeft, srcTop, width, height, 0, 0);
			} else {
				drawBuffer(g, srcLeft, srcTop, width, height - right, 0, 0);
				drawBuffer(g, srcLeft, 0, width, right, 0, height - right);
			}
		} else {
			if (right > srcTop) {
				drawBuffer(g, srcLeft, srcTop, width - bottom, height, 0, 0);
				drawBuffer(g, 0, srcTop, bottom, height, width - bottom, 0);
			} else {
				drawBuffer(g, srcLeft, srcTop, width - bottom,
						height - right, 0, 0);
				drawBuffer(g, srcLeft, 0, width - bottom, right, 0, height
						- right);
				drawBuffer(g, 0, srcTop, bottom, height - right, width - bottom,
						0);
				drawBuffer(g, 0, 0, bottom, right, width - bottom, height
						- right);
			}
		}
		g.setClip(0, 0, width, height);
	}

	/**
	 * blockTypes is always dropped, tile data only when freeTiles is true, and the buffer is kept.
	 */
	public final void release(boolean freeTiles) {
		if (freeTiles) {
			for (int i = 0; i < tileData.length; i++) {
				tileData[i] = null;
			}
			tileData = null;
			tileIndices = null;
			tileImage = null;
		}
		blockTypes = null;
		System.gc();
	}

	public final void loadTiles(int mapIdx) {
		try {
			InputStream is = GameMIDlet.openResourceChunk("/res/tile" + ".bin",
					mapIdx);
			int fileVersion = GameMIDlet.readByte(is);
			// Any version other than 0 returns and leaves the fields unchanged. Exceptions are
			// swallowed, so a failed read can leave partial state.
			if (fileVersion != 0)
				return;
			GameMIDlet.readByte(is); // data type, unused
			mapTilesWide = GameMIDlet.readShort(is);
			mapTilesHigh = GameMIDlet.readShort(is);
			tileWidth = GameMIDlet.readByte(is);
			tileHeight = GameMIDlet.readByte(is);
			tileIndices = new byte[mapTilesWide * mapTilesHigh];
			is.read(tileIndices);

			tileImage = MainCanvas.loadImage(mapIdx, "/res/tilepng" + ".bin");
			tilesPerRow = tileImage.getWidth() / tileWidth;
			tileDivX = GameMIDlet.readByte(is);
			tileDivY = GameMIDlet.readByte(is);
			int tiles_per_col;
			// The collision grid is measured in tileDiv-sized cells. For example, 40 tiles of 16
			// pixels with tileDivX 8 gives 80 cells per row.
			int tiles_per_row = tileWidth * mapTilesWide
					/ tileDivX;
			tiles_per_col = tileHeight * mapTilesHigh
					/ tileDivY;
			tileData = new byte[tiles_per_col][];
			for (int i = 0; i < tiles_per_col; i++) {
				// Type 1 rows hold one raw byte per cell after the marker. Other rows hold an
				// unsigned pair count, then the pairs from index 2, with the type written last as
				// 2.
				int colType = GameMIDlet.readByte(is);
				if (colType == 0) {
					tileData[i] = new byte[1];
					tileData[i][0] = 0;
				} else if (colType == 1) {
					tileData[i] = new byte[1 + tiles_per_row];
					is.read(tileData[i], 1, tiles_per_row);
					tileData[i][0] = 1;
				} else {
					int count = GameMIDlet.readByte(is);
					if (count < 0) {
						count += 256;
					}
					tileData[i] = new byte[2 + count * 2];
					is.read(tileData[i], 2, count * 2);
					tileData[i][0] = 2;
				}
			}
			is.close();
			ensureBuffer(viewWidth, viewHeight);
		} catch (Exception e) {
		}
	}

	public final void loadMap(int mapIdx) {
		try {
			InputStream is = GameMIDlet.openResourceChunk("/res/map.bin", mapIdx);
			int fileVersion = GameMIDlet.readByte(is);
			// Only version 1 is accepted. blockTypes is what getBlockType reads.
			if (fileVersion != 1)
				return;
			GameMIDlet.readByte(is); // data type, unused
			tilesPerBlockX = GameMIDlet.readByte(is);
			tilesPerBlockY = GameMIDlet.readByte(is);
			mapBlocksWide = GameMIDlet.readShort(is);
			mapBlocksHigh = GameMIDlet.readShort(is);
			blockTypes = new byte[mapBlocksWide * mapBlocksHigh];
			is.read(blockTypes);
			is.close();
		} catch (Exception e) {
		}
	}
}
