/*
 * Loads a sprite's frame table from a chunk of /res/spt.bin and its images from the matching chunk
 * of /res/sptpng.bin. It keeps one shared instance per chunk id in Entity.cache. It paints single
 * frames cut out of the sheet, with optional horizontal and vertical mirroring, through the Nokia
 * DirectGraphics API. create must succeed before paint, because paint reads the offset and bound
 * tables and the frames array that create fills.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends Entity {

    /**
     * Holds one image per palette, and paint picks an image by palette index. Images after the
     * first differ from it only in one patched byte range.
     */
    public Image[] frames;
    public Image currentFrame;

    private Sprite() {
    }

    public final void paint(Graphics g, int sx, int sy, int frame, int palette, int angle) {
        // the low 12 bits select the frame, the high bits of each half select mirroring
        int manipulation = 0;
        int index = frame & 4095;
        this.flipX = frame >> 31 & 1;
        this.flipXAlt = frame >> 15 & 1;
        int drawX;
        // A mirrored offset is measured from the right edge of the sheet. With imageWidth 64,
        // offsetX 10 and boundW 16, drawX is sx-54 and the clip starts at sx-16.
        if ((this.flipX ^ this.flipXAlt) != 0) {
            manipulation = DirectGraphics.FLIP_HORIZONTAL;
            if (this.flipX > 0) {
                drawX = sx - (this.imageWidth - this.offsetX[index]);
                sx -= this.boundW[index];
            } else {
                drawX = sx - ((this.imageWidth - this.offsetX[index]) - this.boundW[index]);
            }
        } else {
            drawX = sx - this.offsetX[index];
            if (this.flipX > 0 && this.flipXAlt > 0) {
                drawX -= this.boundW[index];
                sx -= this.boundW[index];
            }
        }
        // imageHeight plays the same role vertically.
        this.flipYAlt = frame >> 30 & 1;
        this.flipY = frame >> 14 & 1;
        int drawY;
        if ((this.flipYAlt ^ this.flipY) != 0) {
            manipulation |= DirectGraphics.FLIP_VERTICAL;
            if (this.flipYAlt > 0) {
                drawY = sy - (this.imageHeight - this.offsetY[index]);
                sy -= this.boundH[index];
            } else {
                drawY = sy - ((this.imageHeight - this.offsetY[index]) - this.boundH[index]);
            }
        } else {
            drawY = sy - this.offsetY[index];
            if (this.flipYAlt > 0 && this.flipY > 0) {
                drawY -= this.boundH[index];
                sy -= this.boundH[index];
            }
        }
        // Skips drawing when the frame's box lies wholly off screen. The clip then limits drawing
        // to that box so neighbouring frames of the sheet stay hidden, and the full-screen clip is
        // restored afterwards for later draws.
        if (sx <= MainCanvas.w && sx + this.boundW[index] >= 0 && sy <= MainCanvas.h && sy + this.boundH[index] >= 0) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            g.setClip(sx, sy, this.boundW[index], this.boundH[index]);
            this.currentFrame = this.frames[palette];
            directGraphics.drawImage(this.currentFrame, drawX, drawY, 0, manipulation);
            g.setClip(0, 0, MainCanvas.w, MainCanvas.h);
        }
    }

    public final void release() {
        // releases the frame tables and images
        this.offsetX = null;
        this.offsetY = null;
        this.boundW = null;
        this.boundH = null;
        this.currentFrame = null;
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = null;
        }
        this.frames = null;
    }

    public static final Entity create(int l) {
        // A cached instance is returned as it is, so all callers of one id share the same object.
        if (Entity.cache[l] != null) {
            return Entity.cache[l];
        }
        Sprite p = new Sprite();
        try {
            InputStream i = GameMIDlet.openResourceChunk("/res/spt.bin", l);
            // Two leading bytes are read and ignored.
            GameMIDlet.readByte(i);
            GameMIDlet.readByte(i);
            // Each frame stores two shorts followed by width and
            // height as unsigned bytes, which adding 256 turns into 0..255.
            p.frameCount = GameMIDlet.readShort(i);

            p.offsetX = new short[p.frameCount];
            p.offsetY = new short[p.frameCount];
            p.boundW = new short[p.frameCount];
            p.boundH = new short[p.frameCount];
            for (int j = 0; j < p.frameCount; j++) {
                p.offsetX[j] = GameMIDlet.readShort(i);
                p.offsetY[j] = GameMIDlet.readShort(i);
                p.boundW[j] = GameMIDlet.readByte(i);
                if (p.boundW[j] < 0) {
                    p.boundW[j] += 256;
                }
                p.boundH[j] = GameMIDlet.readByte(i);
                if (p.boundH[j] < 0) {
                    p.boundH[j] += 256;
                }
            }

            p.imageCount = GameMIDlet.readByte(i);
            short offset = 0, len = 0;
            byte[] b = null;

            p.frames = new Image[p.imageCount];

            // Only a sprite with more than one image carries a patch offset and length, and that
            // single pair applies to all images.
            if (p.imageCount > 1) {
                offset = GameMIDlet.readShort(i);
                len = GameMIDlet.readShort(i);
            }

            // further frames patch a section of the first PNG
            byte[] data = GameMIDlet.loadResourceChunk("/res/sptpng.bin", l);
            // Image 0 is decoded from the chunk unchanged. Each later image reads len bytes from
            // the stream into data at offset and decodes the whole array again, so each patch
            // overwrites the previous one in place.
            for (int j = 0; j < p.imageCount; j++) {
                if (j > 0) {
                    if (b == null) {
                        b = new byte[len];
                    }
                    i.read(b);
                    System.arraycopy(b, 0, data, offset, len);
                }
                p.frames[j] = Image.createImage(data, 0, data.length);
            }
            // Both sizes come from the first image and feed the mirrored offsets in paint.
            p.imageWidth = p.frames[0].getWidth();
            p.imageHeight = p.frames[0].getHeight();
            // Caching happens only after every image has decoded. On any exception nothing is
            // cached and null is returned, so the next call tries again.
            Entity.cache[l] = p;
            i.close();
            return p;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
