package app;

import static org.junit.Assert.assertTrue;

import com.game.engine.Screen;
import com.game.platform.Platform;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the phone does, in MicroEmulator's headless mode (one MIDlet a test class:
 * surefire forks a JVM for each), stops its loop thread and then runs its frames by hand: keys go
 * in through the game canvas, and each frame updates and paints the current screen.
 */
public abstract class GameTest {

    static Platform p;
    /** The screen shown once the MIDlet had started. */
    static Screen first;
    static Image screen;
    static Graphics g;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "app.App"});
        for (int i = 0; i < 500 && (Platform.instance == null || Platform.instance.currentScreen == null); i++) {
            Thread.sleep(10);
        }
        p = Platform.instance;
        pauseLoop();
        first = p.currentScreen;
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    /** Ends the loop thread, so that the test runs the frames. */
    static void pauseLoop() throws InterruptedException {
        p.setRunning(false);
        p.gameThread.join();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            p.step();
            g.setClip(0, 0, 240, 320);
            p.currentScreen.paint(g);
        }
    }

    /** Runs frames until c holds (at most 600), and fails if it never does. */
    static void until(BooleanSupplier c) {
        for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
            frames(1);
        }
        assertTrue(c.getAsBoolean());
    }

    /** Presses key n of Platform.keyCodes for one frame. */
    static void press(int n) {
        hold(n, 1);
    }

    static void hold(int n, int frames) {
        p.keyPressed(p.keyCodes[n]);
        frames(frames);
        p.keyReleased(p.keyCodes[n]);
    }

    static void pressCode(int code) {
        p.keyPressed(code);
        frames(1);
        p.keyReleased(code);
    }

    /** The color of the last painted frame at x, y. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** A private field of the game's classes, read as the tests need it. */
    static Object field(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    static int intField(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** GameScreen's state: 0 running, 1 dying, 4 dead, 5 walking out, 6 score, 7 pause menu. */
    static int state() throws Exception {
        return intField(App.game, "state");
    }

    /** No enemy comes by itself for the next 127 frames. */
    static void calm() throws Exception {
        setField(App.game, "timer", (byte) 127);
    }

    /** From the main menu: play, the intro, select, the summary, select: level 0 runs. */
    static void newGame() throws Exception {
        p.setScreen(App.menu);
        press(4);
        frames(40);
        press(4);
        frames(40);
        press(4);
        calm();
    }
}
