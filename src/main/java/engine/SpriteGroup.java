package engine;

import javax.microedition.lcdui.Graphics;

/**
 * Slots that each play an animation's action for an actor: a frame every drawMode ticks, the
 * frame's boxes copied into the actor, its nextAction() called when the action ends. A slot
 * placed with no actor is an effect: it gets its own actor, stays put and is emptied at its end.
 * The variant is a direction (odd is mirrored) plus a set (16, 32, 64) that draws the same frames.
 */
public class SpriteGroup {

    public Actor[] actors;
    /** The ground line's screen y. */
    public int baseY;
    private Animation[] anims;
    private int[] actions, variants;
    private boolean[] effects;

    public SpriteGroup(int slots) {
        actors = new Actor[slots];
        anims = new Animation[slots];
        actions = new int[slots];
        variants = new int[slots];
        effects = new boolean[slots];
    }

    /** Starts the action at frame 0 with the slot's actor (or a new effect) at x, y. */
    public void place(Animation anim, int slot, int action, int x, int y, int variant) {
        Actor a = actors[slot];
        if (a == null) {
            a = actors[slot] = new Actor();
            effects[slot] = true;
        }
        a.x = x;
        a.y = y;
        a.frame = a.frameTime = 0;
        a.state = 0;
        a.drawMode = 2;
        anims[slot] = anim;
        actions[slot] = action;
        variants[slot] = variant;
        copyBoxes(slot);
    }

    /** Sets the slot's play; a new animation or action restarts at frame 0, a new variant alone does not. */
    public void setFrame(int slot, Animation anim, int action, int variant, int mode) {
        Actor a = actors[slot];
        if (a == null) {
            return;
        }
        if (anim != anims[slot] || action != actions[slot]) {
            a.frame = a.frameTime = 0;
            a.state = 0;
        }
        a.drawMode = mode;
        anims[slot] = anim;
        actions[slot] = action;
        variants[slot] = variant;
        copyBoxes(slot);
    }

    public void remove(int slot) {
        anims[slot] = null;
        if (effects[slot]) {
            actors[slot] = null;
            effects[slot] = false;
        }
    }

    /** Advances every slot one tick. */
    public void update() {
        for (int i = 0; anims != null && i < anims.length; i++) {
            Animation an = anims[i];
            Actor a = actors[i];
            if (an == null || a == null) {
                continue;
            }
            if (++a.frameTime % Math.max(1, a.drawMode) == 0) {
                a.frame++;
            }
            if (a.frame >= an.frames(actions[i])) {
                a.frame = 0;
                a.state = 1;
                if (effects[i]) {
                    remove(i);
                } else {
                    a.nextAction();
                }
            }
            copyBoxes(i);
        }
    }

    /** Copies the current frame's boxes into the slot's actor, in world coordinates. */
    private void copyBoxes(int i) {
        Animation an;
        Actor a;
        if (anims == null || (an = anims[i]) == null || (a = actors[i]) == null) {
            return;
        }
        byte[] d = a.frame < an.frames(actions[i]) ? an.actions[actions[i]] : null;
        int k = a.frame * 11, mirror = variants[i] & 1;
        for (int b = 0; b < 2; b++, k += 4) {
            short[] box = b == 0 ? a.hitBox : a.hurtBox;
            if (box == null) {
                continue;
            }
            int w = d == null ? 0 : d[k + 5];
            if (w == 0) {
                box[2] = box[3] = 0;
                continue;
            }
            box[0] = (short) (mirror == 0 ? a.x + d[k + 3] : a.x - d[k + 3] - w);
            box[1] = (short) (a.y + d[k + 4]);
            box[2] = (short) w;
            box[3] = d[k + 6];
        }
    }

    public void draw(Graphics g) {
        for (int i = 0; i < anims.length; i++) {
            Animation an = anims[i];
            Actor a = actors[i];
            if (an == null || a == null || an.sheet == null || a.frame >= an.frames(actions[i])) {
                continue;
            }
            byte[] d = an.actions[actions[i]];
            int k = a.frame * 11, mirror = variants[i] & 1;
            an.sheet.drawFrame(g, d[k] & 0xff, mirror == 0 ? a.x + d[k + 1] : a.x - d[k + 1],
                    baseY + a.y + d[k + 2], mirror);
        }
    }

    /** Empties every slot; effect actors are dropped. */
    public void clear() {
        for (int i = 0; i < anims.length; i++) {
            remove(i);
        }
    }

    public void dispose() {
        clear();
        actors = null;
        anims = null;
        actions = variants = null;
        effects = null;
    }
}
