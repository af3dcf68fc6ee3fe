package app;

import com.game.engine.Screen;
import com.game.platform.Platform;
import engine.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The main menu: play, sound mode, volume and exit, with the best score kept in a record store.
 * Its words are lines 9-12 of /text.txt; the sound mode's label is the pause menu's.
 */
public final class TextLoader extends Screen {

    private static final String STORE = "best";

    /** The best score kept so far. */
    static int best;

    private int menuIndex;

    /** Reads the best score from the record store. */
    public void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                best = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Keeps the last game's score, which Utils.isRecord accepted, as the best. */
    public void saveRecord() {
        best = App.game.score;
        byte[] data = {(byte) (best >> 24), (byte) (best >> 16), (byte) (best >> 8), (byte) best};
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, 4);
            } else {
                store.addRecord(data, 0, 4);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean enter() {
        menuIndex = 0;
        App.setKeyMask(1);
        if (App.musicState > 0) {
            App.playMusic("/main");
        }
        return true;
    }

    public void leave() {
        App.stopMusic();
    }

    public void update() {
    }

    public void paint(Graphics g) {
        String[] texts = App.game.texts;
        String[] items = {texts[9], texts[4] + texts[6 + App.musicState], texts[10] + (App.volumeLevel + 1), texts[11]};
        Font font = App.getFont();
        int width = Platform.instance.getWidth();
        int height = Platform.instance.getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        font.drawString(g, texts[12] + best, width >> 1, font.height, 1);
        int x = (width >> 1) - (font.stringWidth(items[0]) >> 1);
        int y = height - 2 * font.height;
        // Items are drawn from the bottom upwards, as in the pause menu.
        for (int i = items.length - 1; i >= 0; i--) {
            font.drawString(g, items[i], x, y, 16);
            if (i == menuIndex) {
                font.drawString(g, ">  ", x, y, 18);
            }
            y -= font.height;
        }
        App.drawButtons(g);
    }

    public void keyPressed(int key) {
        int[] codes = Platform.instance.keyCodes;
        if (key == codes[8] || key == codes[0]) {
            if (--menuIndex < 0) {
                menuIndex = 3;
            }
        } else if (key == codes[9] || key == codes[1]) {
            if (++menuIndex > 3) {
                menuIndex = 0;
            }
        } else if (key == codes[12] || key == codes[4] || key == codes[13]) {
            switch (menuIndex) {
            case 0:
                App.scenes.mode = 0;
                Platform.instance.setScreen(App.scenes);
                break;
            case 1:
                App.cycleMusic("/main");
                break;
            case 2:
                App.cycleVolume();
                break;
            case 3:
                // Called on the loop thread: the loop is ended here, and destroyApp, which waits
                // for this thread, is not called.
                Platform.instance.setRunning(false);
                Platform.instance.midlet.notifyDestroyed();
                break;
            }
        }
    }

    public void setPaused(boolean paused) {
        Platform.instance.keyState = 0;
        Platform.instance.setRunning(!paused);
    }
}
