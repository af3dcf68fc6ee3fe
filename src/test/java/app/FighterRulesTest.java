/*
 * Checks the fighter's rules on level 0 through keys and frames: jump height per frame, air
 * attacks, the kick chosen on each press, the level's x bounds, turning, and the damage limit that
 * starts the fall. Some steps read private fields such as frameBase to see which frame set an
 * action uses.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The fighter's rules: the jump arc, air attacks, kicks, turning, the level's ends, damage. */
public class FighterRulesTest extends GameTest {

    @Test
    public void jumpFollowsTheArcAndAnAttackInTheAirUsesItsOwnFrames() throws Exception {
        App.game.startLevel = 0;
        newGame();
        Fighter f = App.game.player;
        press(0);
        until(() -> f.jumpPhase > 0);
        // The height follows a parabola: t = -8 gives 0, t = 0 the top at -64, and t = 6 gives
        // -28; the next frame lands.
        for (int t = -8; t < 7; t++) {
            frames(1);
            assertEquals(t * t - 64, f.y);
        }
        frames(1);
        assertEquals("landed", 0, f.y);
        assertEquals(16, f.action);
        until(() -> f.action != 16);
        assertEquals(2, f.action);
        press(0);
        until(() -> f.jumpPhase > 0);
        // An attack in the air is action 20, drawn from frame 32; at jumpPhase 3 it becomes 21,
        // drawn from frame 64.
        press(4);
        assertEquals(20, f.action);
        assertEquals(32, intField(f, "frameBase"));
        until(() -> f.jumpPhase == 3);
        assertEquals(21, f.action);
        assertEquals(64, intField(f, "frameBase"));
        // 21 lasts 4 ticks, landing comes 2 after it: only a direct call reaches its end
        f.nextAction();
        assertEquals(12, f.action);
        until(() -> f.jumpPhase == 0);
        assertEquals(16, f.action);
    }

    @Test
    public void kicksAlternateStandingAndCrouched() throws Exception {
        App.game.startLevel = 0;
        newGame();
        Fighter f = App.game.player;
        // Kicks alternate between 7 and 13 standing, and between 5 and 14 crouched; rest is action
        // 2 standing, or 8 while key 1 is held.
        int[] kicks = {7, 13, 5, 14};
        for (int i = 0; i < 4; i++) {
            if (i == 2) {
                p.keyPressed(p.keyCodes[1]);
            }
            int rest = i < 2 ? 2 : 8;
            until(() -> f.action == rest);
            press(5);
            assertEquals(kicks[i], f.action);
        }
        p.keyReleased(p.keyCodes[1]);
    }

    @Test
    public void turningLetsGoOfTheOtherKeyAndXStaysWithinTheLevel() throws Exception {
        App.game.startLevel = 0;
        newGame();
        Fighter f = App.game.player;
        // The bounds hold: x stays at 0 going one way, and stops at goalX from two short of it
        // going the other way.
        hold(2, 3);
        assertEquals(0, f.x);
        f.x = App.game.goalX - 2;
        hold(3, 3);
        assertEquals(App.game.goalX, f.x);
        f.x = 300;
        frames(1);
        // With key 11 held, key 10 turns the fighter to direction 1 at velocity -4 and releases
        // key 11.
        p.keyPressed(p.keyCodes[11]);
        frames(2);
        assertEquals(4, f.velocity);
        p.keyPressed(p.keyCodes[10]);
        frames(1);
        assertEquals(1, f.direction);
        assertEquals(-4, f.velocity);
        assertFalse("key 6 let go", p.isHeld(11));
        p.keyReleased(p.keyCodes[10]);
        p.keyReleased(p.keyCodes[11]);
    }

    @Test
    public void eachDamageSlidesBackAndTheLimitStartsTheFall() throws Exception {
        App.game.startLevel = 0;
        newGame();
        Fighter f = App.game.player;
        f.x = 100;
        // One hit of 2406 from just under the limit gives 24063, so the level keeps running; the
        // fighter slides 1 px back, against its facing.
        f.damage = 24064 - 2406 - 1;
        f.hit(f.x + 10, -30, (byte) 1);
        assertEquals(24063, f.damage);
        assertEquals(19, f.action);
        assertEquals(0, state());
        frames(1);
        assertEquals("slides against its facing", 99, f.x);
        // From exactly 24064 - 2406 the hit reaches the limit and the fall begins.
        f.damage = 24064 - 2406;
        f.hit(f.x + 10, -30, (byte) 1);
        assertEquals(1, state());
        assertEquals(18, f.action);
    }
}
