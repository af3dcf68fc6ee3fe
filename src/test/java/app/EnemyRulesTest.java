/*
 * Checks each enemy kind against the live GameScreen: two grabbers stacking on one side, the
 * falling kind on level 2, the flyer on level 3, and the thrower with its shot. Each test sets
 * startLevel before newGame(). It then either spawns enemies straight into backLayer slots 4 and
 * 5, or steers the spawn tick through private pick bits and the timer. until() then runs frames
 * until a state is reached.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Each enemy kind's rules: grabbers, the falling kind, the flyer, the thrower and its shot. */
public class EnemyRulesTest extends GameTest {

    @Test
    public void grabbersStackAndEachHoldAddsDamage() throws Exception {
        App.game.startLevel = 0;
        newGame();
        GameScreen s = App.game;
        Fighter f = s.player;
        Enemy a = s.enemies[0], b = s.enemies[1];
        f.x = 200;
        // With grip at 0, the presses needed to break free depend only on the two grabs.
        f.grip = 0;
        a.spawnWithSheet((byte) 0, 260, 1, s.backLayer, 4, (byte) 1);
        b.spawnWithSheet((byte) 0, 260, 1, s.backLayer, 5, (byte) 1);
        until(() -> a.state == 13 && b.state == 13);
        assertEquals("pushed 8 px further", 8, b.x - a.x);
        assertEquals(2, s.rightGrabbers);
        int damage = f.damage;
        frames(1);
        // Each of the two holds adds 34 a frame, so one frame adds 68.
        assertEquals(damage + 2 * 34, f.damage);
        // each grab gave the fighter 2 grip: 5 presses break free
        for (int i = 0; i < 4; i++) {
            press(4);
        }
        assertTrue(f.held);
        press(4);
        assertFalse(f.held);
        // Breaking free knocks both grabbers to state 8 and clears the right-side count.
        assertEquals(8, a.state);
        assertEquals(8, b.state);
        assertEquals(0, s.rightGrabbers);
        until(() -> a.state == 0 && b.state == 0);
        // The same pair from the left, facing 0: this time the second one stands 8 px left of the
        // first.
        a.spawnWithSheet((byte) 0, 140, 0, s.backLayer, 4, (byte) 1);
        b.spawnWithSheet((byte) 0, 140, 0, s.backLayer, 5, (byte) 1);
        until(() -> a.state == 13 && b.state == 13);
        assertEquals(8, a.x - b.x);
        assertEquals(2, s.leftGrabbers);
    }

    @Test
    public void fallingKindLandsThenWalksAtTheFighter() throws Exception {
        App.game.startLevel = 2;
        newGame();
        GameScreen s = App.game;
        Fighter f = s.player;
        Enemy e = s.enemies[0];
        // With dropX at 0, the spawn takes state 15 above the fighter instead of the map's spot.
        s.map.dropX = 0;
        e.spawnWithSheet((byte) 2, 100, 1, s.backLayer, 4, (byte) 3);
        assertEquals(15, e.state);
        assertEquals(-128, e.y);
        assertEquals(f.x + s.cameraOffset, e.x);
        e.x = f.x + 100;
        // a fixed fall of 4 a frame, no new pick
        setField(e, "wobble", (byte) 4);
        setField(e, "jitter", -1);
        // From -128 at 4 a frame, 31 frames reach -4; the 32nd lands at 0 and starts it walking
        // left at -5, toward the fighter.
        frames(31);
        assertEquals(-4, e.y);
        frames(1);
        assertEquals(0, e.y);
        assertEquals(1, e.state);
        assertEquals(-5, e.velocity);
        until(() -> e.state == 0);
        assertEquals("one hit on the way, then off the view", 2406, f.damage);
        frames(1);
        // One frame after the enemy is gone, the map holds a drop spot for the next spawn.
        assertTrue(s.map.dropX > 0);
        // the clock's parity picks the map's spot half of the time
        for (int i = 0; i < 200 && e.state != 14; i++) {
            // The 1 ms sleep moves the clock between tries, and state is reset to 0 so the same
            // slot can be spawned again.
            Thread.sleep(1);
            e.state = 0;
            e.spawnWithSheet((byte) 2, 100, 1, s.backLayer, 4, (byte) 3);
        }
        assertEquals(14, e.state);
        assertEquals(s.map.dropX, e.x);
        // From the map's spot, the start height lies between -127 and 0.
        assertTrue(e.y <= 0 && e.y >= -127);
        until(() -> e.state == 1);
        assertEquals(0, e.y);
        assertEquals(e.x > f.x ? -5 : 5, e.velocity);
    }

