/*
 * Runs one enemy fighter that closes on the player, backs off, pauses and attacks. Which sprites
 * and which weapon it uses depend on kind. setup must run before load, because load picks assets
 * by kind, puts the fighter in back-layer slot 3 and its weapon in front-layer slot 3, and caches
 * the player. update then runs each frame: it moves the fighter, tracks damage and hit counts,
 * runs timers and collisions, and calls chooseAction, startPause, startBackOff or startRun to
 * change state. Every state change ends in setAction, which applies any pending turn and redraws
 * the body, weapon and spear frames.
 */
package app;

import engine.Actor;
import engine.Animation;
import engine.SpriteGroup;
import engine.SpriteSheet;

public final class Fighter2 extends Actor {

    // sprites y animaciones del guerrero
    private SpriteSheet sprite, weaponSprite;
    private Animation anim, weaponAnim;

    /**
     * The pause state that nextAction stores after the state 4 and 5 attacks.
     */
    private static final byte STATE_LOW_PAUSE = 3;

    /**
     * Created only for kind 2. Slot 0 holds the spear, slot 1 takes an extra spear frame from
     * setAction, and slots 2 to 11 hold the ten blades.
     */
    SpriteGroup group;
    private Actor weapon; // sprite animado
    private Actor[] blades;

    /**
     * state is the action id, 1 to 10, and it doubles as the animation action. cooldown counts
     * knockback frames, timer counts pause frames, offset is the frame variant (0, 32 or 64),
     * speed is in pixels per frame, and hits is a signed counter.
     */
    private byte state, cooldown, timer, offset, speed, hits;
    /**
     * Distance at which a back-off stops; startBackOff sets it.
     */
    private int reach;
    /**
     * Chooses which distance test state 1 uses, and what a pause does when it ends.
     */
    private boolean approaching;
    /**
     * damage starts at 24064 and drops by 512 per frame while rising. Each hit taken adds 2406,
     * and reaching 24064 again sends the fighter into state 8.
     */
    short damage;
    /**
     * Cleared once damage reaches its floor. From then on damage only changes by growing on hits.
     */
    boolean rising;
    /**
     * Set when the player is behind the fighter. setAction applies it, so a turn waits for the
     * next state change.
     */
    private boolean flipPending;
    /**
     * A clock sample that is shifted right four bits on each pause and resampled every 11 pauses.
     * It starts at 0, so the first ten pauses last 8 frames each.
     */
    private long timestamp;
    private byte counter;

    /**
     * Selects the assets in load and the behaviour in update and chooseAction: 2 is the spear, 3
     * the boomerang, 4 the unarmed variant with its own moves.
     */
    private byte kind;
    boolean spear;
    private boolean hasWeapon;

    private byte[] delays, steps; // contadores y velocidades de las cuchillas lanzadas
    /**
     * The square of each blade's delay, used to compute how far its height changes per frame.
     */
    private short[] heights;
    private short[] lastHeights;

    private byte throwStep; // paso actual del lanzamiento del bumerang
    /**
     * throwStep squared, halved. Subtracting it from spread gives the boomerang's distance from
     * the fighter.
     */
    private short drag;
    private short spread; // desplazamiento inicial del lanzamiento
    /**
     * Pixels per frame the boomerang's y changes during a throw: -1, 0 or 1.
     */
    private byte slope;

    /**
     * A second actor drawn in front-layer slot 3. Its box is used for weapon strikes, and its
     * position carries the boomerang.
     */
    private Actor hitbox = new Actor();
    private Fighter player; // referencia al jugador

    /**
     * Allocates four-element boxes for the fighter and for hitbox. Blades get their boxes in load.
     */
    public Fighter2() {
        hitBox = new short[4];
        hurtBox = new short[4];
        hitbox.hitBox = new short[4];
        hitbox.hurtBox = new short[4];
    }

