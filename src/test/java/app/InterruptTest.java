/*
 * Runs the loop thread, then shows a Form in the canvas's place: the loop must end within two
 * seconds with the pause menu open. Showing the canvas again must restart the thread with the menu
 * still up. pauseLoop() at the end hands the frames back to the test.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Hiding the canvas stops the level's loop; shown again, the pause menu is open. */
public class InterruptTest extends GameTest {

    @Test
    public void hiddenCanvasStopsTheLoopAndShowsThePauseMenuAfter() throws Exception {
        newGame();
        p.setRunning(true);
        Display display = Display.getDisplay(p.midlet);
        display.setCurrent(new Form("call"));
        p.gameThread.join(2000);
        assertFalse(p.gameThread.isAlive());
        assertEquals(7, state());
        display.setCurrent(p);
        for (int i = 0; i < 200 && !p.gameThread.isAlive(); i++) {
            Thread.sleep(10);
        }
        assertTrue(p.gameThread.isAlive());
        assertEquals(7, state());
        pauseLoop();
    }
}
