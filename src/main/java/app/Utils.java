package app;

import engine.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class Utils {

    private static final Random random = new Random();

    /**
     * The lines of the UTF-8 resource at path, or of text when path is null. With a font, each
     * line is wrapped at spaces so that it fits width pixels; a word wider than that stands alone.
     */
    public static String[] readLines(String path, Font font, int width, String text) {
        if (path != null) {
            try {
                InputStream in = Utils.class.getResourceAsStream(path);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    data.write(b);
                }
                in.close();
                text = new String(data.toByteArray(), "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(path + ": " + e);
            }
        }
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (font == null) {
                lines.addElement(line);
            } else {
                wrap(line, font, width, lines);
            }
            start = end + 1;
        }
        // A closing line break adds no empty line.
        if (text.endsWith("\n")) {
            lines.removeElementAt(lines.size() - 1);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrap(String line, Font font, int width, Vector lines) {
        while (font.stringWidth(line) > width) {
            int cut = line.lastIndexOf(' ');
            while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width) {
                cut = line.lastIndexOf(' ', cut - 1);
            }
            if (cut <= 0) {
                cut = line.indexOf(' ');
                if (cut < 0) {
                    break;
                }
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(cut + 1);
        }
        lines.addElement(line);
    }

    public static long randomLong() {
        return random.nextLong();
    }

    /** True when score beats the best score kept by the main menu. */
    public static boolean isRecord(int score) {
        return score > TextLoader.best;
    }
}