    /**
     * Resets the fighter for a new fight. load reads kind and x, so load must come after.
     */
    protected final void setup(int x, int dir, byte type) {
        this.x = x;
        hitbox.x = x;
        this.y = y;
        hitbox.y = y;
        hits = 0;
        direction = (byte) dir;
        hitbox.direction = (byte) dir;
        approaching = true;
        rising = true;
        damage = 24064;
        kind = type;
        // kind stays 4 only when the boss kind is 4, and load and the kind 4 checks in update
        // depend on that.
        if (kind == 4) kind = App.game.bossKind;
        // A zero spread makes setAction draw the weapon with the state's own frame instead of the
        // throw frame 10.
        spread = 0;
    }

    // carga animaciones y sprites
    protected final void load() {
        // Any exception while loading is swallowed. Fields after the failing call keep their
        // previous values.
        try {
            hasWeapon = false;
            switch (kind) {
                case 0:
                    sprite = new SpriteSheet().loadWithPalette("/m0.s", "/m2.pal", -1, -1);
                    anim = new Animation().load("/m0.ani", sprite);
                    break;
                case 1:
                    sprite = new SpriteSheet().loadWithPalette("/karate.s", "/cacha1.pal", -1, -1);
                    weaponSprite = new SpriteSheet().load("/katana.s");
                    anim = new Animation().load("/karate.ani", sprite);
                    weaponAnim = new Animation().load("/katana.ani", weaponSprite);
                    hasWeapon = true;
                    break;
                case 2:
                    sprite = new SpriteSheet().loadWithPalette("/m0.s", "/m3.pal", -1, -1);
                    weaponSprite = new SpriteSheet().load("/lanza.s");
                    anim = new Animation().load("/m0.ani", sprite);
                    weaponAnim = new Animation().load("/lanza.ani", weaponSprite);
                    hasWeapon = true;
                    spear = true;

                    // Twelve slots cover the spear at 0, the extra frame at 1 and ten blades at 2
                    // to 11.
                    group = new SpriteGroup(12);
                    weapon = new Actor();
                    weapon.x = x;
                    weapon.y = 0;
                    group.actors[0] = weapon;

                    blades = new Actor[10];
                    for (int i = 0; i < blades.length; i++) {
                        blades[i] = new Actor();
                        blades[i].hitBox = new short[4];
                        blades[i].hurtBox = new short[4];
                        group.actors[i + 2] = blades[i];
                    }

                    steps = new byte[10];
                    delays = new byte[10];
                    heights = new short[10];
                    lastHeights = new short[10];

                    // Aligns the group's baseline with the back layer, so spear and blades sit on
                    // the same ground as the body.
                    group.baseY = App.game.backLayer.baseY;
                    group.place(weaponAnim, 0, 14, weapon.x, 0, direction);
                    break;
                case 3:
                    sprite = new SpriteSheet().loadWithPalette("/m0.s", "/m4.pal", -1, -1);
                    weaponSprite = new SpriteSheet().load("/boomerang.s");
                    anim = new Animation().load("/m0.ani", sprite);
                    weaponAnim = new Animation().load("/boomerang.ani", weaponSprite);
                    hasWeapon = true;
                    break;
                case 4:
                    sprite = new SpriteSheet().load("/karate.s");
                    anim = new Animation().load("/karate.ani", sprite);
                    break;
            }
        } catch (Exception e) {
        }
        // Starts in running state 1 with the base variant. Speed stays at 0 until startRun.
        offset = 0;
        state = 1;
        App.game.backLayer.actors[3] = this;
        App.game.backLayer.place(anim, 3, state + offset, x, 0, direction);
        // Only armed kinds take front-layer slot 3, which hitbox and the weapon animation share.
        if (hasWeapon) {
            App.game.frontLayer.actors[3] = hitbox;
            App.game.frontLayer.place(weaponAnim, 3, state + offset, x, 0, direction);
        }
        // Cached for the distance, overlap and facing checks in update.
        player = App.game.player;
    }

