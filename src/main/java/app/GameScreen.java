/*
 * Runs one side-scrolling fighting round as a byte state machine. update, paint and keyPressed
 * each branch on the state, and setState performs each transition's side effects before it stores
 * the new state. load builds the layers, map and player and then calls initLevel, which sizes its
 * arrays from the sheetCount that initRound sets; unload releases them again. While running,
 * update moves enemies, throwers and shots, runs a timed spawn phase that later hands over to the
 * boss, and folds pendingScore into decimal score digits. paint draws everything shifted by
 * cameraX, which updateCamera derives from the player.
 */
package app;

import com.game.engine.Screen;
import com.game.platform.Platform;
import engine.Animation;
import engine.Font;
import engine.SpriteGroup;
import engine.SpriteSheet;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {

    /**
     * Set true by STATE_INIT and false on game over or when leaving through the pause menu.
     */
    boolean active;

    /**
     * Holds one of the STATE_ constants. It is written at the end of setState, and directly by the
     * STATE_RESUME branch.
     */
    private byte state;

    /**
     * These values select the branches in update, paint, keyPressed and setState. STATE_INIT falls
     * through into STATE_START and is stored as START, so it never remains the current state.
     */
    static final byte STATE_RUNNING = 0;
    static final byte STATE_FALLING = 1;
    static final byte STATE_START = 2;
    static final byte STATE_INIT = 3;
    static final byte STATE_DYING = 4;
    static final byte STATE_SCROLLING = 5;
    static final byte STATE_SCORE = 6;
    static final byte STATE_MENU = 7;
    static final byte STATE_RESUME = 8;
    static final byte STATE_OFF = 9;
    static final byte STATE_END = 10;

    /**
     * Rebuilt from scoreDigits only when STATE_FALLING is entered.
     */
    int score;
    Scenery map;
    private SpriteSheet hudSprite;
    private Font font, digitFont;
    private String[] menuItems;

    /**
     * Equals topY plus bottomHeight, which is bottomY plus groundOffset. The score and menu
     * screens clear everything below it to black.
     */
    private short floorTop;

    /**
     * When set, drawScene repaints the full HUD background and the lives icons once and then
     * clears the flag.
     */
    private boolean needsRedraw;
    /**
     * Two thirds of cameraX. Its value shifted right by 5 is compared with threshold, so a cameraX
     * of 4320 gives 2880 and then 90.
     */
    private short progress;

    SpriteGroup backLayer, frontLayer;
    Fighter player;
    byte level;
    byte stage;
    /**
     * Three ground-enemy slots, which use backLayer slots 4 to 6.
     */
    Enemy[] enemies;
    /**
     * Two throwers. Each one is paired by index with the shot of the same index and uses backLayer
     * slot index plus 1.
     */
    Enemy[] throwers;
    Shot[] shots;
    Fighter2 boss;
    Enemy currentActor;
    SpriteSheet[] stageSprites;
    Animation[] stageAnims;
    private SpriteSheet bgSprite;
    private Animation bgAnim;
    SpriteSheet knifeSprite;
    Animation knifeAnim;

    /**
     * One row per level, 0 to 4. Each entry n names the resources /mn.s and /mn.ani, the row
     * length becomes sheetCount, and 1 + n is passed as the enemy type when spawning.
     */
    private byte levelSheets[][] = {
            {0},
            {0, 1},
            {0, 1, 2},
            {0, 1, 3},
            {0, 1, 2, 3}
    };

    byte bossKind;
    private byte sheetCount;
    /**
     * 0 while waves of enemies spawn, and 2 once the boss has been started. In the code here only
     * the boss branch runs in phase 2.
     */
    private byte phase;
    /**
     * Counts update ticks until the next spawn wave. STATE_DYING reuses it as a 20-tick delay.
     */
    private byte timer;
    /**
     * Indexed as [stage][level]. The constructor sets stage to 1, which selects the middle row, so
     * level 2 waits 25 ticks between waves.
     */
    private byte delayTable[][] = {
            {40, 35, 30, 27, 23},
            {31, 27, 25, 21, 19},
            {24, 20, 18, 16, 14}
    };
    /**
     * pickBitsB is read 4 bits at a time at shift pickShiftA to choose the throwers, and pickBitsA
     * is read 2 bits at a time at shift pickShiftB to choose the ground-enemy sides. A word is
     * refilled from Utils.randomLong once its shift reaches 64, which is every 16 waves for B and
     * every 32 for A.
     */
    private byte pickShiftA;
    private byte pickShiftB;
    private long pickBitsA;
    private long pickBitsB;
    private byte freeSlot;
    /**
     * The value of progress shifted right by 5 at which the boss is released: reached from below
     * on even levels, from above on odd ones.
     */
    private int threshold;
    byte rightGrabbers;
    byte leftGrabbers;
    private short hudY;
    /**
     * Seven decimal digits with the ones digit first. STATE_INIT allocates them, so a new game
     * starts at zero.
     */
    private byte[] scoreDigits;
    /**
     * Three decimal digits with the ones digit first. Every round sets them to 4, which reads as
     * 444.
     */
    private byte[] bonusDigits;
    private int frameCounter;
    /**
     * Points gathered during the current update. The digit loop at the end of update drains them
     * into scoreDigits.
     */
    private int pendingScore;
    private short hudBaseY;
    String[] texts;
    private int menuIndex;

    static final byte ENEMIES_PER_ROUND = 3;

    static final byte SPAWN_MAX = 3;
    static final byte THROW_MAX = 4;
    static final byte EFFECT_MAX = 2;

    int screenWidth;
    private int screenHeight;
    int centerX;
    private int topY;
    private int bottomY;
    private int hudCenterY;
    private int bottomHeight;
    /**
     * Moved in steps of 2 and kept within about ±20. It shifts the camera against the player's
     * direction of travel so that the view leads the player.
     */
    int cameraOffset;
    int cameraX;
    /**
     * The player must pass this x to end scrolling. It starts as one and a half map widths minus
     * centerX, and each startScroll call moves it 60 pixels further along.
     */
    int goalX;
    private int maxCameraX;
    private byte bgOffsetX;
    // key codes that, entered in the pause menu, grant an extra life
    private byte[] cheatSequence = {53, 53, 53, 52, 52, 52, 56, 56, 56, 51, 51};
    private byte cheatIndex;
    byte startLevel;
    /**
     * Extra pixels below the 128-pixel play area that the vertical layout in load reserves.
     */
    private static byte groundOffset = 31;
    private long menuTime;

    /**
     * The player object is created once here and kept across load and unload. The texts are read
     * once and index the menu labels.
     */
    public GameScreen() {
        cameraOffset = 0;
        stage = 1;
        player = new Fighter();
        texts = Utils.readLines("/text.txt", null, 0, null);
    }

    /**
     * Music starts only when App.musicState is 1. Key mask 8 is the same mask that STATE_RESUME
     * restores.
     */
    public final boolean enter() {
        needsRedraw = true;
        if (App.musicState == 1) {
            App.playMusic("/accion");
        }
        App.setKeyMask(8);
        return true;
    }

    public final void leave() {
        App.stopMusic();
    }

    /**
     * The layout values computed here feed drawScene and updateCamera. An exception from any step
     * abandons the rest silently.
     */
    public final void load() {
        super.load();
        font = App.getFont();
        System.gc();
        screenWidth = Platform.instance.getWidth();
        screenHeight = Platform.instance.getHeight();
        centerX = screenWidth >> 1;
        try {
            backLayer = new SpriteGroup(SPAWN_MAX + THROW_MAX);
            frontLayer = new SpriteGroup(EFFECT_MAX + 2);
            // The player is put into actor slot 0 of App.game's backLayer, so App.game must
            // already be this screen with the layer just created.
            player.screen = App.game;
            try {
                player.sheet = new SpriteSheet().load("/chica.s");
                player.anim = new Animation().load("/chica.ani", player.sheet);
                player.screen.backLayer.actors[0] = player;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            player.hitBox = new short[4];
            player.hurtBox = new short[4];
            player.setAction(player.action);
            hudSprite = new SpriteSheet().load("/pantalla.s");
            digitFont = new Font("/numeros.fnt");
            (map = new Scenery()).loadMap("/mapa" + level + ".fix");
            map.loadStage();
            map.setViewWidth(screenWidth);
            // With a screen height of 320, topY is (320 - 128 - 31) >> 1 = 80, bottomY 208, hudY
            // 264, hudCenterY 40 and bottomHeight 159.
            topY = screenHeight - 128 - groundOffset >> 1;
            bottomY = topY + 128;
            hudY = (short) (bottomY + groundOffset + 25);
            hudCenterY = topY >> 1;
            bottomHeight = bottomY + groundOffset - topY;
            // For example, a map 320 pixels wide on a 240-pixel screen gives goalX = 480 - 120 =
            // 360. maxCameraX keeps the right edge of the view at goalX.
            goalX = map.pixelWidth * 3 / 2 - centerX;
            maxCameraX = goalX - map.viewWidth;
            hudBaseY = (short) (hudCenterY - 6);
            floorTop = (short) (topY + bottomHeight);
            backLayer.baseY = bottomY + 8;
            // The front layer's baseY is one more than the back layer's.
            frontLayer.baseY = backLayer.baseY + 1;
            // Must come after the map is loaded, because initLevel places the boss using
            // map.pixelWidth.
            initLevel();

            App.loadSfx();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Resources are released in turn. Any exception thrown by the enemy and sheet releases is
     * swallowed, so the garbage collections and App.releaseSfx still run.
     */
    public final void unload() {
        super.unload();
        if (backLayer != null) {
            backLayer.clear();
            backLayer.dispose();
            backLayer = null;
        }
        // The player survives unload and is only reset, because the constructor alone creates it.
        player.reset();
        if (hudSprite != null) {
            hudSprite.release();
        }
        font = null;
        if (map != null) {
            map.release();
        }
        map = null;
        if (digitFont != null) {
            digitFont.image = null;
            digitFont.widths = null;
            digitFont.offsets = null;
        }
        digitFont = null;
        try {
            if (enemies != null) {
                for (int i = enemies.length - 1; i >= 0; i--) {
                    enemies[i].release();
                    enemies[i] = null;
                }
            }
            throwers[0].release();
            throwers[1].release();
            throwers[1] = null;
            throwers[0] = null;
            shots[0] = null;
            shots[1] = null;
            if (stageSprites != null) {
                for (int i1 = stageSprites.length - 1; i1 >= 0; i1--) {
                    if (stageSprites[i1] != null) {
                        stageSprites[i1].release();
                    }
                    stageSprites[i1] = null;
                    if (stageAnims[i1] != null) {
                        stageAnims[i1].release();
                    }
                    stageAnims[i1] = null;
                }
            }
            // bgSprite, bgAnim, knifeSprite and knifeAnim are loaded one after another in
            // initLevel, so this single check guards all four releases.
            if (bgSprite != null) {
                bgSprite.release();
                bgAnim.release();
                knifeSprite.release();
                knifeAnim.release();
            }
            if (boss != null) {
                boss.release();
                boss = null;
            }
        } catch (Exception ex) {
        }
        System.gc();
        App.releaseSfx();
        System.gc();
    }

    /**
     * Arrays are sized by sheetCount, so initRound must already have set it for this level; with a
     * count of 0 no stage sprites are loaded.
     */
    private void initLevel() {
        // Every ground enemy starts in state 0, which is what findFreeSlot looks for when a wave
        // hands out slots.
        enemies = new Enemy[ENEMIES_PER_ROUND];
        for (int i = 0; i < ENEMIES_PER_ROUND; i++) {
            enemies[i] = new Enemy();
            enemies[i].state = 0;
        }
        // Each shot starts with speed 0. Shot i belongs to thrower i.
        this.throwers = new Enemy[2];
        shots = new Shot[2];
        shots[0] = new Shot();
        shots[1] = new Shot();
        shots[0].speed = 0;
        shots[1].speed = 0;
        this.throwers[0] = new Enemy();
        this.throwers[1] = new Enemy();
        this.throwers[0].state = 0;
        this.throwers[1].state = 0;
        try {
            stageSprites = new SpriteSheet[sheetCount];
            stageAnims = new Animation[sheetCount];
            for (int i = 0; i < sheetCount; i++) {
                stageSprites[i] = new SpriteSheet().load("/m" + levelSheets[level][i] + ".s");
                stageAnims[i] = new Animation().load("/m" + levelSheets[level][i] + ".ani", stageSprites[i]);
                stageAnims[i].load("/m" + levelSheets[level][i] + ".ani", stageSprites[i]);
            }
            // The background actor sheet is loaded with the /m1.pal palette, while the stage
            // sheets use their own.
            bgSprite = new SpriteSheet().loadWithPalette("/m0.s", "/m1.pal", -1, -1);
            bgAnim = new Animation().load("/m0.ani", bgSprite);
            knifeSprite = new SpriteSheet().load("/cuchillo.s");
            knifeAnim = new Animation().load("/cuchillo.ani", knifeSprite);
            boss = new Fighter2();
            // Even levels run rightwards, so the boss waits at the far end of the map; odd levels
            // run leftwards and it waits at x 0.
            if ((level & 1) == 0) {
                boss.setup(map.pixelWidth * 3 / 2, 1, bossKind);
            } else {
                boss.setup(0, 0, bossKind);
            }
            // The boss's assets are loaded once per level here. On level 4 update loads them again
            // for each new boss kind.
            boss.load();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Synchronized together with paint, so one frame's state changes are never drawn
     * half-applied.
     */
    public final synchronized void update() {
        switch (state) {
        case STATE_RUNNING:
            // Ground enemies use backLayer slots 4 to 6.
            for (int i = 0; i < ENEMIES_PER_ROUND; i++) {
                currentActor = enemies[i];
                // Enemy states 0 and 8 are skipped; checkStrike sets 8, so a struck enemy is
                // neither updated nor hit again.
                if (currentActor.state != 0 && currentActor.state != 8) {
                    currentActor.update();
                    // The slot passed is the enemy's backLayer slot, 4 to 6, matching the slot it
                    // was spawned into.
                    checkStrike(currentActor, null, (byte) (i + 4));
                }
            }
            for (int i = 0; i < 2; i++) {
                currentActor = throwers[i];
                if (currentActor.state != 0 && currentActor.state != 8) {
                    currentActor.update();
                    // i + 1 is the thrower's backLayer slot and is also the frontLayer slot of its
                    // shot, which checkStrike removes on a hit.
                    checkStrike(currentActor, shots[i], (byte) (i + 1));
                }
                // A shot keeps moving even after its thrower has been struck.
                if (shots[i].active != 0) {
                    shots[i].move();
                }
            }
            player.update();
            backLayer.update();
            frontLayer.update();
            // On map stage 1, animFrame stays 0 until a check finds the clock's low 6 bits all
            // zero. It then counts from 1 to 10 and returns to 0 on reaching 11. On stage 2 it
            // cycles through 0, 1 and 2 every tick.
            switch (map.stage) {
            case 1:
                if (map.animFrame > 0) {
                    map.animFrame++;
                    if (map.animFrame == 11) {
                        map.animFrame = 0;
                    }
                    break;
                }
                if ((System.currentTimeMillis() & 0x3FL) == 0L) {
                    map.animFrame = 1;
                }
                break;
            case 2:
                if (++map.animFrame == 3) {
                    map.animFrame = 0;
                }
                break;
            }
            switch (phase) {
            case 0:
                if (--timer <= 0) {
                    // The wave fires once the countdown reaches zero, and then the countdown is
                    // reloaded from delayTable.
                    timer = delayTable[stage][level];
                    byte pick;
                    // A nibble of 0 spawns the left thrower, 1 the right, and 2 both. Values 3 to
                    // 15 spawn no thrower. Throwers appear one screen width from the player.
                    if ((pick = (byte) (pickBitsB >> pickShiftA & 0xF)) == 0) {
                        throwers[0].spawn(bgSprite, bgAnim, player.x - screenWidth, 0, backLayer, 1, (byte) 0);
                    } else if (pick == 1) {
                        throwers[1].spawn(bgSprite, bgAnim, player.x + screenWidth, 1, backLayer, 2, (byte) 0);
                    } else if (pick == 2) {
                        throwers[0].spawn(bgSprite, bgAnim, player.x - screenWidth, 0, backLayer, 1, (byte) 0);
                        throwers[1].spawn(bgSprite, bgAnim, player.x + screenWidth, 1, backLayer, 2, (byte) 0);
                    }
                    byte sides;
                    // If bit 0 of the two-bit pick is clear and throwers[0] has state 0, a ground
                    // enemy enters 10 pixels left of the camera. Bit 1 controls the right side in
                    // the same way.
                    if (((sides = (byte) (pickBitsA >> pickShiftB & 3)) & 1) == 0 && throwers[0].state == 0) {
                        freeSlot = findFreeSlot();
                        // The sprite index stays below sheetCount, and sheetCount is at least 1
                        // because every row of levelSheets has an entry.
                        byte sheetIndex = (byte) ((System.currentTimeMillis() & 0xF) % sheetCount);
                        if (freeSlot >= 0) {
                            // The enemy goes into backLayer slot 4 + freeSlot. Its type is 1 plus
                            // the sheet number from levelSheets, so on level 3 sheet index 2 gives
                            // type 4.
                            enemies[freeSlot].spawnWithSheet(sheetIndex, cameraX - 10, 0, backLayer, 4 + freeSlot, (byte)
                                    (1 + levelSheets[level][sheetIndex]));
                        }
                    }
                    if ((sides & 2) == 0 && throwers[1].state == 0) {
                        freeSlot = findFreeSlot();
                        byte sheetIndex = (byte) ((System.currentTimeMillis() & 0xF) % sheetCount);
                        if (freeSlot >= 0) {
                            enemies[freeSlot].spawnWithSheet(sheetIndex, cameraX + screenWidth + 10, 1, backLayer, 4 + freeSlot, (byte)
                                    (1 + levelSheets[level][sheetIndex]));
                        }
                    }
                    // The shift advances by the width of bits consumed. Once it reaches 64 the
                    // word is replaced, so the next wave reads a fresh random word.
                    pickShiftB += 2;
                    if (pickShiftB >= 64) {
                        pickShiftB = 0;
                        pickBitsA = Utils.randomLong();
                    }
                    pickShiftA += 4;
                    if (pickShiftA >= 64) {
                        pickShiftA = 0;
                        pickBitsB = Utils.randomLong();
                    }
                }
                if ((level & 1) == 0) {
                    if (progress >> 5 >= threshold) {
                        boss.setup(player.x + screenWidth, 1, bossKind);
                        // On level 4 each boss kind after the first is a new Fighter2 created in
                        // setState, so its assets must be loaded here before it runs.
                        if (level == 4) {
                            boss.load();
                        }
                        boss.rising = true;
                        boss.startRun();
                        // Setting phase 2 stops further spawn waves, so from now on only the boss
                        // is advanced here.
                        phase = 2;
                    }
                    break;
                }
                // Odd levels move leftwards, so the boss appears once progress falls to the
                // threshold instead of rising to it.
                if (progress >> 5 <= threshold) {
                    boss.setup(player.x - screenWidth, 0, bossKind);
                    boss.rising = true;
                    boss.startRun();
                    phase = 2;
                }
                break;
            case 2:
                boss.update();
                break;
            }
            frameCounter++;
            // tickTimer runs every 8 updates and its return value is discarded, so while running
            // the bonus counts down without scoring. Once the bonus is empty, tickTimer sets
            // frameCounter to -1, which makes it run again on the very next update.
            if ((frameCounter & 7) == 0) {
                tickTimer();
            }
            break;

        // No collisions or player updates happen in this state. Enemies only drift by their
        // current velocity.
        case STATE_FALLING:
            for (int i = 0; i < 2; i++) {
                currentActor = this.throwers[i];
                if (currentActor != null) {
                    currentActor.x += currentActor.velocity;
                }
            }
            for (int i = 0; i < ENEMIES_PER_ROUND; i++) {
                currentActor = enemies[i];
                if (currentActor != null) {
                    currentActor.x += currentActor.velocity;
                }
            }
            backLayer.update();
            break;

        case STATE_DYING:
            if (--timer < 0) {
                setState(STATE_START);
            }
            break;

        // The player walks off the map. Whenever the velocity is 0, startScroll sets it again and
        // also pushes goalX 60 pixels further.
        case STATE_SCROLLING:
            backLayer.update();
            if (player.jumpPhase > 0) {
                player.tickJump();
            } else {
                if (player.velocity == 0) {
                    startScroll();
                }
                player.x += player.velocity;
            }
            // Scrolling ends once x reaches goalX or falls below -60, which is the goal when
            // moving leftwards.
            if (player.x < goalX && player.x >= -60) {
                break;
            }
            setState(STATE_SCORE);
            break;

        case STATE_SCORE:
            // Seven countdown steps per update, each worth 2 points while the bonus lasts. 444
            // steps therefore drain in 64 updates and add 888 points.
            for (int i = 0; i < 7; i++) {
                pendingScore += tickTimer();
            }
            break;
        }
        // add the pending points to the decimal score digits, carrying upwards
        int i = 0;
        while (pendingScore > 0) {
            // Example: digit 8 with 25 pending gives 13. That leaves 2 pending and digit 3, and
            // the carry raises the pending amount to 3 for the next digit.
            scoreDigits[i] += pendingScore % 10;
            pendingScore = (short) (pendingScore / 10);
            if (scoreDigits[i] > 9) {
                scoreDigits[i] -= 10;
                pendingScore++;
            }
            // Only seven digits are held, so the loop stops after the highest one.
            if (++i == scoreDigits.length) {
                break;
            }
        }
    }

    /**
     * Counts bonusDigits, a three-digit number with the ones digit first, down by one and returns
     * 2 points. At zero while running it adds 2406 damage instead; 11 such calls pass 24064 and
     * switch to STATE_FALLING.
     */
    private int tickTimer() {
        if (bonusDigits[0] == 0 && bonusDigits[1] == 0 && bonusDigits[2] == 0) {
            if (state == STATE_RUNNING) {
                player.damage += 2406;
                frameCounter = -1;
                if (player.damage >= 24064) {
                    App.game.setState(STATE_FALLING);
                }
            }
            return 0;
        } else {
            int i = 0;
            while (true) {
                // Borrowing example: 0,0,1 (100) makes the ones digit -1 and then 9, the tens
                // digit -1 and then 9, and the hundreds 0, giving 099.
                bonusDigits[i]--;
                // The digits cannot all be zero here, so the top digit never goes below 0.
                if (bonusDigits[i] >= 0 || i == 2) {
                    break;
                }
                bonusDigits[i] += 10;
                i++;
            }
            return 2;
        }
    }

    /**
     * Returns the first slot that is idle or freed, or -1 when all three are busy.
     */
    private byte findFreeSlot() {
        for (byte b = 0; b < ENEMIES_PER_ROUND; b++) {
            if (enemies[b].state == 0) {
                return b;
            }
            // A slot whose enemy has freed set to 1 can be reused even if its state is nonzero.
            if (enemies[b].freed == 1) {
                return b;
            }
        }
        return -1;
    }

    public final void keyPressed(int key) {
        switch (state) {
        case STATE_RUNNING:
            // While the player is held, these keys go to struggle instead of anything else.
            if ((key == Platform.instance.keyCodes[12] || key == Platform.instance.keyCodes[4] || key == Platform.instance.keyCodes[5]) && player.held) {
                player.struggle();
                return;
            }
            if (key == Platform.instance.keyCodes[14]) {
                setState(STATE_MENU);
                return;
            }
            break;

        case STATE_SCORE:
            // Any key advances only after the bonus has drained to 000. Passing level 4 ends the
            // game.
            if (bonusDigits[0] == 0 && bonusDigits[1] == 0 && bonusDigits[2] == 0) {
                if (++level > 4) {
                    setState(STATE_END);
                } else {
                    setState(STATE_START);
                }
            }
            break;

        case STATE_MENU:
            // A matching key advances the index and a wrong one resets it. These keys are counted
            // even within the first second, before navigation is accepted.
            if (key == cheatSequence[cheatIndex]) {
                if (++cheatIndex >= cheatSequence.length) {
                    player.lives++;
                    player.damage = 0;
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }
            // Keys within 1000 ms of opening the menu are ignored for navigation and selection.
            if (System.currentTimeMillis() - menuTime < 1000L) {
                return;
            }
            // Up and down wrap around the three items.
            if (key == Platform.instance.keyCodes[8] || key == Platform.instance.keyCodes[0]) {
                if (--menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
            } else if (key == Platform.instance.keyCodes[9] || key == Platform.instance.keyCodes[1]) {
                if (++menuIndex >= menuItems.length) {
                    menuIndex = 0;
                }
            }
            if (key == Platform.instance.keyCodes[12] || key == Platform.instance.keyCodes[4] || key == Platform.instance.keyCodes[13]) {
                switch (menuIndex) {
                case 0:
                    setState(STATE_RESUME);
                    return;

                case 1:
                    App.cycleMusic("/accion");
                    // The music label is rebuilt from the current App.musicState, as it is when
                    // the menu is built.
                    menuItems[1] = texts[4] + texts[6 + App.musicState];
                    return;

                case 2:
                    // The game becomes inactive and the app returns to its menu screen without any
                    // further state change.
                    active = false;
                    Platform.instance.setScreen(App.menu);
                    return;
                }
            }
            break;
        }
    }

    protected final void setState(int newState) {
        switch (newState) {
        case STATE_RUNNING:
            // Clears any held keys so that input from before the transition does not carry into
            // play.
            Platform.instance.keyState = 0;
            needsRedraw = true;
            if (Platform.instance.currentScreen != App.game) {
                Platform.instance.setScreen(App.game);
            }
            // Even levels start the player at x 0 facing direction 0. Odd levels start at goalX
            // facing direction 1, with the camera at the right end.
            if ((level & 1) == 0) {
                player.init(0, 0);
            } else {
                cameraX = goalX - screenWidth;
                player.init(goalX, 1);
            }
            cameraOffset = 0;
            player.setAction(2);
            updateCamera();
            leftGrabbers = rightGrabbers = 0;
            System.gc();
            break;

        case STATE_FALLING:
            stopEnemies();
            player.setAction(18);
            // The digits are stored ones first, so 5, 2, 1, 0, 0, 0, 0 makes a score of 125.
            int multiplier = 1;
            score = 0;
            for (int digit = 0; digit < scoreDigits.length; digit++) {
                score += multiplier * scoreDigits[digit];
                multiplier *= 10;
            }
            break;

        case STATE_INIT:
            active = true;
            level = 0;
            // The level first set to 0 is then replaced by startLevel.
            level = startLevel;
            player.lives = 3;
            scoreDigits = new byte[7];
            bonusDigits = new byte[3];
            //$FALL-THROUGH$

        case STATE_START:
            // Entering through STATE_INIT still stores STATE_START.
            newState = STATE_START;
            initRound();
            for (int k = 0; k < bonusDigits.length; k++) {
                bonusDigits[k] = 4;
            }
            System.gc();
            // Control passes to App.scenes with mode 2 while the stored state is START.
            App.scenes.mode = 2;
            Platform.instance.setScreen(App.scenes);
            break;

        case STATE_DYING:
            // After 20 ticks this leads to STATE_START; at zero lives the game over is shown,
            // although the state stored is still DYING.
            player.lives--;
            timer = 20;
            if (player.lives == 0) {
                active = false;
                App.scenes.mode = 3;
                Platform.instance.setScreen(App.scenes);
            }
            break;

        case STATE_SCROLLING:
            // Clears backLayer slot 3 before the scroll starts.
            backLayer.remove(3);
            // Level 4 repeats the boss encounter until bossKind reaches 5, each time asking for
            // 10 more progress units, capped at 90. The return skips storing the new state, so the
            // current one stays.
            if (level == 4) {
                bossKind++;
                if (bossKind < 5) {
                    boss.release();
                    boss = new Fighter2();
                    phase = 0;
                    // For example, progress 1312 shifts to 41, so the next boss waits for 51.
                    threshold = (progress >> 5) + 10;
                    if (threshold > 90) {
                        threshold = 90;
                    }
                    return;
                }
            }
            startScroll();
            break;

        case STATE_SCORE:
            backLayer.clear();
            frontLayer.clear();
            player.reset();
            new StringBuffer().append(texts[1]).append("\n").append(texts[2]);
            // A bonus of 444 adds 40 + 400 + 4000 = 4440 points before the per-tick countdown
            // points.
            pendingScore = bonusDigits[0] * 10 + bonusDigits[1] * 100 + bonusDigits[2] * 1000;
            break;

        case STATE_MENU:
            // Item 0 resumes, item 1 changes the music setting and item 2 leaves the game.
            menuItems = new String[3];
            menuItems[0] = texts[3];
            App.stopMusic();
            menuItems[1] = texts[4] + texts[6 + App.musicState];
            menuItems[2] = texts[5];
            App.setKeyMask(1);
            menuIndex = 0;
            // Marks when the menu opened, for the one-second input delay in keyPressed.
            menuTime = System.currentTimeMillis();
            break;

        case STATE_RESUME:
            Platform.instance.keyState = 0;
            needsRedraw = true;
            // The state is set directly and the method returns, so the trailing store is skipped
            // and the player is not re-initialised.
            state = STATE_RUNNING;
            App.setKeyMask(8);
            App.musicState--;
            App.cycleMusic("/accion");
            return;

        case STATE_OFF:
            level = 0;
            App.scenes.mode = 0;
            Platform.instance.setScreen(App.scenes);
            break;

        case STATE_END:
            App.setKeyMask(0);
            App.scenes.mode = 1;
            Platform.instance.setScreen(App.scenes);
            break;
        }
        state = (byte) newState;
    }

    private void stopEnemies() {
        // Throwers are detached in every case. Only active ones turn round and drop their shot
        // from frontLayer slot i + 1.
        for (int i = 0; i < 2; i++) {
            currentActor = this.throwers[i];
            if (currentActor.state != 0 && currentActor.state != 8) {
                currentActor.turnAround();
                if (shots[i].active == 1) {
                    shots[i].active = 0;
                    frontLayer.remove(i + 1);
                }
            }
            currentActor.detach();
        }
        for (int i = 0; i < ENEMIES_PER_ROUND; i++) {
            currentActor = enemies[i];
            if (currentActor != null && currentActor.state != 0 && currentActor.state != 8) {
                currentActor.turnAround();
            }
        }
    }

    /**
     * paint and update are synchronized together. drawScene translates by -cameraX, and each
     * branch here undoes that before returning.
     */
    public final synchronized void paint(Graphics graphics) {
        graphics.setClip(0, 0, Platform.instance.getWidth(), Platform.instance.getHeight());
        switch (state) {
        case STATE_RUNNING:
        case STATE_FALLING:
        case STATE_SCROLLING:
            drawScene(graphics);
            // An enemy in state 0xF gets a grey vertical line from the top of the play area down
            // to it.
            for (int i = ENEMIES_PER_ROUND - 1; i >= 0; i--) {
                if (enemies[i].state == 0xF) {
                    graphics.setColor(0xC7C7C7);
                    graphics.drawLine(enemies[i].x, topY, enemies[i].x, bottomY + enemies[i].y - 12);
                }
            }
            backLayer.draw(graphics);
            frontLayer.draw(graphics);
            // The boss's spear group is drawn only during phase 2, after it has been started.
            if (phase == 2 && boss.spear) {
                boss.group.draw(graphics);
            }
            graphics.translate(cameraX, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;

        case STATE_DYING:
            drawScene(graphics);
            backLayer.draw(graphics);
            frontLayer.draw(graphics);
            graphics.translate(cameraX, 0);
            return;

        // Only the area below floorTop is repainted, so the last scene drawn stays visible above
        // the score.
        case STATE_SCORE:
            graphics.setColor(0);
            graphics.fillRect(0, floorTop, Platform.instance.getWidth(), screenHeight - floorTop);
            hudSprite.drawFrame(graphics, 5, 20, hudY, 0);
            hudSprite.drawFrame(graphics, 4, screenWidth - 20, hudY, 0);
            drawScore(graphics, hudY + 16);
            return;

        case STATE_MENU:
            drawScene(graphics);
            backLayer.draw(graphics);
            frontLayer.draw(graphics);
            graphics.translate(cameraX, 0);
            // Items are laid out upwards from the bottom of the screen, all at the x that centres
            // the first item.
            int y = screenHeight - font.height;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, floorTop, screenWidth, screenHeight - floorTop);
            int x = centerX - (font.stringWidth(menuItems[0]) >> 1);
            for (int i = menuItems.length - 1; i >= 0; i--) {
                font.drawString(graphics, menuItems[i], x, y, 16);
                if (i == menuIndex) {
                    font.drawString(graphics, ">  ", x, y, 18);
                }
                y -= font.height;
            }
            App.drawButtons(graphics);
            return;
        }
    }

    private void drawScene(Graphics graphics) {
        // HUD drawing uses a fixed 240 by 320 clip, independent of the measured screen size.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        if (needsRedraw) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            hudSprite.drawFrame(graphics, 0, centerX, hudCenterY, 0);
            hudSprite.drawFrame(graphics, 5, 20, hudY, 0);
            hudSprite.drawFrame(graphics, 4, screenWidth - 20, hudY, 0);
            hudSprite.drawFrame(graphics, 3, centerX, hudCenterY, 0);
            hudSprite.drawFrame(graphics, 6, centerX, hudCenterY, 0);
            hudSprite.drawFrame(graphics, 7, centerX, hudCenterY, 0);
            for (int i = 0; i < player.lives; i++) {
                hudSprite.drawFrame(graphics, 8, centerX + (i << 3), hudCenterY, 0);
            }
            needsRedraw = false;
        }
        drawScore(graphics, hudY + 16);
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // The damage bar is damage >> 8 pixels wide, so the 24064 that triggers falling fills
        // exactly 94 pixels from centerX - 94.
        graphics.fillRect(centerX - 94, hudBaseY, player.damage >> 8, 7);
        if (phase == 2) {
            hudSprite.drawFrame(graphics, 0, centerX + 1, hudCenterY, 1);
            // The boss's damage is drawn from the right end, so it grows towards the left as
            // damage rises.
            graphics.fillRect(centerX + 94 + 1 - (boss.damage >> 8), hudBaseY, boss.damage >> 8, 7);
        }
        graphics.setClip(0, 0, 240, 320);
        hudSprite.drawFrame(graphics, 1, centerX, hudCenterY, 0);
        // The camera and progress move once per painted frame, not once per update.
        updateCamera();
        map.drawStrips(graphics, bgOffsetX, bottomY);
        map.render(graphics, topY);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, topY, screenWidth, bottomHeight);
        // Layers drawn after this use world coordinates within the play-area clip.
        graphics.translate(-cameraX, 0);
    }

    private void drawScore(Graphics graphics, int y) {
        // Score digits are drawn ones first from x 88, stepping left by 10. The bonus digits start
        // at screenWidth - 20. Adding 48 turns each digit into its ASCII character.
        int xPos = 88;
        for (int i = 0; i < scoreDigits.length; i++) {
            digitFont.drawChar(graphics, (char) (scoreDigits[i] + 48), xPos, y, 2);
            xPos -= 10;
        }
        int bonusX = screenWidth - 20;
        for (int i = 0; i < bonusDigits.length; i++) {
            digitFont.drawChar(graphics, (char) (bonusDigits[i] + 48), bonusX, y, 2);
            bonusX -= 10;
        }
    }

    private void updateCamera() {
        // Moving right pulls the offset down towards -20, and moving left pushes it up towards 20.
        // When the player stands still, the offset returns to 0 in steps of 2.
        if (player.velocity > 0) {
            if (cameraOffset > -20) {
                cameraOffset -= 2;
            }
        } else if (player.velocity < 0) {
            if (cameraOffset < 20) {
                cameraOffset += 2;
            }
        } else if (player.velocity == 0) {
            if (cameraOffset < 0) {
                cameraOffset += 2;
            }
            if (cameraOffset > 0) {
                cameraOffset -= 2;
            }
        }
        // Example: player.x 300, centerX 120 and offset -20 give cameraX 200, which is then
        // clamped to the range 0 to maxCameraX.
        cameraX = player.x - centerX - cameraOffset;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        progress = (short) ((cameraX << 1) / 3);
        map.scrollTo(progress, false);
        // The strip offset runs from 0 down to -31, following scrollX modulo 32.
        bgOffsetX = (byte) -(map.scrollX & 31);
    }

    private void initRound() {
        // Both pick words and their shifts restart each round, so every round reads fresh random
        // bits from shift 0.
        pickBitsA = Utils.randomLong();
        pickBitsB = Utils.randomLong();
        pickShiftB = 0;
        pickShiftA = 0;
        // Even levels wait for progress to rise to 90 and odd levels for it to fall to 10. Level 4
        // is even but uses 10, so its boss appears early.
        if ((level & 1) == 0) {
            threshold = 90;
        } else {
            threshold = 10;
        }
        if (level == 4) {
            threshold = 10;
        }
        phase = 0;
        // The first wave comes after one full delay from delayTable.
        timer = delayTable[stage][level];
        // Level 4's boss kind starts at 0 and is stepped up per boss encounter; other levels use
        // the level number.
        bossKind = level == 4 ? 0 : level;
        try {
            // A level outside 0 to 4 throws here, and sheetCount then keeps its previous value.
            sheetCount = (byte) levelSheets[level].length;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void checkStrike(Enemy enemy, Shot shot, byte slot) {
        // Every hit scores and marks the enemy state 8, which keeps update from moving or striking
        // it again.
        if (player.overlaps(enemy)) {
            // A hit scores 30 with attack type 2, otherwise 25, plus 5 while the fighter is in the
            // air.
            if (player.attackType == 2) {
                pendingScore += 30;
                App.playSfx(0);
            } else {
                pendingScore += 25;
                App.playSfx(1);
            }
            if (player.jumpPhase > 0) {
                pendingScore += 5;
            }
            // Places a hit effect in frontLayer slot 0 at the player's anchor.
            frontLayer.place(player.anim, 0, 15, player.anchorX, player.anchorY, 0);
            enemy.state = 8;
            if (shot != null && shot.active == 1) {
                shot.active = 0;
                frontLayer.remove(slot);
            }
            // A strike that lands also clears the held flag.
            player.held = false;
            // Frame 65 is chosen when the player faces direction 0, and 64 otherwise.
            if (player.direction == 0) {
                backLayer.setFrame(slot, enemy.anim, 8, 65, 2);
                return;
            }
            backLayer.setFrame(slot, enemy.anim, 8, 64, 2);
        }
    }

    private void startScroll() {
        // Even levels scroll right at 4 pixels per tick and odd levels left. Each call moves goalX
        // 60 pixels further in that direction.
        if ((level & 1) == 0) {
            player.direction = 0;
            player.velocity = 4;
            goalX += 60;
        } else {
            player.direction = 1;
            player.velocity = -4;
            goalX -= 60;
        }
        player.setAction(1);
    }

    public final void setPaused(boolean paused) {
        // Clears keys and stops the platform's running flag when pausing. In either case it forces
        // a redraw and opens the pause menu.
        Platform.instance.keyState = 0;
        Platform.instance.setRunning(!paused);
        needsRedraw = true;
        setState(STATE_MENU);
    }
}
