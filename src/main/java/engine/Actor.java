package engine;

/**
 * Something a SpriteGroup draws: a position, a facing, its animation and sheet, the boxes the
 * group copies from the current frame, and the group's play state for it.
 */
public class Actor {

    /** World x; y is the height above the ground line (negative is up). */
    public int x, y;
    /** 0 right, 1 left. */
    public byte direction;
    public Animation anim;
    public SpriteSheet sheet;
    /** Where it strikes and where it can be struck: {x, y, w, h} like x and y, or null for none. */
    public short[] hitBox, hurtBox;
    /** The middle of the last overlap found by overlaps(). */
    public int anchorX, anchorY;
    /** Play state kept by the group: frame, ticks in the action, ticks per frame, 1 once the action ended. */
    public int frame, frameTime, drawMode;
    public byte state;

    protected void init(int x, int dir) {
        this.x = x;
        direction = (byte) dir;
    }

    /** True when this hitBox meets the other's hurtBox; then the anchor is the overlap's middle. */
    public boolean overlaps(Actor other) {
        short[] a = hitBox, b = other.hurtBox;
        if (a == null || b == null || a[2] <= 0 || a[3] <= 0 || b[2] <= 0 || b[3] <= 0) {
            return false;
        }
        int left = Math.max(a[0], b[0]), right = Math.min(a[0] + a[2], b[0] + b[2]);
        int top = Math.max(a[1], b[1]), bottom = Math.min(a[1] + a[3], b[1] + b[3]);
        if (left >= right || top >= bottom) {
            return false;
        }
        anchorX = (left + right) >> 1;
        anchorY = (top + bottom) >> 1;
        return true;
    }

    /** Drops the animation and sheet without releasing them (they may be shared). */
    public void release() {
        anim = null;
        sheet = null;
    }

    /** Called by the group when the action has played its last frame. */
    public void nextAction() {
    }
}
