package app;

import engine.Actor;
import engine.Animation;
import engine.SpriteSheet;

/**
 * A projectile held and fired by a thrower. slot is 1-based: slot n is frontLayer slot n and
 * throwers[n - 1].
 */
public final class Shot extends Actor {

    // estados
    byte active = 0;

    // lanzador vinculado
    private byte slot;
    private byte phase;
    int speed;
    private Fighter target;

    public Shot() {
        hitBox = new short[4];
        hurtBox = new short[4];
        // target is read once here, so a Shot must be built after App.game.player exists.
        target = App.game.player;
    }

    // dibuja el frame actual
    protected final void sendFrame(byte action) {
        App.game.frontLayer.setFrame(slot, anim, action, direction, 2);
    }

    // inicia el disparo desde el lanzador 'slot'
    protected final void spawn(SpriteSheet spr, Animation anim, byte slot, int x, int speed, int facing) {
        this.slot = slot;
        sheet = spr;
        this.anim = anim;
        this.x = x;
        this.y = 0;

        this.speed = speed;

        this.direction = (byte) facing;
        active = 1;
    }

    // lanza el proyectil en la dirección especificada
    protected final void launch(int dir, int targetY) {
        // Direction 0 flies right at 6 pixels per frame.
        if (dir == 0) {
            speed = 6;
        } else {
            speed = -6;
        }
        this.y = targetY;
        phase = 1;
        active = 2;
    }

    // realiza el movimiento del proyectil
    protected final void move() {
        // active 0 is idle, 1 held and 2 flying. Only a flying shot checks the screen edges and
        // contact.
        if (active == 0) {
            return;
        }
        x += speed;

        if (active == 2) {
            switch (phase) {
                case 1:
                    // fuera de pantalla?
                    if ((x < App.game.cameraX && speed < 0)
                            || (x > App.game.cameraX + App.game.screenWidth && speed > 0)) {
                        // Leaving the screen on the side it travels toward ends the flight.
                        returnToThrower();
                    } else if (overlaps(target)) {
                        target.hit(anchorX, anchorY, direction);
                        returnToThrower();
                    }
                    break;

            }
        }
    }

    // vuelve automáticamente al lanzador que lo disparó
    private void returnToThrower() {
        // A thrower in state 0, 5, 6 or 8 does not take the shot back, so the shot leaves the
        // layer and stays idle. Otherwise the thrower gets it back at its own x and waits 32
        // before starting again.
        active = 0;
        Enemy thrower = App.game.throwers[slot - 1];
        if (thrower.state == 8 || thrower.state == 0 || thrower.state == 6 || thrower.state == 5) {
            App.game.frontLayer.remove(slot);
            return;
        }
        // el lanzador recibe el proyectil
        thrower.shot = this;
        speed = 0;
        x = thrower.x;
        this.y = 0;
        active = 1;
        thrower.cooldown = 32;
        thrower.startApproach();
    }
}
