package com.game.platform;

import com.game.engine.Screen;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas and its loop: each frame hands the keys pressed since the last one to the
 * current screen, updates it, paints it and sleeps the rest of frameMillis.
 */
public final class Platform extends Canvas implements Runnable {

    public static Platform instance;

    public MIDlet midlet;
    /** Milliseconds a frame. */
    public int frameMillis = 61;
    public Thread gameThread;
    private volatile boolean running;
    public Screen currentScreen;

    /**
     * 0-4 the UP, DOWN, LEFT, RIGHT and FIRE game actions, 5 kick, 8-12 keys 2, 8, 4, 6 and 5, 13
     * and 14 the left and right soft keys.
     */
    public int[] keyCodes = new int[16];
    /** Bit n is set while keyCodes[n] is held. */
    public int keyState;
    public int lastKey;
    private final int[] pressed = new int[16];
    private int pressedCount;

    private Platform() {
        setFullScreenMode(true);
        keyCodes[0] = getKeyCode(UP);
        keyCodes[1] = getKeyCode(DOWN);
        keyCodes[2] = getKeyCode(LEFT);
        keyCodes[3] = getKeyCode(RIGHT);
        keyCodes[4] = getKeyCode(FIRE);
        keyCodes[5] = KEY_NUM0;
        keyCodes[8] = KEY_NUM2;
        keyCodes[9] = KEY_NUM8;
        keyCodes[10] = KEY_NUM4;
        keyCodes[11] = KEY_NUM6;
        keyCodes[12] = KEY_NUM5;
        keyCodes[13] = -6;
        keyCodes[14] = -7;
    }

    /** Makes the canvas, shows it full screen and starts the loop. */
    public static void init(MIDlet midlet) {
        instance = new Platform();
        instance.midlet = midlet;
        Display.getDisplay(midlet).setCurrent(instance);
        instance.setRunning(true);
    }

    /** true starts the loop thread if none runs; false lets it end after the current frame. */
    public synchronized void setRunning(boolean run) {
        running = run;
        if (run && (gameThread == null || !gameThread.isAlive())) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /** Leaves the current screen and shows the given one; the current one again is reloaded. */
    public synchronized void setScreen(Screen screen) {
        if (currentScreen != null) {
            currentScreen.leave();
            currentScreen.unload();
        }
        currentScreen = screen;
        screen.load();
        screen.enter();
    }

    public boolean isHeld(int n) {
        return (keyState & 1 << n) != 0;
    }

    /** Lets go of key n until it is pressed again. */
    public void releaseKey(int n) {
        keyState &= ~(1 << n);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            step();
            // A screen may have ended the loop; the canvas may then be gone from the display.
            if (running) {
                repaint();
                serviceRepaints();
            }
            long rest = frameMillis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame's keys and update of the current screen. */
    public synchronized void step() {
        try {
            for (int i = 0; i < pressedCount && currentScreen != null; i++) {
                currentScreen.keyPressed(pressed[i]);
            }
            pressedCount = 0;
            if (currentScreen != null) {
                currentScreen.update();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    protected synchronized void paint(Graphics g) {
        if (currentScreen != null) {
            try {
                currentScreen.paint(g);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void keyPressed(int keyCode) {
        lastKey = keyCode;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode && keyCode != 0) {
                keyState |= 1 << i;
            }
        }
        if (pressedCount < pressed.length) {
            pressed[pressedCount++] = keyCode;
        }
    }

    public synchronized void keyReleased(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                keyState &= ~(1 << i);
            }
        }
    }

    protected void hideNotify() {
        if (currentScreen != null) {
            currentScreen.setPaused(true);
        }
    }

    protected void showNotify() {
        if (currentScreen != null) {
            currentScreen.setPaused(false);
        }
    }

    /** The image resource at path, or null when it can't be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A realized and prefetched player of the resource name. */
    public Object openPlayer(String name, String type) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(name), type);
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Starts the player from its beginning: loop 1 repeats it, 0 plays it once. */
    public static void setLoopCount(Object player, int loop) {
        Player p = (Player) player;
        try {
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            p.setMediaTime(0);
            p.setLoopCount(loop == 1 ? -1 : 1);
            p.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop(Object player) throws Exception {
        ((Player) player).stop();
    }

    public static void close(Object player) {
        ((Player) player).close();
    }
}
