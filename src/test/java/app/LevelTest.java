/*
 * Plays level 0 through keys with the shared helpers: the fighter's moves and the HUD, a grabber's
 * hold, a thrower and its knife, a punch that scores, and the pause menu's life sequence and quit.
 * Each test begins with newGame(), going from the main menu into the level.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The fighter in a level, the enemies, the pause menu. */
public class LevelTest extends GameTest {

    @Test
    public void fighterWalksCrouchesJumpsPunchesAndKicksUnderTheKeys() throws Exception {
        newGame();
        Fighter f = App.game.player;
        // 60 frames of key 3 walk past x 200 and scroll both the camera and the map.
        hold(3, 60);
        assertTrue(f.x > 200);
        assertTrue("camera follows", App.game.cameraX > 0);
        assertTrue("tiles and floor scroll", App.game.map.scrollX > 0);
        p.keyPressed(p.keyCodes[1]);
        frames(2);
        assertEquals(8, f.action);
        p.keyReleased(p.keyCodes[1]);
        frames(2);
        assertEquals(2, f.action);
        press(0);
        int top = 0;
        // Over 40 frames the jump peaks at -64 and lands back at 0.
        for (int i = 0; i < 40; i++) {
            frames(1);
            top = Math.min(top, f.y);
        }
        assertEquals(-64, top);
        assertEquals(0, f.y);
        press(4);
        assertEquals(3, f.action);
        frames(20);
        press(5);
        assertEquals(7, f.action);
        // the HUD: score digits at the bottom left
        boolean digits = false;
        // The score digits sit on row 286 between x 20 and 90; any lit pixel counts.
        for (int x = 20; x < 90; x++) {
            digits |= pixel(x, 286) != 0;
        }
        assertTrue(digits);
    }

    @Test
    public void grabberHoldsUntilFirePressesBreakFree() throws Exception {
        newGame();
        Fighter f = App.game.player;
        Enemy e = App.game.enemies[0];
        // Placed 60 px ahead and facing 1, it walks to the fighter and grabs within 40 frames.
        e.spawnWithSheet((byte) 0, f.x + 60, 1, App.game.backLayer, 4, (byte) 1);
        for (int i = 0; i < 40 && !f.held; i++) {
            frames(1);
        }
        assertTrue(f.held);
        int damage = f.damage;
        frames(3);
        // A hold adds 34 damage each frame.
        assertEquals(damage + 3 * 34, f.damage);
        for (int i = 0; i < 5 && f.held; i++) {
            press(4);
        }
        assertFalse(f.held);
        assertTrue(e.state != 13);
    }

    @Test
    public void throwerComesAndItsKnifeHurts() throws Exception {
        newGame();
        Fighter f = App.game.player;
        // the next spawn tick: a thrower from the right, no other enemy
        setField(App.game, "pickBitsB", 1L);
        setField(App.game, "pickBitsA", -1L);
        setField(App.game, "timer", (byte) 1);
        frames(1);
        assertEquals(1, App.game.throwers[1].state);
        // Wait until the knife lands: one hit of 2406 and action 19.
        for (int i = 0; i < 600 && f.damage == 0; i++) {
            frames(1);
        }
        assertEquals(2406, f.damage);
        assertEquals(19, f.action);
        // thrown again: as it flies out of the view, its last box there meets the fighter
        Shot k = App.game.shots[1];
        until(() -> k.active == 2);
        k.x = App.game.cameraX + 2;
        // The shot's box is made to cover the fighter, so only the rule for leaving the view stops
        // the hit from counting.
        System.arraycopy(f.hurtBox, 0, k.hitBox, 0, 4);
        f.damage = 0;
        frames(1);
        assertEquals(0, k.active);
        assertEquals("it strikes no more", 0, f.damage);
    }

    @Test
    public void punchKnocksAnEnemyDownAndScores() throws Exception {
        newGame();
        Fighter f = App.game.player;
        Enemy e = App.game.enemies[0];
        // Placed 120 px ahead; fire stays held until it is knocked down to state 8.
        e.spawnWithSheet((byte) 0, f.x + 120, 1, App.game.backLayer, 4, (byte) 1);
        p.keyPressed(p.keyCodes[4]);
        for (int i = 0; i < 40 && e.state != 8; i++) {
            frames(1);
        }
        p.keyReleased(p.keyCodes[4]);
        assertEquals(8, e.state);
        assertFalse(f.held);
        frames(1);
        byte[] score = (byte[]) field(App.game, "scoreDigits");
        // Index 1 is the tens digit, so the knockdown scored at least 20.
        assertTrue(score[1] >= 2);
    }

    @Test
    public void pauseMenuContinuesQuitsAndTakesTheLifeSequence() throws Exception {
        newGame();
        Fighter f = App.game.player;
        // Damage 5000 shows that the sequence clears damage as well as adding a life.
        f.damage = 5000;
        press(14);
        assertEquals(7, state());
        // These are the MIDP number-key codes: 53 is 5, 52 is 4, 56 is 8 and 51 is 3.
        for (int code : new int[] {53, 53, 53, 52, 52, 52, 56, 56, 56, 51, 51}) {
            pressCode(code);
        }
        assertEquals(4, f.lives);
        assertEquals(0, f.damage);
        // The one-second wait gets past the menu's ignore time, so select continues the level.
        Thread.sleep(1000);
        press(4);
        assertEquals(0, state());
        press(14);
        Thread.sleep(1000);
        // Two downs and then select reach the quit item, which returns to the main menu.
        press(1);
        press(1);
        press(4);
        assertSame(App.menu, p.currentScreen);
    }
}
