/*
 * Drives the fighter to death and checks what follows: a lost life and a restarted level, or, on
 * the last life, the game-over scene and a best score that survives a reload. die() must follow
 * newGame(), since it reads App.game.player and steps frames until state 4.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Full damage, the dying fall, a life lost; game over and the kept best score. */
public class DeathTest extends GameTest {

    private static void die() throws Exception {
        Fighter f = App.game.player;
        // 24000 plus one hit of 2406 passes 24064, the limit at which FighterRulesTest sees the
        // fall start, so this hit gives action 18.
        f.damage = 24000;
        f.hit(f.x + 10, -30, (byte) 1);
        assertEquals(18, f.action);
        // Bounded at 100 frames, so a fall that never ends fails on the next assert instead of
        // hanging the test.
        for (int i = 0; i < 100 && state() != 4; i++) {
            frames(1);
        }
        assertEquals(4, state());
    }

    @Test
    public void fullDamageCostsALifeAndTheLevelStartsAgain() throws Exception {
        newGame();
        die();
        assertEquals(2, App.game.player.lives);
        frames(21);
        assertSame(App.scenes, p.currentScreen);
        assertEquals(2, App.scenes.mode);
        assertEquals(0, App.game.level);
    }

    @Test
    public void gameOverShowsThePictureAndTheMenuKeepsANewBest() throws Exception {
        newGame();
        App.game.player.lives = 1;
        ((byte[]) field(App.game, "scoreDigits"))[2] = 5;
        die();
        assertSame(App.scenes, p.currentScreen);
        assertEquals(3, App.scenes.mode);
        frames(90);
        press(4);
        assertSame(App.menu, p.currentScreen);
        assertEquals(500, TextLoader.best);
        // Clearing the static best and then loading the menu again shows that 500 is read back
        // from storage.
        TextLoader.best = 0;
        App.menu.load();
        assertEquals("kept in the record store", 500, TextLoader.best);
    }
}