    @Test
    public void flyerTurnsAtTheViewEdgeAndGoesDownWhenItHits() throws Exception {
        App.game.startLevel = 3;
        newGame();
        GameScreen s = App.game;
        Fighter f = s.player;
        Enemy e = s.enemies[0];
        // Spawned 10 px inside the view's left edge and facing 1, it moves left at 3.
        e.spawnWithSheet((byte) 2, s.cameraX + 10, 1, s.backLayer, 4, (byte) 4);
        assertEquals(-3, e.velocity);
        // a small wave at the fighter's height
        e.cooldown = 5;
        setField(e, "wobble", (byte) -5);
        e.y = -40;
        // At the view edge it turns to direction 0 and flies right at 3 in state 1.
        until(() -> e.direction == 0);
        assertEquals(3, e.velocity);
        assertEquals(1, e.state);
        // No spawns come for a while, so only this flyer can hit the fighter.
        calm();
        until(() -> e.state == 8);
        assertEquals(2406, f.damage);
        until(() -> e.state == 0);
        // After its fall it is freed, and its backLayer slot 4 is emptied.
        assertEquals(1, e.freed);
        assertNull("slot freed", ((Object[]) field(s.backLayer, "anims"))[4]);
    }

    @Test
    public void throwerStopsThrowsAndItsShotComesBack() throws Exception {
        App.game.startLevel = 0;
        newGame();
        GameScreen s = App.game;
        Fighter f = s.player;
        // the next spawn tick: only a thrower from the right
        setField(s, "pickBitsB", -15L);
        setField(s, "pickBitsA", -1L);
        // With timer 1, the spawn tick falls on the next frame.
        setField(s, "timer", (byte) 1);
        frames(1);
        Enemy t = s.throwers[1];
        Shot k = s.shots[1];
        // Once stopped it has velocity 0, less than 90 px from the fighter, in state 3 or 7.
        until(() -> t.state == 3 || t.state == 7);
        assertEquals(0, t.velocity);
        assertTrue(t.x - f.x < 90);
        until(() -> t.state == 5 || t.state == 6);
        // In a throw state the shot is active 2 at speed -6; its height, -44 or -60, depends on
        // which throw state it is.
        assertEquals(2, k.active);
        assertEquals(-6, k.speed);
        assertEquals(t.state == 5 ? -44 : -60, k.y);
        int x = k.x;
        frames(1);
        assertEquals(x - 6, k.x);
        // off the view while its thrower still throws: dropped, taken back after the throw
        k.x = s.cameraX + 2;
        frames(1);
        assertEquals(0, k.active);
        assertNull(t.shot);
        // The thrower takes the same shot back, and the shot is active 1 again.
        until(() -> t.shot == k);
        assertEquals(1, k.active);
        until(() -> t.state == 5 || t.state == 6);
        // the fighter behind it: it walks again, and the shot leaving the view comes back
        f.x = t.x + 150;
        until(() -> k.active == 1);
        assertSame(k, t.shot);
        // Taken back, the shot sits at the thrower's x and the thrower's cooldown is 32.
        assertEquals(32, t.cooldown);
        assertEquals(t.x, k.x);
    }
}
