package com.platform.util;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Resource reading shared by the loaders.
 */
public final class Resources {

    /** Reads exactly len bytes into buf at off; a stream that ends first throws. */
    public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new IOException("Unexpected end of data");
            }
            off += n;
            len -= n;
        }
    }

    /** The image resource at path. */
    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }
}
