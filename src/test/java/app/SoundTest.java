/*
 * Checks App's sound settings against the silent media stubs. Key presses and App.cycleMusic move
 * musicState through 1, 2 and 0. Volume levels must reach each player's VolumeControl. A game in
 * the mode-2 state drops the menu music for sfxPlayers.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.Test;

/** Music in the menu and in levels, effects mode, volume levels. */
public class SoundTest extends GameTest {

    /**
     * The stub's getControl throws for an unrealized player, so this works only on players App has
     * already realized.
     */
    private static int level(Object player) {
        return ((VolumeControl) ((Player) player).getControl("javax.microedition.media.control.VolumeControl")).getLevel();
    }

    @Test
    public void modesCycleAndVolumesReachThePlayers() throws Exception {
        p.setScreen(App.menu);
        press(1);
        press(4);
        assertEquals(1, App.musicState);
        Player music = (Player) field(App.class, "music");
        assertEquals("/main", field(App.class, "musicName"));
        assertEquals(Player.STARTED, music.getState());
        // Music level is 30 + 35 per volume step; step 2 gives 100.
        assertEquals(30 + 35 * App.volumeLevel, level(music));
        press(1);
        press(4);
        assertEquals(30 + 35 * App.volumeLevel, level(music));
        // effects mode: the menu keeps its music, a level loads the effects
        App.cycleMusic("/main");
        assertEquals(2, App.musicState);
        assertSame(music, field(App.class, "music"));
        newGame();
        assertNull(field(App.class, "music"));
        Object[] sfx = (Object[]) field(App.class, "sfxPlayers");
        // Effects use 10 + 45 per step, so step 2 also reaches 100.
        assertEquals(10 + 45 * App.volumeLevel, level(sfx[0]));
        Enemy e = App.game.enemies[0];
        e.spawnWithSheet((byte) 0, App.game.player.x + 120, 1, App.game.backLayer, 4, (byte) 1);
        p.keyPressed(p.keyCodes[4]);
        // Key 4 is held for up to 40 frames against an enemy spawned 120 px ahead, until that
        // enemy reaches state 8.
        for (int i = 0; i < 40 && e.state != 8; i++) {
            frames(1);
        }
        p.keyReleased(p.keyCodes[4]);
        assertEquals(Player.STARTED, ((Player) sfx[1]).getState());
        App.cycleMusic("/accion");
        assertEquals(0, App.musicState);
        assertNull(field(App.class, "sfxPlayers"));
        App.cycleMusic("/accion");
        assertEquals("/accion", field(App.class, "musicName"));
    }
}
