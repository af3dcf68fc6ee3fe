/*
 * Drives App.scenes through the intro, the level summary and the closing scenes with GameTest's
 * press, frames and reflective field helpers, checking the mode field, the wrapped dialogue lines,
 * actor movement, screen switches and the drawn credits. The shared intro() helper enters the
 * intro from the menu. Across these tests, mode 0 is the intro, 1 the end scene, 2 the summary and
 * 4 the credits.
 */
package app;

import static org.junit.Assert.*;

import engine.Actor;
import org.junit.Test;

/** The intro, the level summary and the end of the game. */
public class SceneTest extends GameTest {

    private static void intro() {
        p.setScreen(App.menu);
        press(4);
        frames(40);
    }

    @Test
    public void introWalksAndTalksAndTheRightSoftKeyLeaves() throws Exception {
        intro();
        String[] lines = (String[]) field(App.scenes, "wrappedLines");
        assertEquals("Narrator", lines[0]);
        Actor[] actors = (Actor[]) field(App.scenes, "actors");
        // Position of actors[2] is recorded so the later check can see it moved right during the
        // 250 frames.
        int x = actors[2].x;
        frames(250);
        assertTrue(actors[2].x > x);
        // A new wrappedLines array means the dialogue has advanced past the first speech.
        assertNotSame(lines, field(App.scenes, "wrappedLines"));
        press(14);
        assertSame(App.menu, p.currentScreen);
    }

    @Test
    public void introStartsAGameOnSelectOrAtItsEnd() {
        intro();
        press(4);
        assertSame(App.scenes, p.currentScreen);
        assertEquals(2, App.scenes.mode);
        intro();
        // The loop is capped at 3000 frames, so a stalled intro fails the assertion instead of
        // hanging the test.
        for (int i = 0; i < 3000 && App.scenes.mode == 0; i++) {
            frames(1);
        }
        assertEquals(2, App.scenes.mode);
    }

    @Test
    public void summaryShowsTheLevelAndSelectStartsIt() throws Exception {
        App.game.startLevel = 1;
        intro();
        press(4);
        String[] lines = (String[]) field(App.scenes, "wrappedLines");
        // With startLevel 1 the title reads texts[0] followed by " 2", so the summary shows the
        // level one-based.
        assertEquals(App.game.texts[0] + " 2", lines[0]);
        assertEquals(Utils.readLines("/niveles.txt", null, 0, null)[1], lines[2]);
        frames(40);
        press(4);
        assertSame(App.game, p.currentScreen);
        assertEquals(1, App.game.level);
        assertEquals(0, state());
    }

    @Test
    public void lastLevelLeadsToTheEndSceneCreditsAndMenu() throws Exception {
        newGame();
        App.game.level = 4;
        App.game.setState(GameScreen.STATE_SCORE);
        byte[] bonus = (byte[]) field(App.game, "bonusDigits");
        bonus[0] = bonus[1] = bonus[2] = 0;
        press(4);
        assertSame(App.scenes, p.currentScreen);
        assertEquals(1, App.scenes.mode);
        for (int i = 0; i < 5000 && App.scenes.mode == 1; i++) {
            frames(1);
        }
        assertEquals("credits", 4, App.scenes.mode);
        // scrolled until the last line stands at the top of the credits
        String[] lines = (String[]) field(App.scenes, "wrappedLines");
        int h = intField(field(App.scenes, "font"), "height");
        // Worked example: with 30 lines of height 10, creditsY becomes -290.
        setField(App.scenes, "creditsY", (short) (-(lines.length - 1) * h));
        frames(1);
        boolean drawn = false;
        // Any nonzero pixel in the full-width band of font height starting at row 167 counts as
        // drawn text.
        for (int x = 0; x < 240; x++) {
            for (int y = 167; y < 167 + h; y++) {
                drawn |= pixel(x, y) != 0;
            }
        }
        assertTrue(lines[lines.length - 1], drawn);
        // The test waits for mode 3, then runs 90 more frames before key 4 can return to the menu.
        until(() -> App.scenes.mode == 3);
        frames(90);
        press(4);
        assertSame(App.menu, p.currentScreen);
    }
}