    // libera sprites/animaciones
    public final void release() {
        if (sprite != null) {
            sprite.release();
        }
        sprite = null;
        if (weaponSprite != null) {
            weaponSprite.release();
        }
        weaponSprite = null;
        if (anim != null) {
            anim.release();
        }
        anim = null;
        if (weaponAnim != null) {
            weaponAnim.release();
        }
        weaponAnim = null;

        // Clears the group's slots before disposing of it.
        if (group != null) {
            group.clear();
            group.dispose();
            group = null;
        }
        if (weapon != null) {
            weapon.release();
        }
        weapon = null;
        if (blades != null) {
            for (int i = 0; i < blades.length; i++) {
                if (blades[i] != null) {
                    blades[i].release();
                }
                blades[i] = null;
            }
            blades = null;
        }
        delays = null;
        steps = null;
        heights = null;
        lastHeights = null;

        if (hitbox != null) {
            hitbox.release();
        }
        hitbox = null;
        player = null;
    }

    // inicia la carrera
    protected final void startRun() {
        // Facing 0 runs right at 5 pixels per frame. With approaching set, state 1 stops once the
        // fighter is within 40 pixels of the player.
        if (direction == 0) {
            speed = 5;
        } else {
            speed = -5;
        }
        approaching = true;
        // setAction also applies a pending turn. That can flip speed to match the new facing
        // before the run begins.
        setAction(1, 0);
    }

    // retrocede hasta una distancia pseudoaleatoria
    private void startBackOff() {
        // This moves against its direction. With approaching false, state 1 stops once the
        // fighter is farther than reach from the player, which is 80 to 95 pixels taken from the
        // low four clock bits.
        if (direction != 0) {
            speed = 5;
        } else {
            speed = -5;
        }
        // The state is set without a redraw. Both callers, chooseAction and nextAction, follow
        // with setAction.
        state = 1;
        approaching = false;
        reach = 80 + (int) (System.currentTimeMillis() & 15);
    }

    // se detiene durante un tiempo pseudoaleatorio
    private void startPause() {
        // Each pause takes the next four bits of the sample, so timer is 8 to 23 frames. For
        // example, low bits 0101 give 13.
        timestamp >>= 4;
        timer = (byte) ((timestamp & 15) + 8);
        counter++;
        if (counter == 11) {
            timestamp = System.currentTimeMillis();
            counter = 0;
        }

        // A negative hits count, set by a downward boomerang throw, pauses in state 3. From there
        // chooseAction picks the 4 or 5 variant.
        if (hits >= 0) {
            state = 7;
        } else {
            state = 3;
        }
        speed = 0;
        setAction(state, offset);
    }

    // aplica un nuevo estado de movimiento
    private void setAction(int state, int type) {
        // A turn requested by update takes effect only here. Turning while moving sets speed to 5
        // in the new direction: +5 for direction 0, -5 for direction 1.
        if (flipPending) {
            if (direction == 0) {
                direction = 1;
                if (speed != 0) {
                    speed = -5;
                }
            } else {
                direction = 0;
                if (speed != 0) {
                    speed = 5;
                }
            }
            flipPending = false;
        }

        // The body frame is always redrawn, even when the state and offset have not changed.
        this.state = (byte) state;
        offset = (byte) type;
        // The frame is direction plus offset, and an offset of 0, 32 or 64 picks the variant set.
        App.game.backLayer.setFrame(3, anim, this.state, direction + offset, 2);
        // State 8 removes the weapon from the front layer. A nonzero spread means a boomerang is
        // in flight, so the throw frame 10 stays.
        if (hasWeapon) {
            if (this.state == 8) {
                App.game.frontLayer.remove(3);
            } else if (spread != 0) {
                App.game.frontLayer.setFrame(3, weaponAnim, 10, direction + offset, 2);
            } else {
                App.game.frontLayer.setFrame(3, weaponAnim, this.state, direction + offset, 2);
            }
        }

        // Slot 1 is cleared on every call and placed again only for states 2 and 6 (frame 20) and
        // states 4 and 5 (frame 18). Slot 0 gets a per-state spear action, 14 by default.
        if (spear) {
            int slot = 0;
            int spearAction = 14;
            group.remove(1);
            switch (this.state) {
                case 2:
                case 6:
                    spearAction = 19;
                    group.place(weaponAnim, 1, 20, x, 0, direction);
                    break;
                case 3:
                    spearAction = 15;
                    break;
                case 4:
                case 5:
                    spearAction = 16;
                    group.place(weaponAnim, 1, 18, x, 0, direction);
                    break;
                case 7:
                    spearAction = 17;
                    break;
                // Once blades and weapon are nulled here, update returns before using them,
                // because state 8 stops it at its first line.
                case 8:
                    // se retira: vacía el grupo
                    group.clear();
                    for (int i = 0; i < blades.length; i++) {
                        blades[i] = null;
                    }
                    weapon = null;
                    return;
            }
            group.setFrame(slot, weaponAnim, spearAction, direction, 2);
        }
    }

