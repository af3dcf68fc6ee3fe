/*
 * Plays whole games through GameTest's helpers, reading and setting private fields of the game and
 * boss by reflection. The first test puts the fighter near the goal, forces the boss's turn,
 * leaves it one hit from defeat and holds FIRE until the walk-out, then waits for the bonus to
 * count into the score before the next level starts. The second calls the boss's private throw
 * steps directly and checks that a boomerang hit lands only once.
 */
package app;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

/** The boss past the threshold, its defeat, the walk-out, the score screen, the next level. */
public class BossTest extends GameTest {

    @Test
    public void bossAppearsFightsAndItsDefeatLeadsToTheNextLevel() throws Exception {
        newGame();
        Fighter f = App.game.player;
        // Standing 100 short of goalX is enough for phase 2 to begin within two frames.
        f.x = App.game.goalX - 100;
        frames(2);
        assertEquals("boss phase", 2, intField(App.game, "phase"));
        Fighter2 boss = App.game.boss;
        int bar = boss.damage;
        frames(1);
        assertTrue(boss.damage < bar);
        frames(60);
        assertFalse(boss.rising);
        // backed off, facing right, its pause ending with the fighter behind it: it turns and runs
        // at her
        boss.direction = 0;
        boss.x = f.x + 60;
        setField(boss, "state", (byte) 7);
        setField(boss, "timer", (byte) 1);
        setField(boss, "approaching", false);
        frames(1);
        assertEquals(1, boss.direction);
        assertEquals(-5, intField(boss, "speed"));
        // one more hit sends it off
        boss.damage = 24064 - 2406;
        p.keyPressed(p.keyCodes[4]);
        // Loops are capped in frames so a stuck state fails an assertion instead of hanging.
        for (int i = 0; i < 600 && state() != 5; i++) {
            // Zeroing the fighter's damage each frame keeps her in the fight until the boss goes
            // down.
            f.damage = 0;
            calm();
            frames(1);
        }
        p.keyReleased(p.keyCodes[4]);
        assertEquals("walking out", 5, state());
        for (int i = 0; i < 300 && state() != 6; i++) {
            frames(1);
        }
        assertEquals("score screen", 6, state());
        byte[] bonus = (byte[]) field(App.game, "bonusDigits");
        byte[] score = (byte[]) field(App.game, "scoreDigits");
        // Digits are kept lowest first from index 1: {_, 4, 2, 1} reads as 124.
        int before = score[1] + score[2] * 10 + score[3] * 100;
        for (int i = 0; i < 100 && bonus[0] + bonus[1] + bonus[2] > 0; i++) {
            frames(1);
        }
        assertEquals(0, bonus[0] + bonus[1] + bonus[2]);
        assertTrue(score[1] + score[2] * 10 + score[3] * 100 > before);
        press(4);
        assertSame(App.scenes, p.currentScreen);
        assertEquals(2, App.scenes.mode);
        assertEquals(1, App.game.level);
    }

    /** Calls one of the boss's own steps, as its update would. */
    static void step(Fighter2 boss, String name, int... args) throws Exception {
        // Each argument is an int, so matching int parameter types let getDeclaredMethod find the
        // private step; setAccessible opens it.
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = Fighter2.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(boss, values);
    }

    @Test
    public void theBoomerangStrikesOnceAndSparesTheReelingFighter() throws Exception {
        App.game.startLevel = 3;
        newGame();
        // Restored once newGame has read it, so later games start at level 0.
        App.game.startLevel = 0;
        Fighter f = App.game.player;
        f.x = 500;
        frames(2);
        assertEquals("boss phase", 2, intField(App.game, "phase"));
        Fighter2 boss = App.game.boss;
        engine.Actor boomerang = (engine.Actor) field(boss, "hitbox");
        // a level throw, the fighter standing where the boomerang flies
        step(boss, "startThrow", boss.direction, -20, -20);
        step(boss, "setAction", 5, 32);
        f.damage = 0;
        for (int i = 0; i < 40 && f.damage == 0; i++) {
            f.x = boomerang.x;
            calm();
            frames(1);
        }
        assertEquals(2406, f.damage);
        assertEquals(19, f.action);
        // One more frame leaves the damage unchanged, so the boomerang does not strike the fighter
        // again while she is in action 19.
        frames(1);
        assertEquals(2406, f.damage);
    }
}
