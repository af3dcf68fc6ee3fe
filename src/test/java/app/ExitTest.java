/*
 * Three down presses on the menu reach the exit item, and selecting it while the loop runs ends
 * the loop thread within two seconds.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameTest {

    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception {
        for (int i = 0; i < 3; i++) {
            press(1);
        }
        p.setRunning(true);
        p.keyPressed(p.keyCodes[4]);
        p.gameThread.join(2000);
        assertFalse(p.gameThread.isAlive());
    }
}
