/*
 * Drives one enemy whose kind picks its behaviour. Kind 0 walks with a knife, waits, then throws
 * it. Kinds 1 and 2 walk up to the fighter, grab it and add damage while holding on. Kind 3 drops
 * in from above and then walks. Kind 4 flies in bouncing arcs and hits once. update runs each
 * frame, and nextAction moves the enemy on from states 5, 6, 8 and 14. setState draws the state's
 * frame in App.game's back layer and keeps the knife Shot's frame in step.
 */
package app;

import engine.Actor;
import engine.Animation;
import engine.SpriteGroup;
import engine.SpriteSheet;

public final class Enemy extends Actor {
	private byte slot;
	private byte kind;
	/**
	 * Added to x every frame; the usual walking speed is 5 or -5.
	 */
	int velocity;
	Shot shot;
	/**
	 * Read when the enemy is constructed, so App.game and its player must already exist.
	 */
	private Fighter target = App.game.player;
	/**
	 * Has several uses. Kinds 1, 2 and 3 use it as a has-hit guard, kind 4 uses it as the vertical
	 * sign of its arc, and kind 0 uses it as the extra wait added by rollCooldown.
	 */
	byte hitFlag;
	private byte wobble;
	private int jitter;
	private int prevJitter;
	byte state;
	byte freed;
	short cooldown;
	/**
	 * Added to the direction when a frame is picked; it is 0 normally and 64 for the throwing,
	 * dropping and hit poses.
	 */
	private byte frameOffset;
	/**
	 * Set by turnAround; after that, update only moves the enemy sideways.
	 */
	private boolean retreating;

	public Enemy() {
		state = 0;
		hitBox = new short[4];
		hurtBox = new short[4];
	}

	protected void spawnWithSheet(byte sheetIndex, int x, int dir, SpriteGroup layer,
			int slot, byte kind) {
		SpriteSheet spriteSheet = App.game.stageSprites[sheetIndex];
		Animation animation = App.game.stageAnims[sheetIndex];
		spawn(spriteSheet, animation, x, dir, layer, slot, kind);
	}

	protected void spawn(SpriteSheet spriteSheet, Animation animation, int x, int dir,
			SpriteGroup layer, int slot, byte kind) {
		// Spawns only into an inactive enemy (state 0) and only at an x from 0 to goalX.
		if (state != 0)
			return;
		if (x < 0 || x > App.game.goalX)
			return;
		this.kind = kind;
		this.anim = animation;
		this.sheet = spriteSheet;
		this.x = x;
		this.direction = (byte) dir;

		if (dir != 0) {
			// A nonzero dir walks left and 0 walks right.
			velocity = -5;
		} else {
			velocity = 5;
		}
		state = 1;
		layer.actors[slot] = this;
		this.slot = (byte) slot;
		layer.place(animation, slot, state, x, 0, dir);
		freed = 0;
		cooldown = -1;
		hitFlag = 0;
		retreating = false;
		switch (kind) {
		case 0:
			// Each slot owns shots[slot - 1], so kind 0 needs slot 1 or higher.
			shot = App.game.shots[slot - 1];
			shot.spawn(App.game.knifeSprite, App.game.knifeAnim, this.slot, x,
					velocity, dir);
			App.game.frontLayer.actors[slot] = shot;
			shot.sendFrame((byte) 12);
			break;
		case 3:
			// When the map gives a drop point, roughly half of spawns (by clock parity) appear
			// there in state 14.
			if (App.game.map.dropX > 0 && (System.currentTimeMillis() & 1) == 0) {
				frameOffset = 64;
				setState((byte) 14);
				// The addition binds before the mask, so y is -((32 + t) & 127), a start height
				// from 0 to -127.
				y = (short) -(32L + System.currentTimeMillis() & 0x7fL);
				this.x = App.game.map.dropX;
			} else {
				this.x = target.x + App.game.cameraOffset;
				direction = 1;
				setState((byte) 15);
				y = -128;
				// wobble, from 1 to 4, is the fall per frame in state 15. jitter, from 0 to 47,
				// counts frames until the next random change.
				wobble = (byte) ((System.currentTimeMillis() & 3) + 1);
				jitter = (short) (System.currentTimeMillis() & 0x2f);
			}
			velocity = 0;
			break;
		case 4:
			// Arithmetic shift halves the speed: 5 becomes 2 and -5 becomes -3.
			velocity = velocity >> 1;
			// cooldown from 5 to 12 sets the arc length. hitFlag starts at -1 or 1. For example,
			// cooldown 10 gives y = -32 - 25 = -57.
			cooldown = (byte) ((System.currentTimeMillis() & 7) + 5);
			wobble = (byte) -cooldown;
			jitter = 0;
			prevJitter = 0;
			hitFlag = (byte) ((cooldown & 2) - 1);
			y = -32 - (cooldown * cooldown >> 2);
			break;
		default:
			break;
		}
	}

