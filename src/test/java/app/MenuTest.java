package app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The start on the main menu, and its items. */
public class MenuTest extends GameTest {

    @Test
    public void startShowsTheMenuWithItsButton() {
        assertSame(App.menu, first);
        p.setScreen(App.menu);
        frames(1);
        // the OK soft-key picture at the bottom left, the menu's words above it
        boolean button = false, words = false;
        for (int x = 1; x < 20; x++) {
            button |= pixel(x, 315) != 0;
        }
        for (int x = 90; x < 150; x++) {
            words |= pixel(x, 302) != 0;
        }
        assertTrue(button);
        assertTrue(words);
    }

    @Test
    public void itemsCycleSoundAndVolumeAndPlayOpensTheIntro() {
        p.setScreen(App.menu);
        press(1);
        press(4);
        assertEquals(1, App.musicState);
        press(4);
        press(4);
        assertEquals(0, App.musicState);
        press(1);
        byte volume = App.volumeLevel;
        press(4);
        assertEquals((volume + 1) % 3, App.volumeLevel);
        // up twice wraps past the top: back on play
        press(0);
        press(0);
        press(4);
        assertSame(App.scenes, p.currentScreen);
        assertEquals(0, App.scenes.mode);
    }
}
