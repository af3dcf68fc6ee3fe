package engine;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from a .s resource, each with the offset of its top-left from its anchor.
 * Formats (big-endian):
 * <ul>
 * <li>.pal: short paletteInfo (the transparent colour index, -1 none), byte colour count (0 means
 * 256), that many RGB byte triples.</li>
 * <li>.s: a palette as in .pal (the sheet's own), short frame count, then per frame: short dx,
 * short dy, short width, short height, int length, then length pixel bytes (width * height
 * unsigned palette indices, row by row).</li>
 * </ul>
 */
public class SpriteSheet {

    private Image[] images;
    /** dx, dy per frame. */
    private short[] offsets;

    public SpriteSheet load(String path) throws IOException {
        return loadWithPalette(path, null, -1, -1);
    }

    /**
     * Loads frames first .. first + count - 1 (-1 for all; the others stay empty), coloured by
     * the palette at palPath, or by the sheet's own when it is null.
     */
    public SpriteSheet loadWithPalette(String path, String palPath, int first, int count) throws IOException {
        DataInputStream in = open(path);
        try {
            int info = in.readShort();
            byte[] colours = readColours(in);
            if (palPath != null) {
                DataInputStream pal = open(palPath);
                try {
                    info = pal.readShort();
                    colours = readColours(pal);
                } finally {
                    pal.close();
                }
            }
            int n = in.readShort();
            images = new Image[n];
            offsets = new short[n * 2];
            for (int i = 0; i < n; i++) {
                offsets[i * 2] = in.readShort();
                offsets[i * 2 + 1] = in.readShort();
                int w = in.readShort(), h = in.readShort(), length = in.readInt();
                if (first < 0 || count < 0 || i >= first && i < first + count) {
                    images[i] = decodeImage(w, h, colours, info, in, length);
                } else {
                    in.readFully(new byte[length]);
                }
            }
        } finally {
            in.close();
        }
        return this;
    }

    /**
     * Reads length pixel bytes (palette indices, row by row) and makes a w x h image; colours
     * holds RGB triples, paletteInfo is the transparent index (negative for none).
     */
    public Image decodeImage(int w, int h, byte[] colours, int paletteInfo, InputStream stream, int length)
            throws IOException {
        int[] rgb = new int[256];
        for (int i = 0; i * 3 + 2 < colours.length && i < 256; i++) {
            rgb[i] = 0xff000000 | (colours[i * 3] & 0xff) << 16 | (colours[i * 3 + 1] & 0xff) << 8
                    | colours[i * 3 + 2] & 0xff;
        }
        if (paletteInfo >= 0 && paletteInfo < 256) {
            rgb[paletteInfo] = 0;
        }
        byte[] pixels = new byte[length];
        for (int n = 0, r; n < length; n += r) {
            if ((r = stream.read(pixels, n, length - n)) < 0) {
                throw new EOFException();
            }
        }
        int[] argb = new int[w * h];
        for (int i = 0; i < length; i++) {
            argb[i] = rgb[pixels[i] & 0xff];
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /** Draws a frame with its anchor at (x, y); flags bit 1 mirrors it around x. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        Image img;
        if (images == null || frame < 0 || frame >= images.length || (img = images[frame]) == null) {
            return;
        }
        int dx = offsets[frame * 2], dy = offsets[frame * 2 + 1];
        if ((flags & 1) == 0) {
            g.drawImage(img, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        } else {
            int w = img.getWidth();
            g.drawRegion(img, 0, 0, w, img.getHeight(), Sprite.TRANS_MIRROR, x - dx - w, y + dy,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public void release() {
        images = null;
        offsets = null;
    }

    private static byte[] readColours(DataInputStream in) throws IOException {
        int n = in.readByte() & 0xff;
        byte[] colours = new byte[(n == 0 ? 256 : n) * 3];
        in.readFully(colours);
        return colours;
    }

    /** The resource at path; IOException when it is missing. */
    static DataInputStream open(String path) throws IOException {
        InputStream in = SpriteSheet.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        return new DataInputStream(in);
    }
}
