package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Game entry point; it also holds the shared random generator and the little-endian read helpers
 * used by the resource loaders.
 */
public class GameMIDlet extends MIDlet {

    MainCanvas canvas = new MainCanvas(this);

    Display display = Display.getDisplay(this);

    public static Random random;
    /**
     * Shared scratch buffers. Every read helper and both chunk loaders overwrite them on each
     * call.
     */
    static byte[] oneByte = new byte[1], twoBytes = new byte[2], fourBytes = new byte[4];

    public GameMIDlet() {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    @Override
    protected final void pauseApp() {
        this.canvas.hideNotify();

    }

    @Override
    protected final void startApp() throws MIDletStateChangeException {
        this.display.setCurrent(canvas);

    }

    @Override
    public final void destroyApp(boolean unconditional) {
        this.display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Drops the sign, so the result is in 0..bound-1. A bound of 0 throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        int i = random.nextInt();
        if (i < 0) {
            i = -i;
        }

        return i % bound;
    }

    public static final short readShort(InputStream input) throws IOException {
        input.read(twoBytes);
        // Little-endian: bytes {0x34, 0x12} give 0x1234. The low byte is masked so its sign cannot
        // spread into the high byte.
        return (short) (twoBytes[1] << 8 | twoBytes[0] & 255);
    }

    public static final byte readByte(InputStream input) throws IOException {
        input.read(oneByte);
        return oneByte[0];
    }

    public static final int readInt(InputStream input) throws IOException {
        input.read(fourBytes);
        return bytesToInt(fourBytes, 0, 4);
    }

    /**
     * Little-endian and unsigned per byte: {0x01, 0x02} with length 2 gives 0x0201 = 513. A length
     * below 4 never yields a negative value.
     */
    public static final int bytesToInt(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i + offset] & 0xFF);
        }
        return value;
    }

    /**
     * Same byte order as bytesToInt, for up to 8 bytes.
     */
    public static final long bytesToLong(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i + offset] & 0xFF);
        }
        return value;
    }

    /**
     * Like bytesToInt, but the last (most significant) byte keeps its sign. {0xFE, 0xFF} with
     * length 2 gives -2 rather than 65534.
     */
    public static final int bytesToSignedInt(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value <<= 8;
            if (i == (length - 1)) {
                value |= bytes[i + offset];
            } else {
                value |= (bytes[i + offset] & 0xFF);
            }
        }
        return value;
    }

    /**
     * Loads a chunk of bytes from a resource file. The file starts with an
     * int32 chunk count followed by one int32 offset per chunk; a chunk spans
     * from its offset to the offset of the next chunk, and the last chunk to
     * the end of the file.
     *
     * @param resource resource to extract chunk from.
     * @param chunkID chunk ID
     * @return returns byte[] chunk, or null on failure.
     */
    static final byte[] loadResourceChunk(String resource, int chunkID) {
        byte[] chunk = null;
        int start = 0, size = 0;
        try {
            Class c = (((Object) resource) instanceof TextMessage) ? Class.forName("javax.wireless.messaging.TextMessage") : (((Object) resource) instanceof MessageConnection) ? Class.forName("javax.wireless.messaging.MessageConnection") : resource.getClass();
            InputStream i = c.getResourceAsStream(resource);
            i.read(fourBytes);
            int n = bytesToInt(fourBytes, 0, 4);
            // Every offset is read, even after the wanted one. This leaves the stream just past
            // the table, so offsets count from the end of the table.
            for (int j = 0; j < n; j++) {
                i.read(fourBytes);
                if (j == chunkID) {
                    start = bytesToInt(fourBytes, 0, 4);
                } else if (j == (chunkID + 1)) {
                    size = bytesToInt(fourBytes, 0, 4) - start;
                }
            }
            if (chunkID == n - 1) {
                size = i.available() - start;
            }
            i.skip(start);
            chunk = new byte[size];
            i.read(chunk);
            i.close();

        } catch (Exception e) {
            // Any failure gives null, including a missing resource, whose null stream throws here.
            return null;
        }
        return chunk;
    }

    /**
     * Extracts chunk from resource, just like loadResourceChunk but returns an
     * InputStream instead of byte[] array. The stream is positioned at the
     * start of the chunk; the end of the chunk is not known to the caller.
     *
     * @param resource resource to extract chunk from.
     * @param chunkID chunk ID
     * @return stream positioned at the chunk, or null on failure.
     */
    static final InputStream openResourceChunk(String resource, int chunkID) {
        InputStream in = null;
        int start = 0;
        try {
            Class c = (((Object) resource) instanceof TextMessage) ? Class.forName("javax.wireless.messaging.TextMessage") : (((Object) resource) instanceof MessageConnection) ? Class.forName("javax.wireless.messaging.MessageConnection") : resource.getClass();
            in = c.getResourceAsStream(resource);
            int n = readInt(in);
            // Reads the whole table so the skip is relative to its end, as in loadResourceChunk.
            // The caller owns the returned stream and must close it.
            for (int j = 0; j < n; j++) {
                if (j == chunkID) {
                    start = readInt(in);
                } else {
                    in.read(fourBytes);
                }
            }
            in.skip(start);
        } catch (Exception e) {
            return null;
        }
        return in;
    }
}
