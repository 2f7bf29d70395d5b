package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, written on MIDP 2.0: it wraps the Graphics it
 * was made for. Mirroring maps to MIDP 2.0 region transforms, and the ARGB pixel buffers are drawn
 * as RGB images with their alpha.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Anchor 0 is the top left corner. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            transform = Sprite.TRANS_MIRROR;
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
            transform = transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Format 8888: one int per pixel, 0xAARRGGBB. */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                argb[row * width + col] = transparency ? p : p | 0xFF000000;
            }
        }
        drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0, manipulation);
    }

    /** Format 4444: one short per pixel, 0xARGB with four bits each. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                argb[row * width + col] = (p >> 12 & 15) * 0x11 << 24 | (p >> 8 & 15) * 0x11 << 16 | (p >> 4 & 15) * 0x11 << 8 | (p & 15) * 0x11;
            }
        }
        drawPixels(argb, transparency, 0, width, x, y, width, height, manipulation, 8888);
    }
}