    // pasa al siguiente estado
    public final void nextAction() {
        // States 4, 5 and 10 pause through startPause and then have their state overwritten with
        // 3 or 7. The final setAction reapplies the state with offset 0. State 8 hands control to
        // the game and skips setAction.
        switch (state) {
            case 2:
            case 6:
            case 9:
                startBackOff();
                break;
            case 4:
            case 5:
                startPause();
                state = STATE_LOW_PAUSE;
                break;
            case 8:
                // The game switches screens here. The fighter is not redrawn.
                App.game.setState(GameScreen.STATE_SCROLLING);
                return;
            case 10:
                startPause();
                state = 7;
                break;
        }
        setAction(state, 0);
    }

    // inicia el lanzamiento del bumerang
    private void startThrow(int face, int startY, int endY) {
        speed = 0;
        hitbox.direction = (byte) face;
        hitbox.y = startY;

        // The throw runs throwStep from -20 to 20. spread starts at 200 (400 halved), which equals
        // drag at both ends.
        throwStep = -20;

        spread = (short) (throwStep * throwStep >> 1);

        // The boomerang moves one pixel per frame toward endY, and slope is 0 when the heights
        // match.
        if (endY < startY) {
            slope = -1;
        } else if (startY < endY) {
            slope = 1;
        } else if (startY == endY) {
            slope = 0;
        }

        // Draws the throw frame at once, facing the throw's direction rather than a pending turn.
        App.game.frontLayer.setFrame(3, weaponAnim, 10, face, 2);
    }

    // lanza una cuchilla de la rafaga
    private void launchBlade(int i) {
        // Each blade starts 53 pixels ahead of the fighter. After a state 3 pause (states 4 and 5)
        // it starts lower, at -40 instead of -53.
        if (direction == 0) {
            blades[i].x = x + 53;
        } else {
            blades[i].x = x - 53;
        }
        if (state == 5 || state == 4) {
            blades[i].y = -40;
        } else {
            blades[i].y = -53;
        }
        group.place(weaponAnim, i + 2, 21, blades[i].x, blades[i].y, direction);

        // A nonzero delay marks the blade as active. update advances and retires it.
        delays[i] = 1;
        // pseudo-velocidad random
        steps[i] = (byte) ((System.currentTimeMillis() & 3) + 1);
        // The step is 1 to 4 pixels per frame, pointing left when direction 1.
        if (direction != 0) {
            steps[i] = (byte) -steps[i];
        }
        // Resets the arc so the first frames change the blade's height by 0.
        heights[i] = 1;
        lastHeights[i] = 0;
    }

