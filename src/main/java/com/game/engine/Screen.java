package com.game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. Platform.setScreen calls leave and unload on the screen it leaves,
 * then load and enter on the new one; while shown, keyPressed, update and paint run every frame on
 * the loop thread (paint on the display's), and setPaused(true) / setPaused(false) tell it the
 * canvas was hidden or shown again.
 */
public abstract class Screen {

    public void load() {
    }

    public void unload() {
    }

    public abstract boolean enter();

    public abstract void leave();

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int keyCode);

    public abstract void setPaused(boolean paused);
}
