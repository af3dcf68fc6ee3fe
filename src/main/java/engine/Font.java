package engine;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a .fnt resource (big-endian): byte first char code, byte char count,
 * byte height, then per char a short x offset in the strip and a byte width, then an int PNG
 * length and that many bytes of a PNG: the glyphs left to right, height pixels tall.
 * Anchors: bit 1 centres the text on x, bit 2 ends it at x, otherwise it starts at x; y is its top.
 */
public class Font {

    public Image image;
    public byte[] widths;
    public short[] offsets;
    public int height;
    private int first;

    /** Loads the font; a missing resource leaves the fields empty (the error is printed). */
    public Font(String path) {
        try {
            DataInputStream in = SpriteSheet.open(path);
            try {
                first = in.readByte() & 0xff;
                int n = in.readByte() & 0xff;
                height = in.readByte() & 0xff;
                offsets = new short[n];
                widths = new byte[n];
                for (int i = 0; i < n; i++) {
                    offsets[i] = in.readShort();
                    widths[i] = in.readByte();
                }
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                image = Image.createImage(png, 0, png.length);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The glyph index of c, -1 outside the font. */
    private int index(char c) {
        int i = c - first;
        return widths != null && i >= 0 && i < widths.length ? i : -1;
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int n = 0; n < s.length(); n++) {
            int i = index(s.charAt(n));
            w += i < 0 ? 0 : widths[i] & 0xff;
        }
        return w;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & 3) != 0) {
            x -= (anchor & 2) != 0 ? stringWidth(s) : stringWidth(s) >> 1;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int n = 0; n < s.length(); n++) {
            int i = index(s.charAt(n));
            if (i < 0 || image == null) {
                continue;
            }
            int w = widths[i] & 0xff;
            g.clipRect(x, y, w, height);
            g.drawImage(image, x - offsets[i], y, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
            x += w;
        }
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawString(g, String.valueOf(c), x, y, anchor);
    }
}
