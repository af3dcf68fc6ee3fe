package app;

import static org.junit.Assert.*;

import engine.Actor;
import org.junit.Test;

/** The map's scrolling and tile pass, and the scene steps of the intro and the summary. */
public class SceneryRulesTest extends GameTest {

    static Scenery map(int level, String path) {
        App.game.level = (byte) level;
        Scenery s = new Scenery();
        s.loadMap(path);
        s.loadStage();
        s.setViewWidth(240);
        return s;
    }

    @Test
    public void scrollClampsAndTilePassFindsTile15() throws Exception {
        // mapa2: 100 columns, tile 15 in columns 4, 13, 22, ...
        Scenery s = map(2, "/mapa2.fix");
        s.scrollTo(-50, true);
        assertEquals(0, s.scrollX);
        s.scrollTo(99999, true);
        assertEquals(3200 - 240, s.scrollX);
        App.game.cameraX = 60;
        s.scrollTo(40, true);
        s.render(g, 0);
        assertEquals(4 * 32 - 40 + 60, s.dropX);
        s.scrollTo(160, true); // columns 5 to 12
        s.render(g, 0);
        assertEquals(0, s.dropX);
        // Level 4 runs stage 1; mapa4 has tile 0 at column 0, row 1 (index 100).
        s = map(4, "/mapa4.fix");
        s.scrollTo(0, true);
        byte[] t = (byte[]) field(s, "animTimers");
        int max = 0;
        for (int i = 0; i < 105; i++) {
            s.render(g, 0);
            max = Math.max(max, t[100]);
        }
        assertEquals(104, max);
        assertEquals(-1, t[100]);
        App.game.level = 0;
        App.game.cameraX = 0;
    }

    @Test
    public void introStagesFollowTheDialogueAndSummaryWaitsForItsWave() throws Exception {
        App.game.level = 0;
        p.setScreen(App.menu);
        press(4);
        Actor[] a = (Actor[]) field(App.scenes, "actors");
        String s = "";
        for (int i = 0, st = 0; i < 3000 && App.scenes.mode == 0; i++) {
            frames(1);
            int n = intField(App.scenes, "stage");
            if (n != st) {
                // Stage 2 brings actors[0] on 4 px a frame until it is within 40 px.
                int d = a[0].x - a[2].x;
                s += (st = n) + "@" + (n == 3 ? d > -40 && d <= -36 : intField(App.scenes, "step")) + " ";
            }
        }
        assertEquals("1@6 2@9 3@true 4@14 5@16 ", s);
        assertEquals(2, App.scenes.mode);
        assertTrue((Boolean) field(App.scenes, "active"));
        press(4);
        assertSame(App.scenes, p.currentScreen);
    }
}
