/*
 * Runs the screens outside play: a scripted intro cutscene, an ending cutscene that leads into
 * scrolling credits, a level summary and a game-over picture. The public mode field picks which
 * one, and the caller sets it before load and enter. load reads the assets and text for the mode
 * and arms a strip-wipe reveal, and enter sets the starting stage. After that, update advances
 * dialogue and actors each frame while paint draws the current view. nextLine builds each dialogue
 * line from a speaker line chosen through script plus the next text line, and setStage moves,
 * speeds and reframes actors for the stage that update waits to end.
 */
package app;

import com.game.engine.Screen;
import com.game.platform.Platform;

import engine.Actor;
import engine.Animation;
import engine.Font;
import engine.SpriteGroup;
import engine.SpriteSheet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends Screen {

    /**
     * lines holds the intro or end text file. Indices 0 to 3 are the speaker lines that script
     * points at, and dialogue starts at index 4. wrappedLines is whatever paintText or the credits
     * scroll currently draws.
     */
    private String[] lines, wrappedLines;
    private String text;
    /**
     * Current cutscene stage. Only the end of setStage writes it, and update checks it for the
     * condition that moves to the next stage. Stage 10 stops update.
     */
    private byte stage;
    private Font font;
    private SpriteGroup spriteManager;
    private SpriteSheet[] sprites;
    private Animation[] animations;
    private Actor[] actors;
    private Image image;
    /**
     * 0 intro, 1 end, 2 level summary, 3 game over, 4 credits. load branches on it, so it must be
     * set before load. setStage(10) changes it from 1 to 4, and the end of the credits changes it
     * to 3.
     */
    public byte mode;
    private int width, height;
    // Per mode: index of the speaker line shown above each text line
    private byte[][] script = {
            {0, 0, 2, 1, 2, 1, 2, 3, 1, 2, 1, 1}, {2, 1, 1, 1, 2, 1, 2, 1, 1, 2, 1, 2, 1, 2, 0, 0, 0}
        };
    /**
     * Index in lines of the next dialogue line. enter starts it at 4 so the first line shown
     * follows the speaker lines, and update compares it against fixed values to end stages.
     */
    private byte step;
    /**
     * Frames left before nextLine runs again.
     */
    private short delay;
    /**
     * Added to each actor's x on every intro update. The end uses only speeds[5].
     */
    private int[] speeds;
    /**
     * Per-actor value passed as the last argument to place and setFrame. Stages 4 and 5 overwrite
     * entries.
     */
    private int[] offsets = new int[]{0, 1, 0, 0, 0, 0, 0, 1};
    private Scenery scenery;
    /**
     * scroll positions the scenery and scrollX shifts the sprites. scroll is two thirds of
     * scrollX, so the background moves slower. In the game over, scrollX is the height of the
     * closing black bars.
     */
    private int scroll, scrollX = 0;
    /**
     * Negative remainder of scroll by 32, handed to drawStrips.
     */
    private byte bgOffsetX;
    /**
     * True while the strip wipe plays. update and keyPressed do nothing until it ends.
     */
    private boolean active;
    /**
     * Top of the band that paintText centers text in.
     */
    private int offsetY;
    /**
     * Position of the first credits line inside the area below y 167.
     */
    private short creditsY;

    /**
     * Modes 0 and 1 need load to have run first, because setStage(0) and setStage(6) move actors
     * that load creates. width and height are read after setStage, and neither stage uses them.
     */
    public final boolean enter() {

        step = 4;
        switch (mode) {
            case 0:
                setStage(0);
                break;
            case 1:
                setStage(6);
                break;
            case 2:
                break;
            case 3:
                break;
        }
        width = Platform.instance.getWidth();
        height = Platform.instance.getHeight();

        return true;
    }

    public final void leave() {
    }
    /**
     * Strip wipe state. counters holds the revealed width of each of the ten 24-pixel columns, and
     * rows firstRow to lastRow are the ones still growing.
     */
    private byte[] counters;
    private byte firstRow, lastRow;

    /**
     * Each mode loads its own assets. An exception is printed and the wipe is still armed, except
     * in the game over, which returns early.
     */
    public final void load() {

        super.load();

        System.gc();

        font = App.getFont();
        try {
            switch (mode) {
                case 0: // intro
                {

                    App.setKeyMask(6);
                    lines = Utils.readLines("/intro.txt", null, 0, null);
                    scenery = new Scenery();
                    scenery.loadMap("/intro.fix");

                    // Init layers
                    initScenery();

                    spriteManager = new SpriteGroup(8);
                    spriteManager.baseY = 142;

                    int i;
                    sprites = new SpriteSheet[8];
                    animations = new Animation[8];
                    actors = new Actor[sprites.length];

                    sprites[5] = new SpriteSheet().load("/chica.s");
                    animations[5] = new Animation().load("/chica.ani", sprites[5]);

                    sprites[2] = new SpriteSheet().loadWithPalette("/karate.s", "/cacha0.pal", 0, 8);
                    animations[2] = new Animation().load("/karate.ani", sprites[2]);

                    sprites[3] = new SpriteSheet().load("/intro.s");
                    animations[3] = new Animation().load("/intro.ani", sprites[3]);
                    // Slot 4 reuses the sheet and animation of slot 3, and slots 1, 6 and 7 reuse
                    // slot 0, so several actors draw from one loaded sheet.
                    sprites[4] = sprites[3];
                    animations[4] = animations[3];

                    sprites[0] = new SpriteSheet().loadWithPalette("/m0.s", null, 0, 6);
                    animations[0] = new Animation().load("/m0.ani", sprites[0]);
                    sprites[7] = sprites[1] = sprites[6] = sprites[0];
                    animations[7] = animations[1] = animations[6] = animations[0];

                    // Init actors
                    speeds = new int[sprites.length];
                    // Each slot gets an actor, and the same Actor object is stored in
                    // spriteManager.actors, so x changes made here are seen by the group. Slot 4
                    // is placed from animations[3] and actors[3], the same animation it holds.
                    for (i = 0; i < sprites.length; i++) {
                        actors[i] = new Actor();
                        spriteManager.actors[i] = actors[i];

                        switch (i) {
                            case 5:
                                spriteManager.place(animations[i], i, 1, 68, 0, 0);
                                break;
                            case 3:
                                spriteManager.place(animations[i], i, 1, actors[i].x - 32, actors[i].y, 0);
                                break;
                            case 4:
                                spriteManager.place(animations[3], i, 3, actors[3].x - 32, actors[i].y, offsets[i]);
                                break;
                            case 2:
                                spriteManager.place(animations[i], i, 1, actors[i].x - 32, actors[i].y, 0);
                                break;
                            default:
                                spriteManager.place(animations[i], i, 1, actors[i].x - 32, actors[i].y, offsets[i]);
                                break;
                        }
                    }

                    break;
                }
                case 1: // end
                {
                    // Nine slots for the end. Only slots 0 and 5 get their own sheets.
                    spriteManager = new SpriteGroup(9);
                    spriteManager.baseY = 134;

                    lines = Utils.readLines("/end.txt", null, 0, null);
                    App.game.level = 1;
                    scenery = new Scenery();
                    scenery.loadMap("/end.fix");

                    // Init layers
                    initScenery();

                    int i;
                    sprites = new SpriteSheet[9];
                    animations = new Animation[sprites.length];
                    sprites[0] = new SpriteSheet().load("/end.s");
                    animations[0] = new Animation().load("/end.ani", sprites[0]);

                    sprites[5] = new SpriteSheet().load("/chica.s");
                    animations[5] = new Animation().load("/chica.ani", sprites[5]);

                    // Init actors
                    actors = new Actor[sprites.length];
                    speeds = new int[sprites.length];
                    // All nine actors are created, but only slots 5, 0, 1 and 6 are placed now.
                    // Slots 0, 1 and 6 start at x 448 with different frames of the end animation.
                    // setStage(8) and setStage(9) place more into freed slots.
                    for (i = 0; i <= 8; i++) {
                        actors[i] = new Actor();
                        spriteManager.actors[i] = actors[i];

                        switch (i) {
                            case 5:
                                spriteManager.place(animations[i], i, 1, 68, 0, 0);
                                break;
                            case 0:
                                spriteManager.place(animations[0], i, 5, 448, 0, 1);
                                break;
                            case 1:
                                spriteManager.place(animations[0], i, 6, 448, 0, 1);
                                break;
                            case 6:
                                spriteManager.place(animations[0], i, 8, 448, 0, 1);
                                break;
                        }
                    }

                    break;
                }
                case 2: // summary
                {
                    image = Platform.loadImage("/interfase.png");

                    String[] levelLines = Utils.readLines("/niveles.txt", null, 0, null);
                    // The right-hand side is evaluated before levelLines[0] is replaced, so a level
                    // of 0 still reads the file's original first line. niveles.txt needs at least
                    // level + 1 lines.
                    levelLines[0] = App.game.texts[0] + " " + (App.game.level + 1) + "\n\n" + levelLines[App.game.level];
                    wrappedLines = Utils.readLines(null, font, 240, levelLines[0]);
                    // Text is centered between the bottom of the header image and the bottom of
                    // the screen.
                    offsetY = image.getHeight();
                    break;
                }
                case 3: // game over
                {
                    active = false;
                    image = Platform.loadImage("/gameover.png");
                    scrollX = 0;
                    // The game over returns early. counters is not reset and active stays false,
                    // so the picture shows without the strip wave.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Arms the strip wipe for modes 0 to 2. Every column starts at width 0, and only column 0
        // is growing.
        counters = new byte[10];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        active = true;
        firstRow = 0;
        lastRow = 0;
    }

    private void initScenery() {
        if (scenery != null) {
            scenery.loadStage();
            scenery.setViewWidth(240);
            scenery.scrollTo(0, true);
            // paintText centers text between this value and height. The same 128 is passed to
            // drawStrips.
            offsetY = 128;
        }
    }

    public final void unload() {
        super.unload();

        try {
            font = null;

            // SpriteGroup
            if (spriteManager != null) {
                spriteManager.clear();
                spriteManager.dispose();

                spriteManager = null;
            }

            // SpriteSheets
            if (animations != null) {
                // Slots with no animation, such as most end slots, are skipped. A sheet is
                // released together with the animation at the same index.
                for (int i = 0; i < animations.length; i++) {
                    if (animations[i] != null) {
                        animations[i].release();
                        animations[i] = null;
                        sprites[i].release();
                        sprites[i] = null;
                    }
                }
                animations = null;
                sprites = null;

            }

            if (scenery != null) {
                scenery.release();
            }
            scenery = null;

            image = null;

            text = null;
            if (lines != null) {
                for (int i = lines.length - 1; i >= 0; i--) {
                    lines[i] = null;
                }
            }
            lines = null;

            if (wrappedLines != null) {
                for (int i = wrappedLines.length - 1; i >= 0; i--) {
                    wrappedLines[i] = null;
                }
            }
            wrappedLines = null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * While active, the scene is painted once per growing column, each time clipped to that
     * column, so the view is revealed in ten 24-pixel columns from the left. After that, the mode
     * picks a single painter.
     */
    public final void paint(Graphics g) {
        try {
            if (active) {
                for (int i = firstRow; i <= lastRow; i++) {
                    // Column i ends at x 24 + 24i, and its clip grows leftward by 4 each frame. It
                    // is drawn at widths 0, 4, 8 and so on up to 24.
                    g.setClip(24 + i * 24 - counters[i], 0, counters[i], 320);
                    counters[i] += 4;
                    // When a column reaches 12, the next column starts. It is drawn in the same
                    // frame, because the loop bound is read again. lastRow stops at 9.
                    if (counters[i] == 12) {
                        lastRow++;
                        if (lastRow == 10) {
                            lastRow = 9;
                        }
                    }
                    // A column is done after its width-24 frame. Column i starts on frame 2i + 1
                    // and takes 7 frames, so column 9 finishes on frame 25 and the wipe ends.
                    if (counters[i] > 24) {
                        firstRow++;
                        if (firstRow > 9) {
                            active = false;
                            firstRow = 9;
                        }
                    }
                    switch (mode) {
                        case 2:
                            paintSummary(g);
                            break;
                        case 3:
                            paintGameOver(g);
                            break;
                        default:
                            paintGame(g);
                            break;
                    }

                }
                // Resets the clip to the full 240 by 320 area.
                g.setClip(0, 0, 240, 320);
                return;
            } else if (mode == 2) {
                paintSummary(g);
                return;
            } else if (mode == 3) {
                paintGameOver(g);
                return;
            } else if (mode == 4) {
                // credits
                g.setClip(0, 167, width, height - 167);
                // Only the area below y 167 is cleared and drawn. The translate makes yPos
                // relative to the top of that area, and it is undone before returning.
                g.setColor(0);
                g.fillRect(0, 167, width, height - 167);
                g.translate(0, 167);

                int yPos = creditsY;
                int index = 0;

                // creditsY starts at height - 167 and drops 2 per frame. Once it is negative, index
                // counts the lines already scrolled past and yPos is the partial offset. For
                // example, line height 12 and creditsY -30 give index 2 and yPos -6.
                if (creditsY < 0) {
                    yPos = creditsY % font.height;
                    index = -creditsY / font.height;
                }

                // When every line has scrolled past, the screen switches to the game over with its
                // bars reset.
                if (index >= wrappedLines.length) {
                    mode = 3;    // game over
                    scrollX = 0;
                    return;
                }

                // Draws lines until the next one would start below the area or the list runs out.
                while (yPos < height - 167 && index < wrappedLines.length) {
                    font.drawString(g, wrappedLines[index], width >> 1, yPos, 1);
                    yPos += font.height;
                    index++;
                }
                creditsY -= 2;

                g.translate(0, -167);
                return;
            }

            // Modes 0 and 1, once the wipe is over, draw the scene plus the on-screen buttons.
            paintGame(g);

            App.drawButtons(g);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Two black bars grow by 2 pixels per paint, one down from the top and one up from y 167. The
     * picture is drawn over them, centered in the top 167 pixels, with anchor 17 being HCENTER |
     * TOP. For example, a 100-pixel image sits at y (167 - 100) >> 1 = 33.
     */
    private void paintGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, scrollX);
        g.fillRect(0, 167 - scrollX, width, scrollX);

        g.drawImage(image, width >> 1, ((167 - image.getHeight()) >> 1), 17);
        scrollX += 2;
    }

    /**
     * Clears the screen, draws the header image centered at x 120 with its top at 0, blacks out
     * the area below it and centers the wrapped text there.
     */
    private void paintSummary(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Platform.instance.getWidth(), Platform.instance.getHeight());
        g.drawImage(image, 120, 0, 17);

        g.setColor(0);
        g.fillRect(0, image.getHeight(), Platform.instance.getWidth(), Platform.instance.getHeight() - image.getHeight());

        paintText(g);
    }

    private void paintText(Graphics g) {
        // Centers the block of lines in the band from offsetY to height. With height 320, offsetY
        // 128 and five lines of 12 pixels, yPos is (320 + 128 - 60) >> 1 = 194, leaving 66 pixels
        // above and 66 below.
        int yPos = (height + offsetY - wrappedLines.length * font.height) >> 1;
        for (int i = 0; i < wrappedLines.length; i++) {
            font.drawString(g, wrappedLines[i], Platform.instance.getWidth() >> 1, yPos, 1);
            yPos += font.height;
        }
    }

    private void paintGame(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, width, height);

            int clipWidth = g.getClipWidth();    // kept to set the clip back after render
            int clipHeight = g.getClipHeight();
            int clipX = g.getClipX();
            int clipY = g.getClipY();

            scenery.render(g, 0);
            // Restores the clip saved above, so the strips, sprites and text draw in the clip that
            // was in place before render.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            scenery.drawStrips(g, bgOffsetX, 128);

            // Sprites shift by the full scrollX while the scenery scrolled to two thirds of it, so
            // actors move past the background faster. The text is drawn after the translate is
            // undone, so it is in screen coordinates.
            g.translate(-scrollX, 0);
            spriteManager.draw(g);
            g.translate(scrollX, 0);
            paintText(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are ignored during the wipe. Keys 12, 13 and 4 of the platform table move the intro to
     * a new game, the summary into play and the game over to the menu. Key 14 leaves the intro or
     * end for the menu. Keys not listed for a mode do nothing, and the credits take no keys.
     */
    public final void keyPressed(int keyCode) {
        if (active) {
            return;
        }
        if (keyCode == Platform.instance.keyCodes[12] || keyCode == Platform.instance.keyCodes[13] || keyCode == Platform.instance.keyCodes[4]) {
            switch (mode) {
                case 0:
                    App.game.setState(GameScreen.STATE_INIT);
                    break;
                case 2:
                    App.game.setState(GameScreen.STATE_RUNNING);
                    break;
                case 3:
                    // The game over accepts a key only after scrollX passes half the height. It
                    // grows by 2 per paint, so with height 320 that takes 80 frames.
                    if (scrollX > height >> 1) {
                        Platform.instance.setScreen(App.menu);
                        // A record is saved only when the score qualifies, and only after
                        // setScreen has been called for the menu.
                        if (Utils.isRecord(App.game.score)) {
                            App.menu.saveRecord();
                        }
                    }
                    break;
            }
        } else if (keyCode == Platform.instance.keyCodes[14]) {
            switch (mode) {
                case 0:
                case 1:
                    Platform.instance.setScreen(App.menu);
                    break;
            }
        }
    }

    /**
     * Does nothing during the wipe, the credits (stage 10) or the summary. Otherwise it counts
     * down the current line, checks the exit condition of the stage, moves actors and scrolls the
     * camera.
     */
    public final void update() {
        if (active || stage == 10 || mode == 2) {
            return;
        }
        // A line stays up for delay frames. When the count runs out, nextLine shows the next line
        // and sets a new delay.
        if (--delay <= 0) {
            nextLine();
        }

        switch (stage) {
            case 0:
                // Stage exits are mostly tied to step. setStage(0) has already shown one line,
                // leaving step at 5, so stage 1 starts as soon as the second line is shown.
                if (step == 6) {
                    setStage(1);
                }
                break;
            case 1:
                if (step == 9) {
                    setStage(2);
                }
                break;
            case 2:
                if (actors[0].x > actors[2].x - 40) {
                    setStage(3);
                }
                // Resetting delay every frame holds the current line until actors 0 and 2 come
                // within 40 pixels, because the decrement above then goes from 5 to 4 and never
                // reaches 0.
                delay = 5;
                break;
            case 3:
                if (step == 14) {
                    setStage(4);
                }
                break;
            case 4:
                if (step == 16) {
                    setStage(5);
                }
                break;
            case 6:
                // In the end, actor 5 walks in until x passes 408, and then stage 7 waits for its
                // state to become 1.
                if (actors[5].x > 408) {
                    setStage(7);
                }
                break;
            case 7:
                if (actors[5].state == 1) {
                    setStage(8);
                }
                break;
            case 8:
                if (step == 13) {
                    setStage(9);
                }
                break;
        }

        switch (mode) {
            case 0:
                spriteManager.update();
                for (int i = 0; i < sprites.length; i++) {
                    actors[i].x += speeds[i];
                }
                // With the speeds that setStage assigns, speeds[2] is positive with stage below 4
                // only in stage 1. So the camera follows actor 2 only then and stays where it is
                // afterwards.
                if (speeds[2] > 0 && stage < 4) {
                    if (actors[2].x > Platform.instance.getWidth() >> 1) {
                        // Keeps actor 2 at screen center. With width 240 and x 200, scrollX is 80
                        // and scroll is 160 / 3 = 53.
                        scrollX = actors[2].x - (Platform.instance.getWidth() >> 1);
                        scroll = (scrollX << 1) / 3;
                        scenery.scrollTo(scroll, false);
                    } else {
                        scroll = scrollX = 0;
                    }
                }
                break;

            case 1:
                spriteManager.update();
                actors[5].x += speeds[5];
                // The camera follows actor 5 once it passes screen center, and it is not reset
                // while the actor is left of center.
                if (actors[5].x > Platform.instance.getWidth() >> 1) {
                    scrollX = (short) (actors[5].x - (Platform.instance.getWidth() >> 1));
                    scroll = (scrollX << 1) / 3;
                    scenery.scrollTo(scroll, false);
                }
                break;
        }

        // Wraps the strip offset into -31 to 0. For example, scroll 53 gives -(53 % 32) = -21.
        bgOffsetX = (byte) -(scroll % 32);
    }

    /**
     * Applies the entry actions of a stage and then records it. Cases 0 to 5 belong to the intro,
     * 6 to 9 to the end, and 10 starts the credits.
     */
    private void setStage(int stage) {
        switch (stage) {
            case 0:
                // Actors 2, 3 and 4 start at -32, with actor 5 30 pixels further left at -62, all
                // off the left edge.
                actors[2].x = actors[3].x = actors[4].x = -32;
                actors[2].y = actors[3].y = actors[4].y = -10;

                actors[5].x = actors[2].x - 30;

                nextLine();
                break;
            case 1:
                // The group of actors 2, 3 and 4 is placed 30 pixels right of actor 5, and every
                // actor walks right at 2.
                actors[2].x = actors[3].x = actors[4].x = actors[5].x + 30;

                for (int i = 0; i < sprites.length; i++) {
                    speeds[i] = 2;
                }

                // Actors 0 and 6 come from the left and 1 and 7 from the right, each more than a
                // screen width away. With width 240 and actors[2].x at -32, actors 0, 6, 1 and 7
                // start at -336, -356, 272 and 292.
                actors[0].x = actors[2].x - (32 + width + 32);
                actors[6].x = actors[2].x - (20 + width + 32 + 32);
                actors[1].x = actors[2].x + width + 32 + 32;
                actors[7].x = actors[2].x + 20 + width + 32 + 32;

                actors[0].y = actors[1].y = actors[2].y;
                actors[6].y = actors[7].y = actors[5].y;

                break;
            case 2:
                try {
                    spriteManager.setFrame(5, animations[5], 2, 0, 2);
                    spriteManager.setFrame(2, animations[2], 7, 0, 2);
                    spriteManager.setFrame(3, animations[3], 2, 0, 2);
                    spriteManager.setFrame(4, animations[4], 4, 0, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The group stops while actors 0 and 6 close in from the left at 4 and actors 1
                // and 7 from the right at -4.
                speeds[5] = speeds[2] = speeds[4] = speeds[3] = 0;
                speeds[6] = speeds[0] = 4;
                speeds[1] = speeds[7] = -4;

                break;

            case 3:
                // Only actors 0, 1, 6 and 7 stop and change frame. animations[6] is the same
                // object as animations[0].
                for (int i = 0; i < sprites.length; i++) {
                    if (i != 2 && i != 3 && i != 4 && i != 5) {
                        speeds[i] = 0;
                        if (i == 6) {
                            spriteManager.setFrame(i, animations[6], 6, 32 + offsets[i], 2);
                        } else {
                            spriteManager.setFrame(i, animations[6], 7, offsets[i], 2);
                        }
                    }
                }
                break;
            case 4:
                for (int i = 0; i < sprites.length; i++) {
                    // Every actor except 5 and 6 walks right again with offset 0, so actor 5 stays
                    // behind and actor 6 stays stopped until stage 5.
                    if (i != 6 && i != 5) {
                        speeds[i] = 2;
                        offsets[i] = 0;

                        switch (i) {
                            case 2:
                                spriteManager.setFrame(i, animations[i], 1, offsets[i], 2);
                                break;
                            case 3:
                                spriteManager.setFrame(i, animations[i], 1, offsets[i], 2);
                                break;
                            case 4:
                                spriteManager.setFrame(i, animations[i], 3, offsets[i], 2);
                                break;
                            default:
                                spriteManager.setFrame(i, animations[i], 1, offsets[i], 2);
                                break;
                        }
                    }
                }
                break;
            case 5:

                // Doubles the time the current line stays up, and actor 6 walks left with offset
                // 1.
                delay <<= 1;
                speeds[6] = -2;
                offsets[6] = 1;
                spriteManager.setFrame(6, animations[6], 1, offsets[6], 2);
                break;
            case 6:
                // The end starts with actor 5 off the left edge, walking right at 3, and shows the
                // first line.
                actors[5].x = -32;
                speeds[5] = 3;
                nextLine();
                break;
            case 7:
                speeds[5] = 0;
                actors[5].frame = 0;
                spriteManager.setFrame(5, animations[5], 13, offsets[5] + 16, 2);
                break;
            case 8:
                // Slots 5 and 6 are freed, and slots 3 and 4 take frames of the end animation at
                // the x that actors[5] still holds.
                spriteManager.remove(6);
                spriteManager.remove(5);

                spriteManager.place(animations[0], 3, 1, actors[5].x, 0, 0);
                spriteManager.place(animations[0], 4, 2, actors[5].x, 0, 0);
                break;
            case 9:
                spriteManager.remove(4);
                spriteManager.remove(1);

                spriteManager.place(animations[0], 4, 3, actors[5].x, 0, 0);
                spriteManager.place(animations[0], 6, 4, actors[5].x, 0, 0);
                spriteManager.place(animations[0], 1, 7, 448, 0, 1);
                break;
            case 10:
                // The credits start at the bottom of the area below y 167, scroll up 2 per frame
                // and then hand over to the game over. gameover.png is loaded now for that
                // hand-over.
                wrappedLines = Utils.readLines("/credits.txt", font, 240, null);
                image = Platform.loadImage("/gameover.png");
                creditsY = (short) (height - 167);
                mode = 4; // credits
                scrollX = 0;
                break;

        }

        // Written after the case actions, so a nextLine call made inside them still sees the
        // previous stage.
        this.stage = (byte) stage;
    }

    private void nextLine() {
        try {
            // Once step reaches the number of lines, there is no more dialogue.
            if (step >= lines.length) {
                // When the intro runs out of lines it starts a new game. The end sequence moves
                // on to the credits instead.
                if (mode == 0) {
                    App.game.setState(GameScreen.STATE_INIT);
                    return;
                } else {
                    setStage(10);
                    return;
                }
            }
            // The speaker for step s is script[mode][s - 4]. For example, at intro step 6,
            // script[0][2] is 2, so lines[2] heads lines[6].
            text = lines[script[mode][step - 4]] + "\n\n" + lines[step];
            // The text stays up for about 1.25 frames per character. A 40-character text gives 200
            // >> 2 = 50 frames.
            delay = (short) (text.length() * 5 >> 2);
            wrappedLines = Utils.readLines(null, font, 240, text);
            // step advances only after the text is built, so an exception above leaves it on the
            // same line.
            step++;
        } catch (Exception e) {
        }
    }

    /**
     * Pausing stops the platform loop, and resuming starts it again.
     */
    public final void setPaused(boolean paused) {
        // The held keys are cleared whenever the canvas is hidden or shown.
        Platform.instance.keyState = 0;
        Platform.instance.setRunning(!paused);
    }
}
