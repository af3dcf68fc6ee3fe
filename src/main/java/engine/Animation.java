package engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Actions of frames over a sprite sheet, read from a .ani resource (big-endian): a byte action
 * count; per action a byte frame count, then per frame 11 signed bytes: sheet frame (read
 * unsigned), ox, oy (drawing offset), hit x, y, w, h, hurt x, y, w, h. Box x is relative to the
 * actor's x for an unmirrored frame, y to the actor's y (negative is up); w 0 means no box.
 */
public class Animation {

    /** Per action, 11 bytes a frame. */
    byte[][] actions;
    SpriteSheet sheet;

    public Animation load(String path, SpriteSheet sheet) throws IOException {
        DataInputStream in = SpriteSheet.open(path);
        try {
            actions = new byte[in.readByte() & 0xff][];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = new byte[(in.readByte() & 0xff) * 11];
                in.readFully(actions[i]);
            }
        } finally {
            in.close();
        }
        this.sheet = sheet;
        return this;
    }

    /** The action's frame count, 0 for an unknown action or once released. */
    int frames(int action) {
        return actions != null && action >= 0 && action < actions.length ? actions[action].length / 11 : 0;
    }

    public void release() {
        actions = null;
        sheet = null;
    }
}