	private void setState(byte state) {
		this.state = state;
		App.game.backLayer.setFrame(slot, anim, state,
				direction + frameOffset, 2);
		// Only a knife that is still held gets a new frame. States 5 and 6 also launch it in the
		// enemy's direction with -44 and -60.
		if (shot != null && shot.active == 1) {
			int frame = 0;
			switch (state) {
			case 1:
				frame = 12;
				break;
			case 3:
				frame = 11;
				break;
			case 5:
				shot.launch(direction, -44);
				frame = 10;
				break;
			case 6:
				shot.launch(direction, -60);
				frame = 10;
				break;
			case 7:
				frame = 9;
				break;
			default:
				break;
			}
			shot.sendFrame((byte) frame);
		}
	}

	protected void update() {
		// A state 8 enemy stays frozen until nextAction frees it.
		if (state == 8)
			return;
		// Movement happens before the retreat check, so a retreating enemy keeps walking off.
		x += velocity;
		if (retreating) {
			return;
		}

		int distance;
		switch (kind) {
		case 0:
			distance = x - target.x;
			if (distance < 0) {
				distance = -distance;
			}
			if (shot != null) {
				if (shot.active == 1)
					shot.x = x;
			}
			switch (state) {
			case 1:
				// While still closing in and within 90 pixels, the enemy matches the fighter's
				// speed if both move the same way. Otherwise it stops and starts an approach.
				if ((velocity < 0 && x > target.x)
						|| (velocity > 0 && x < target.x)) {
					if (distance < 90) {
						if (target.velocity != 0
								&& (velocity <= 0 || target.velocity >= 0)
								&& (velocity >= 0 || target.velocity <= 0)) {
							velocity = target.velocity;
						} else {
							velocity = 0;
							startApproach();
						}
					}
					break;
				}
				// Once it has passed the fighter and is more than 80 pixels away from a standing
				// fighter, it stops and waits in state 7.
				if (distance > 80 && target.velocity == 0) {
					velocity = 0;
					state = 7;
					startApproach();
				}
				break;
			case 3:
			case 7:
				if (distance < 10) {
					// When the fighter comes within 10 pixels, the enemy walks off at twice the
					// fighter's speed; for example, 4 gives 8.
					velocity = target.velocity << 1;
					setState((byte) 1);
				} else if (cooldown > 0) {
					/* player is close but not too close, wait it out */
					if (--cooldown == 0) {
						if (distance > 90) {
							if (target.x > x) {
								velocity = 5;
							} else {
								velocity = -5;
							}
							setState((byte) 1);
						} else {
							// In range when the wait ends, it throws: state 3 becomes 5 and 7
							// becomes 6. The launched knife is then left to fly on its own.
							velocity = 0;
							frameOffset = 64;
							if (state == 3) {
								setState((byte) 5);
							} else {
								setState((byte) 6);
							}
							shot = null;
						}
					}
				} else if (shot != null) {
					// With no wait pending but the knife still in hand, the enemy and the knife
					// follow the fighter's walking direction.
					if (target.velocity > 0) {
						velocity = 5;
						shot.speed = 5;
						setState((byte) 1);
					}
					if (target.velocity < 0) {
						velocity = -5;
						shot.speed = -5;
						setState((byte) 1);
					}
				}

				break;
			case 5:
			case 6:
				if (distance < 10) {
					velocity = target.velocity << 1;
					setState((byte) 1);
				}
				if (distance > 90) {
					if (target.x > x) {
						velocity = 5;
					} else {
						velocity = -5;
					}
					setState((byte) 1);
				}
				break;
			default:
				break;
			}
			break;
		case 1:
		case 2:
			switch (state) {
			case 1:
				// The enemy turns to face the fighter when the fighter is behind it.
				if (direction == 0) {
					if (target.x < x) {
						direction = 1;
						velocity = -velocity;
						setState((byte) 1);
					}
				} else if (target.x > x) {
					direction = 0;
					velocity = -velocity;
					setState((byte) 1);
				}
				// Each new grabber on the same side is pushed a further 8 pixels, so they stack
				// instead of overlapping. The fighter's grip gains 2 per grab.
				if (overlaps(target) && hitFlag == 0) {
					if (velocity < 0) {
						x += App.game.rightGrabbers << 3;
						App.game.rightGrabbers++;
					} else {
						x -= App.game.leftGrabbers << 3;
						App.game.leftGrabbers++;
					}
					velocity = 0;
					target.held = true;
					target.grip += 2;
					setState((byte) 13);
				}
				break;
			case 13:
				// Each holding enemy adds 34 per frame. One grabber takes a fighter from 0 to
				// 24064 in 708 frames.
				target.damage += 34;
				if (target.damage >= 24064) {
					App.game.setState(GameScreen.STATE_FALLING);
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
			// The fighter is hit at most once per spawn, because hitFlag stays 1.
			if (overlaps(target) && hitFlag == 0) {
				target.hit(anchorX, anchorY, direction);
				hitFlag = 1;
			}
			// Leaving the 240-pixel view frees the enemy and its layer slot for reuse.
			if ((velocity < 0 && x < App.game.cameraX)
					|| (velocity > 0 && x > App.game.cameraX + 240)) {
				state = 0;
				App.game.backLayer.remove(slot);
				return;
			}
			switch (state) {
			case 7:
				// y grows by wobble² minus the last square, which is 1, 3, 5 and so on, so the
				// fall speeds up.
				wobble++;
				jitter = wobble * wobble;
				y += jitter - prevJitter;
				if (y >= 0) {
					y = 0;
					if (x > target.x) {
						velocity = -5;
						direction = 1;
					} else {
						velocity = 5;
						direction = 0;
					}
					frameOffset = 0;
					setState((byte) 1);
				}
				prevJitter = jitter;
				break;
			case 15:
				y += wobble;
				if (y >= 0) {
					y = 0;
					if (x > target.x) {
						velocity = -5;
					} else {
						velocity = 5;
					}
					setState((byte) 1);
				} else {
					// When the countdown runs out, the clock picks one of four outcomes: a new
					// downward speed, an upward speed, free fall in state 7, or no change.
					jitter--;
					if (jitter == 0) {

						switch ((int) System.currentTimeMillis() & 3) {
						case 0:
							wobble = (byte) ((System.currentTimeMillis() & 3) + 1);
							break;
						case 1:
							wobble = (byte) -((System.currentTimeMillis() & 3) + 1);
							break;
						case 2:
							setState((byte) 7);
							wobble = 0;
							prevJitter = 0;
							break;
						default:
							break;
						}
						jitter = (short) (System.currentTimeMillis() & 0x1f);
					}
				}
				break;
			default:
				break;
			}
			break;
		case 4:
			wobble++;
			jitter = wobble * wobble;
			// wobble counts from -cooldown up to cooldown, so 2*wobble-1 changes sign halfway and
			// the path arcs. At the end both wobble and hitFlag flip, mirroring the next arc.
			y += hitFlag * (jitter - prevJitter >> 2);
			if (wobble == cooldown) {
				wobble = (byte) -wobble;
				hitFlag = (byte) -hitFlag;
			}
			prevJitter = jitter;

			if ((velocity < 0 && x < App.game.cameraX)
					|| (velocity > 0 && x > App.game.cameraX + 240)) {
				// At a view edge the enemy reverses, and setState redraws the same state facing
				// the new way.
				velocity = -velocity;
				if (direction == 0) {
					direction = 1;
				} else {
					direction = 0;
				}
				setState(state);
				break;
			}
			if (overlaps(target)) {
				this.target.hit(anchorX, anchorY, direction);
				frameOffset = 64;
				setState((byte) 8);
				break;
			}
			break;
		default:
			break;
		}
	}

	private void rollCooldown() {
		// The base wait is 8 to 23. nextAction sets hitFlag to 16 after a throw, making the next wait 24
		// to 39.
		cooldown = (short) ((System.currentTimeMillis() & 0xf) + 8 + hitFlag);
		hitFlag = 0;
	}

	protected void startApproach() {
		// A wait that is already pending is kept and not rolled again.
		if (cooldown <= 0)
			rollCooldown();
		// The held knife is parked at the enemy, standing still and marked active.
		if (shot != null) {
			shot.speed = 0;
			shot.x = x;
			shot.y = 0;
			shot.active = 1;
		}
		if (state == 1) {
			// From walking, the clock picks state 7 three times in four and state 3 otherwise.
			if ((System.currentTimeMillis() & 3L) > 0) {
				state = 7;
			} else {
				state = 3;
			}
		}
		velocity = 0;
		setState(state);
	}

	public void detach() {
		shot = null;
		target = null;
	}

	/**
	 * States 5 and 6 take the knife back only if its shot is idle, then wait longer because of
	 * hitFlag 16. State 8 is freed and removed, and state 14 starts free fall.
	 */
	public void nextAction() {
		frameOffset = 0;
		switch (state) {
		case 5:
			hitFlag = 16;
			if (App.game.shots[slot - 1].active == 0) {
				shot = App.game.shots[slot - 1];
			}
			setState((byte) 3);
			startApproach();
			break;
		case 6:
			hitFlag = 16;
			if (App.game.shots[slot - 1].active == 0) {
				shot = App.game.shots[slot - 1];
			}
			setState((byte) 7);
			startApproach();
			break;
		case 8:
			freed = 1;
			state = 0;
			App.game.backLayer.remove(slot);
			break;
		case 14:
			setState((byte) 7);
			wobble = 0;
			prevJitter = 0;
			break;
		default:
			break;
		}
	}

	protected void turnAround() {
		// The enemy turns to the opposite side, walks at speed 5, drops the knife and from then on
		// only moves sideways.
		if (direction != 0) {
			velocity = 5;
			direction = 0;
		} else {
			velocity = -5;
			direction = 1;
		}
		shot = null;
		retreating = true;
		setState((byte) 1);
	}
}