    // loop principal
    protected final void update() {
        // State 8 freezes the fighter: no movement, no damage change and no collisions.
        if (state == 8) {
            return;
        }

        if (rising) {
            damage -= 512;
            // On level 4, kinds 0 to 3 stop at 12032. From 24064 that takes 24 frames: 23 steps
            // reach 12288, and the 24th gives 11776, which is clamped. Elsewhere damage reaches
            // exactly 0 after 47 frames.
            if (App.game.level == 4 && damage <= 12032 && kind < 4) {
                damage = 12032;
                rising = false;
            }
            if (damage <= 0) {
                damage = 0;
                rising = false;
            }
        }

        x += speed;

        // At either end of the level the fighter is clamped and picks a new action, which reverses
        // its speed.
        if (x < 0) {
            x = 0;
            chooseAction();
        }
        if (x > App.game.goalX) {
            x = App.game.goalX;
            chooseAction();
        }
        hitbox.x = x;

        if ((direction == 0 && player.x < x)
                || (direction == 1 && player.x > x)) {
            flipPending = true;
        }

        // animación del arma si es lanza
        if (spear) {
            weapon.x = x;
            for (int i = 0; i < blades.length; i++) {
                if (delays[i] > 0) {
                    // Each blade strikes at its own anchor.
                    if (blades[i].overlaps(player)) {
                        if (player.action != 19) {
                            player.hit(blades[i].anchorX, blades[i].anchorY, direction);
                        }
                    }
                    // pseudo-movimiento
                    blades[i].x += steps[i];
                    // y drops by (2d - 1) >> 2 pixels at delay d. That is 0, 0, 1, 1, 2 for d = 1
                    // to 5, so the change grows each frame. After 20 frames the delay passes 20
                    // and the blade goes inactive.
                    heights[i] = (short) (delays[i] * delays[i]);
                    blades[i].y -= (short) (heights[i] - lastHeights[i] >> 2);
                    lastHeights[i] = heights[i];
                    delays[i]++;
                    if (delays[i] > 20) {
                        delays[i] = 0;
                    }
                    // Blade i reaches delay 3 two updates after launch and then launches blade i +
                    // 1. The ten blades therefore leave two frames apart.
                    if (i < blades.length - 1) {
                        if (delays[i] == 3) {
                            launchBlade(i + 1);
                        }
                    }
                }
            }

            group.update();
        }

        // retrocede tras recibir un golpe
        if (cooldown > 0) {
            if (direction == 0) {
                x -= 2;
            } else {
                x += 2;
            }
            hitbox.x = x;
            cooldown--;
        } else {
            if (player.overlaps(this)) {
                // Kind 4 ignores the contact when clock bit 2 is clear. It stops and goes to state
                // 10 with variant 64, and nextAction later turns that into a state 7 pause.
                if (kind == 4) {
                    if ((System.currentTimeMillis() & 4) == 0) {
                        speed = 0;
                        setAction(10, 64);
                        return;
                    }
                }
                App.playSfx(1);
                App.game.frontLayer.place(player.anim, 0, 15, player.anchorX, player.anchorY, 0);
                cooldown = 8;
                // From damage 0 it takes 11 hits to reach 24064, since 10 give 24060. From the
                // level 4 floor of 12032 it takes 6, since 5 give 24062.
                damage += 2406;
                if (damage >= 24064) {
                    speed = 0;
                    setAction(8, 64);
                }
                // Contact during the player's actions 5, 6 and 14 lowers hits. Any other action
                // raises it. A negative value makes the next pause state 3.
                if (player.action != 6 && player.action != 5
                        && player.action != 14) {
                    hits = (byte) (hits + 1);
                } else {
                    hits = (byte) (hits - 1);
                }
            }
        }

        int distance = 0;

        switch (state) {
            case 1:
                distance = Math.abs(x - player.x);
                if (approaching && distance < 40) {
                    startPause();
                    return;
                }
                if (!approaching && distance > reach) {
                    startPause();
                    return;
                }
                break;
            case 2:
            case 4:
            case 9: // corto
                // The player is not struck during its action 19. A strike returns early, skipping
                // the state checks below.
                if (overlaps(player)) {
                    if (player.action != 19) {
                        player.hit(anchorX, anchorY, direction);
                        return;
                    }
                }
                break;
            case 3:
            case 7: // espera (sin movilidad)
                timer--;
                if (timer == 0) {
                    // An approaching fighter picks a new action, while one that backed off runs at
                    // the player again.
                    if (approaching) {
                        chooseAction();
                    } else {
                        startRun();
                    }
                    return;
                }
                break;
            case 5:
            case 6:
                // golpe con el arma; el bumerang vuela y vuelve
                if (hitbox.overlaps(player)) {
                    if (player.action != 19) {
                        player.hit(hitbox.anchorX, hitbox.anchorY, direction);
                    }
                }

                if (kind == 3) {
                    hitbox.y += slope;

                    drag = (short) (throwStep * throwStep >> 1);

                    // hitbox.x was reset to x earlier this frame, so the boomerang sits spread -
                    // drag pixels ahead. That is 0 at step -20, 150 at -10, 200 at step 0 and back
                    // to 0 at step 20.
                    if (direction == 0) {
                        hitbox.x += spread - drag;
                    } else {
                        hitbox.x -= spread - drag;
                    }

                    throwStep++;

                    // At the far point the action switches. A negative slope gives state 6 and
                    // resets hits. A positive slope gives state 5 with hits -1, so the next pause
                    // is state 3. A level throw keeps its state.
                    if (throwStep == 0) {
                        if (slope < 0) {
                            setAction(6, offset);
                            hits = 0;
                        }
                        if (slope > 0) {
                            setAction(5, offset);
                            hits = -1;
                        }
                    }
                    // After step 20 the throw ends. A zero spread restores the normal weapon
                    // frame, and hitbox returns to height 0.
                    if (throwStep > 20) {
                        spread = 0;
                        hitbox.y = 0;
                        startPause();
                    }

                    // Checks the player again against the moved hitbox.
                    if (hitbox.overlaps(player)) {
                        if (player.action != 19) {
                            player.hit(hitbox.anchorX, hitbox.anchorY, direction);
                        }
                    }
                }
                break;
        }
    }

