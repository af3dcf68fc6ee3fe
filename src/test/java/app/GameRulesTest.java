/*
 * Checks level rules on the live GameScreen: the level 4 boss run, score digits with their
 * carries, the bonus countdown and its damage, spawn slots picked from private bit fields, and the
 * pause menu's key sequence. Tests set startLevel before newGame(). They read or write private
 * fields such as phase, threshold, pickBits, timer, frameCounter and menuTime to reach a case
 * quickly.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The level's rules: the boss on level 4, scoring, the bonus countdown, spawn slots, the pause menu. */
public class GameRulesTest extends GameTest {

    @Test
    public void levelFourBossStopsRisingHalfwayAndComesBackUntilKindFive() throws Exception {
        App.game.startLevel = 4;
        newGame();
        GameScreen s = App.game;
        Fighter f = s.player;
        // At x 700, two frames put the level in phase 2 with a boss.
        f.x = 700;
        frames(2);
        assertEquals(2, intField(s, "phase"));
        Fighter2 k = s.boss;
        frames(40);
        assertEquals(12032, k.damage);
        assertFalse(k.rising);
        int hits = 0, bar = k.damage;
        p.keyPressed(p.keyCodes[4]);
        // Fire stays held; each frame clears the fighter's damage and the spawn timer, so only the
        // boss fight runs while the boss is still the same object.
        for (int i = 0; i < 3000 && s.boss == k; i++) {
            f.damage = 0;
            calm();
            frames(1);
            if (k.damage != bar) {
                // Each counted hit adds exactly 2406.
                assertEquals(bar + 2406, k.damage);
                bar = k.damage;
                hits++;
            }
        }
        p.keyReleased(p.keyCodes[4]);
        // from 12032, five hits give 24062
        assertEquals(6, hits);
        assertEquals(8, intField(k, "state"));
        assertEquals(0, state());
        assertEquals(1, s.bossKind);
        assertEquals(0, intField(s, "phase"));
        // The next threshold is progress shifted right by 5, plus 10.
        assertEquals((intField(s, "progress") >> 5) + 10, intField(s, "threshold"));
        f.x += 600;
        frames(2);
        assertEquals("the next boss", 2, intField(s, "phase"));
        assertEquals(1, intField(s.boss, "kind"));
        // From kind 1, each setState(5) raises bossKind and brings a new boss while the level
        // keeps running, up to kind 4; the next call leaves state 5.
        for (int kind = 2; kind < 5; kind++) {
            k = s.boss;
            s.setState(5);
            assertEquals(kind, s.bossKind);
            assertNotSame(k, s.boss);
            assertEquals(0, state());
        }
        s.setState(5);
        assertEquals("walking out", 5, state());
    }

    /**
     * Reads the digits ones first, so {5, 2, 0, ...} gives 25.
     */
    static int score(byte[] d) {
        int n = 0;
        for (int i = d.length - 1; i >= 0; i--) {
            n = n * 10 + d[i];
        }
        return n;
    }

    @Test
    public void punchKickAndJumpHitsScoreAndTheDigitsCarry() throws Exception {
        App.game.startLevel = 0;
        newGame();
        GameScreen s = App.game;
        Fighter f = s.player;
        byte[] d = (byte[]) field(s, "scoreDigits");
        int[] keys = {4, 5, 0};
        // A punch adds 25; with the digits set to 9975, a kick adds 30 and carries to 10005; a
        // jump attack adds 30 more.
        int[] after = {25, 10005, 10035};
        for (int i = 0; i < 3; i++) {
            Enemy e = s.enemies[i];
            // standing still 30 px ahead: out of its grab's reach, in the strikes'
            e.spawnWithSheet((byte) 0, f.x + 30, 1, s.backLayer, 4 + i, (byte) 1);
            e.velocity = 0;
            if (i == 1) {
                d[1] = 7;
                d[2] = d[3] = 9;
            }
            p.keyPressed(p.keyCodes[keys[i]]);
            if (i == 2) {
                // For the third enemy, fire is pressed with the jump, which makes an air attack.
                p.keyPressed(p.keyCodes[4]);
            }
            until(() -> e.state == 8);
            p.keyReleased(p.keyCodes[keys[i]]);
            p.keyReleased(p.keyCodes[4]);
            assertEquals(after[i], score(d));
            until(() -> f.action == 2);
        }
    }

    @Test
    public void bonusCountsDownEveryEighthFrameThenDamages() throws Exception {
        App.game.startLevel = 0;
        newGame();
        Fighter f = App.game.player;
        byte[] b = (byte[]) field(App.game, "bonusDigits");
        // The bonus is also stored ones first: clearing the low two digits leaves 400.
        b[0] = b[1] = 0;
        setField(App.game, "frameCounter", 0);
        frames(7);
        assertArrayEquals(new byte[] {0, 0, 4}, b);
        frames(1);
        assertArrayEquals("400 - 1", new byte[] {9, 9, 3}, b);
        b[0] = b[1] = b[2] = 0;
        // At 7, the next frame is a counting frame.
        setField(App.game, "frameCounter", 7);
        // at 000: 2406 a frame, the 11th reaches the limit
        for (int i = 1; i <= 10; i++) {
            frames(1);
            assertEquals(2406 * i, f.damage);
        }
        assertEquals(0, state());
        frames(1);
        assertEquals(1, state());
        assertEquals(18, f.action);
    }

    @Test
    public void spawnTicksFillTheFirstFreeSlot() throws Exception {
        App.game.startLevel = 0;
        newGame();
        GameScreen s = App.game;
        Enemy[] e = s.enemies;
        e[1].spawnWithSheet((byte) 0, 200, 1, s.backLayer, 5, (byte) 1);
        // two bits a tick, 01: an enemy from the right only; no thrower
        setField(s, "pickBitsA", 0x15L);
        setField(s, "pickBitsB", -1L);
        int[] filled = {0, 2};
        for (int i = 0; i < 3; i++) {
            // With timer 1, each frame is a spawn tick.
            setField(s, "timer", (byte) 1);
            frames(1);
            if (i < 2) {
                // Slot 1 is taken, so the ticks fill slot 0 and then slot 2; the third tick finds
                // no free slot.
                assertEquals(1, e[filled[i]].state);
                assertSame(e[filled[i]], s.backLayer.actors[4 + filled[i]]);
            }
        }
        assertEquals("no free slot: the tick still ends", 6, intField(s, "pickShiftB"));
    }

    @Test
    public void pauseMenuCountsOnlyAnUnbrokenSequenceAndIgnoresSelectForASecond() throws Exception {
        App.game.startLevel = 0;
        newGame();
        Fighter f = App.game.player;
        // Key 14 opens the pause menu, which is state 7.
        press(14);
        assertEquals(7, state());
        // 7 breaks it
        for (int code : new int[] {53, 53, 53, 52, 52, 55, 52, 56, 56, 56, 51, 51}) {
            pressCode(code);
        }
        // Lives stay at 3: with the 55 in it, the sequence gives no life.
        assertEquals(3, f.lives);
        // Select within a second of menuTime is ignored; a second later it continues the level.
        setField(App.game, "menuTime", System.currentTimeMillis());
        press(4);
        assertEquals(7, state());
        setField(App.game, "menuTime", System.currentTimeMillis() - 1000);
        press(4);
        assertEquals(0, state());
    }
}
