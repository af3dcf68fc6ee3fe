/*
 * Exercises the engine on the game's own resources: a SpriteGroup stepping chica.ani frames, the
 * font's anchors measured from painted pixels, and Utils line wrapping and record checks. The
 * group test follows one actor through action 3 frame by frame. Its hit box is copied on each
 * frame, and nextAction is called at the action's end, while a one-frame effect in slot 1 is
 * emptied.
 */
package app;

import static org.junit.Assert.*;

import engine.Actor;
import engine.Animation;
import engine.Font;
import engine.SpriteGroup;
import engine.SpriteSheet;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The sprite engine, the font and the text helpers, with the game's own data. */
public class EngineTest extends GameTest {

    /**
     * Counts the Counter.nextAction calls made during the group test.
     */
    static int calls;

    /**
     * An actor that does nothing at the end of an action except count the call.
     */
    static class Counter extends Actor {
        public void nextAction() {
            calls++;
        }
    }

    @Test
    public void groupStepsFramesEndsActionsAndCopiesBoxes() throws Exception {
        // chica action 3: 4 frames, hit box {10, -51, 24, 8} on frames 1 and 2 only; action 0: 1 frame.
        Animation an = new Animation().load("/chica.ani", new SpriteSheet().load("/chica.s"));
        SpriteGroup sg = new SpriteGroup(2);
        Counter a = new Counter();
        a.hitBox = new short[4];
        a.hurtBox = new short[4];
        sg.actors[0] = a;
        // Slot 0 keeps the Counter and starts action 3 at x 100; slot 1 gets a new actor for the
        // one-frame action 0 at x 5.
        sg.place(an, 0, 3, 100, 0, 0);
        sg.place(an, 1, 0, 5, 0, 0);
        Actor e = sg.actors[1];
        sg.update();
        assertEquals(0, a.frame);
        assertSame(e, sg.actors[1]);
        // The second update moves to frame 1 and ends the one-frame effect.
        sg.update();
        assertEquals(1, a.frame);
        assertNull("effect emptied at its end", sg.actors[1]);
        // Frame 1's box shifted by x 100: 10 + 100 = 110.
        assertArrayEquals(new short[] {110, -51, 24, 8}, a.hitBox);
        sg.setFrame(0, an, 3, 1, 1);
        assertEquals(1, a.frame);
        // With these arguments the box comes out mirrored about x 100: 100 - 10 - 24 = 66.
        assertArrayEquals(new short[] {66, -51, 24, 8}, a.hitBox);
        Actor b = new Actor();
        b.hurtBox = new short[] {60, -62, 20, 62};
        assertTrue(a.overlaps(b));
        // The anchor is the middle of the overlap: x 66..80 gives 73, and y -51..-43 gives -47.
        assertEquals(73, a.anchorX);
        assertEquals(-47, a.anchorY);
        assertFalse("b has no hitBox", b.overlaps(a));
        sg.update();
        sg.update();
        assertEquals(3, a.frame);
        assertFalse("no box on frame 3", a.overlaps(b));
        // Past frame 3 the frame returns to 0 with state 1; by the next update nextAction has run
        // once and the actor keeps its slot.
        sg.update();
        assertEquals(0, a.frame);
        assertEquals(1, a.state);
        sg.update();
        assertEquals(1, a.frame);
        assertEquals(1, calls);
        assertSame(a, sg.actors[0]);
        sg.setFrame(0, an, 1, 1, 1);
        assertEquals(0, a.frame);
        assertEquals(0, a.state);
    }

    /** The x range painted by s drawn at x 100 with the anchor. */
    static int[] extent(String s, int anchor) {
        // Painting on black means any lit pixel belongs to the string; r starts at {200, -1}, so
        // an image with nothing painted keeps an empty range.
        Image im = Image.createImage(200, 20);
        im.getGraphics().setColor(0);
        im.getGraphics().fillRect(0, 0, 200, 20);
        App.getFont().drawString(im.getGraphics(), s, 100, 0, anchor);
        int[] rgb = new int[4000], r = {200, -1};
        im.getRGB(rgb, 0, 200, 0, 0, 200, 20);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                // i % 200 is the pixel's column in the 200-wide buffer.
                r[0] = Math.min(r[0], i % 200);
                r[1] = Math.max(r[1], i % 200);
            }
        }
        return r;
    }

    @Test
    public void fontAnchors() {
        String s = "HWH";
        int w = App.getFont().stringWidth(s);
        // With anchor 16 the text starts at x 100, with 18 it ends there, and with 1 it is centred
        // on it.
        int[] l = extent(s, 16), r = extent(s, 18), c = extent(s, 1);
        // Glyphs may leave a column or two blank at their sides.
        assertTrue(l[0] >= 100 && l[0] < 103);
        assertTrue(r[1] < 100 && r[1] > 96);
        // Both extents carry the same blank side columns, so the left start and the right end
        // differ by exactly the width.
        assertEquals(w, l[1] - r[1]);
        // When centred on 100, the two ends add up to about 200.
        assertTrue(Math.abs(c[0] + c[1] - 200) < 3);
    }

    @Test
    public void readLinesWrapsAndIsRecordComparesWithTheBest() {
        Font f = App.getFont();
        String t = "The old dojo stands at the edge of the city and Mika trains at it";
        // The width limit is 60; the double newline adds a blank line and then "end" as the last
        // two lines.
        String[] l = Utils.readLines(null, f, 60, t + "\n\nend");
        int n = l.length - 2;
        String s = "";
        for (int i = 0; i < n; i++) {
            assertTrue(f.stringWidth(l[i]) <= 60);
            if (i + 1 < n) {
                // Adding the next line's first word would go past 60, so each line holds as many
                // words as fit.
                assertTrue("greedy", f.stringWidth(l[i] + " " + l[i + 1].split(" ")[0]) > 60);
            }
            s += " " + l[i];
        }
        // Joined again with spaces, the lines give back the text, so no word was lost or split.
        assertEquals(" " + t, s);
        assertEquals("", l[n]);
        assertEquals("end", l[n + 1]);
        // Given a path and no font, it returns the resource's lines: five in the levels file.
        assertEquals(5, Utils.readLines("/niveles.txt", null, 0, null).length);
        TextLoader.best = 500;
        // The comparison is strict: a score equal to the best is not a record.
        assertFalse(Utils.isRecord(500));
        assertTrue(Utils.isRecord(501));
    }
}