    // elige la siguiente acción
    private void chooseAction() {
        // eleccion del siguiente estado
        byte rand = (byte) (System.currentTimeMillis() & 7);
        // Reversing speed turns a wall bounce around. startPause and startBackOff then set their
        // own speed.
        speed = (byte) -speed;
        offset = 0;
        // rand 0 and 3 pause, 1 backs off, 2 is the short attack, and 4 to 7 are weapon attacks.
        switch (rand) {
            case 0:
                startPause();
                break;
            case 1:
                startBackOff();
                break;
            case 2: // ataque corto
                // After a state 3 pause, attacks use the 4 and 5 variants instead of 2 and 6.
                if (state == 3) {
                    state = 4;
                } else {
                    state = 2;
                }
                offset = 64;
                break;
            case 3:
                startPause();
                break;
            case 4:
            case 5:
                // Only kind 4 uses state 9 for rand 4 and 5. Other kinds fall through to the
                // weapon cases.
                if (kind == 4) {
                    state = 9;
                    offset = 64;
                    break;
                }
            case 6:
            case 7:
                if (hasWeapon) {
                    if (state == 3) {
                        state = 5;
                    } else {
                        state = 6;
                    }
                } else {
                    // sin arma
                    if (state == 3) {
                        state = 4;
                    } else {
                        state = 2;
                    }
                }
                offset = 64;

                // Starts the volley. update launches each later blade from the one before it.
                if (spear) {
                    launchBlade(0);
                }

                // For example, state 6 with rand 5 throws from -60 toward -20 with slope 1, and
                // ends in state 5 with hits -1.
                if (kind == 3) {
                    offset = 32;
                    int startY;
                    if (state != 6 && state != 2) {
                        startY = -20;
                    } else {
                        startY = -60;
                    }
                    int endY;
                    if (rand == 4) {
                        endY = -60;
                    } else if (rand == 5) {
                        endY = -20;
                    } else {
                        endY = startY;
                    }
                    startThrow(direction, startY, endY);
                }
                break;
        }
        // startThrow has already set spread, so this redraw keeps the weapon on the throw frame
        // 10.
        setAction(state, offset);
    }
}
