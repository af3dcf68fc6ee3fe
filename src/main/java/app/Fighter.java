/*
 * Controls the player fighter. Each frame, update reads held keys through Platform, turns them
 * into an action code and a horizontal velocity, and redraws back layer slot 0 only when the
 * action or facing changes. Jumps run through tickJump on a timer, and nextAction picks the
 * follow-up action when an animation finishes. Hits and enemy grabs add to damage, which moves the
 * game to the falling state at 24064. While held, input is ignored and struggle wears down grip.
 * screen must be set before update runs.
 */
package app;

import com.game.platform.Platform;
import engine.Actor;

public final class Fighter extends Actor {
	byte action = 2;
	/**
	 * The action and facing last drawn; they let update skip setFrame when nothing has changed.
	 */
	private byte lastAction;
	private byte lastFacing;
	/**
	 * 64 on the ground and 32 for the air attack; it is added to direction to pick a frame.
	 */
	private byte frameBase;
	byte velocity;
	private byte kickSide;
	/**
	 * 0 on the ground; 1 rising, 2 near the top and 3 falling.
	 */
	byte jumpPhase;
	private byte jumpTimer;
	boolean held;
	byte grip;
	byte lives;
	byte attackType;
	short damage;
	GameScreen screen;

	@Override
	protected void init(int x, int dir) {
		action = 2;
		// lastAction matches action, so nothing is redrawn until the first change.
		lastAction = 2;
		frameBase = 64;
		velocity = 0;
		this.direction = (byte) dir;
		this.x = x;
		damage = 0;
		kickSide = 1;
		attackType = 1;
		held = false;
		damage = 0;
	}

	protected void reset() {
		// Releases the sheet and animation only when a sheet is loaded. screen is cleared too, so
		// update must not run before it is set again.
		if (this.sheet != null) {
			this.sheet.release();
			if (anim != null) {
				this.anim.release();
			}
			this.sheet = null;
			this.anim = null;
			this.screen = null;
		}
	}

	protected void update() {
		if (action == 17)
			return;
		if (action == 18)
			return;
		// The jump keeps ticking before the checks below, so the arc goes on even while knocked
		// back or held.
		if (jumpPhase > 0) {
			tickJump();
		}
		// Knockback action 19 slides the fighter 1 pixel per frame against its facing.
		if (action == 19 && !held) {
			if (direction == 0) {
				x--;
			} else {
				x++;
			}
			return;
		}

		// While held, key input is dropped. Action 17 starts only once the fighter has landed.
		if (held) {
			Platform.instance.lastKey = 0;

			if (jumpPhase == 0) {
				setAction(17);
			}
			return;
		}
		drawMode = 2;

		/* crouch */
		if (!Platform.instance.isHeld(9) && !Platform.instance.isHeld(1)) {
			if (action == 8) {
				action = 2;
			}
		} else if (action == 2 || action == 1) {
			action = 8;
			velocity = 0;
		}
		/* walk left */
		if (!Platform.instance.isHeld(10) && !Platform.instance.isHeld(2)) {
			if (direction == 1 && action == 1) {
				action = 2;
				velocity = 0;
			}
		} else if (direction == 0) {
			// Turning also clears the right key, so this frame's right-hand block does not turn
			// the fighter back. Early in an attack (frameTime below 6), the attack is turned
			// around and restarted.
			if (action == 2 || action == 1) {
				direction = 1;
				action = 1;
				Platform.instance.releaseKey(11);
				velocity = -4;
			} else if (action == 8) {
				direction = 1;
				Platform.instance.releaseKey(11);
			} else if (frameTime < 6 && (action == 3 || action == 6)) {
				direction = 1;
				lastFacing = 1;
				Platform.instance.releaseKey(11);
				screen.backLayer.setFrame(0, anim, action, direction + frameBase, drawMode);
				frameTime = 0;
			}
		} else if (action == 2) {
			action = 1;
			velocity = -4;
		} else if (action == 8) {
			action = 6;
			Platform.instance.releaseKey(11);
		}
		/* walk right */
		if (!Platform.instance.isHeld(11) && !Platform.instance.isHeld(3)) {
			if (direction == 0 && action == 1) {
				action = 2;
				velocity = 0;
			}
		} else if (direction == 1) {
			if (action == 2 || action == 1) {
				direction = 0;
				action = 1;
				Platform.instance.releaseKey(10);
				velocity = 4;
			} else if (action == 8) {
				direction = 0;
				Platform.instance.releaseKey(10);
			} else if (frameTime < 6 && (action == 3 || action == 6)) {
				direction = 0;
				lastFacing = 0;
				Platform.instance.releaseKey(10);
				screen.backLayer.setFrame(0, anim, action, direction + frameBase, drawMode);
				frameTime = 0;
			}
		} else if (action == 2) {
			action = 1;
			velocity = 4;
		} else if (action == 8) {
			action = 6;
			attackType = 1;
			Platform.instance.releaseKey(10);
		}
		/* jump */
		if (Platform.instance.isHeld(8) || Platform.instance.isHeld(0)) {
			if (action == 2) {
				action = 9;
			}
			if (action == 1) {
				action = 9;
			}
		}
		if (Platform.instance.isHeld(4) || Platform.instance.isHeld(12)) {
			attackType = 1;

			if (action == 2 || action == 1) {
				action = 3;
				velocity = 0;
			}
			if (action == 8) {
				action = 6;
			}
			// In the air the punch switches once to the air attack (action 20) and its frame base
			// of 32.
			if (jumpPhase == 1 || jumpPhase == 2) {
				if (action != 20) {
					frameBase = 32;
					action = 20;
				}
			}
			drawMode = 1;
		}
		if (Platform.instance.isHeld(5)) {
			attackType = 2;

			if (action == 2 || action == 1) {
				// The sign of kickSide flips on every kick, so kicks alternate between actions 7
				// and 13, or between 5 and 14 when crouched.
				if (kickSide > 0) {
					action = 7;
				} else {
					action = 13;
				}
				velocity = 0;
				kickSide = (byte) -kickSide;
				drawMode = 2;
			}
			if (action == 8) {
				if (kickSide > 0) {
					action = 5;
				} else {
					action = 14;
				}
				kickSide = (byte) -kickSide;
			}
			if (jumpPhase == 1 || jumpPhase == 2) {
				if (action != 20) {
					frameBase = 32;
					action = 20;
					attackType = 1;
				}
			}
		}
		// Redraws only on a change, so a held key does not restart the animation every frame.
		if (this.action != lastAction || this.direction != lastFacing) {
			screen.backLayer.setFrame(0, anim, action, direction + frameBase, drawMode);
			lastAction = action;
			lastFacing = direction;
		}

		x += velocity;
		// x is kept from 0 to screen.goalX, and velocity stops at either end.
		if (x < 0) {
			x = 0;
			velocity = 0;
		}
		if (x > screen.goalX) {
			x = screen.goalX;
			velocity = 0;
		}
	}

	protected void struggle() {
		// Each call flips the facing and drops grip by 1. One grab gives grip 2, so three
		// struggles bring it to -1 and free the fighter.
		if (direction == 0) {
			direction = 1;
			grip--;
		} else {
			grip--;
			direction = 0;
		}
		screen.backLayer.setFrame(0, anim, action, direction + frameBase, 2);
		lastFacing = direction;
		// Below zero grip the hold is broken. Every enemy in state 13 goes to state 8, drawn in
		// layer slot i + 4 with frame 64 + its direction. The stacking offsets and the held flag are
		// reset.
		if (grip < 0) {
			setAction(2);
			for (int i = 0; i < GameScreen.ENEMIES_PER_ROUND; i++) {
				screen.currentActor = screen.enemies[i];
				if (screen.currentActor != null) {
					if (screen.currentActor.state == 13) {
						screen.currentActor.state = 8;
						if (screen.currentActor.direction != 0) {
							screen.backLayer.setFrame(i + 4, screen.currentActor.anim,
									8, 65, 2);
						} else {
							screen.backLayer.setFrame(i + 4, screen.currentActor.anim,
									8, 64, 2);
						}
					}
				}
			}
			screen.rightGrabbers = 0;
			screen.leftGrabbers = 0;
			screen.player.held = false;
		}
	}

	protected void tickJump() {
		// The timer runs from -8 to 8, so y = -(64 - t²) goes 0 at -8, -64 at 0 and -15 at 7, with
		// the timer moved on after y is set.
		y = -(64 - jumpTimer * jumpTimer);
		jumpTimer++;
		switch (this.jumpPhase) {
		case 1:
			if (jumpTimer > -2) {
				if (action == 10) {
					action = 11;
					screen.backLayer.setFrame(0, anim, action, direction + frameBase,
							2);
					lastAction = action;
				}
				jumpPhase = 2;
			}
			break;
		case 2:
			if (jumpTimer > 5) {
				if (action == 11) {
					action = 12;
					screen.backLayer.setFrame(0, anim, action, direction + frameBase,
							2);
					lastAction = action;
				}
				if (action == 20) {
					setAction(21);
					frameBase = 64;
				}
				jumpPhase = 3;
			}
			break;
		case 3:
			// It lands on the frame the timer reaches 8. With no direction held or no speed, it
			// lands crouched (action 8) if key 9 is held and in action 16 if not; otherwise it
			// walks on. A held fighter lands in action 17.
			if (jumpTimer == 8) {
				y = 0;
				jumpPhase = 0;
				if (!Platform.instance.isHeld(10) && !Platform.instance.isHeld(11)
						&& !Platform.instance.isHeld(3) && !Platform.instance.isHeld(2)
						|| velocity == 0) {
					if (Platform.instance.isHeld(9)) {
						action = 8;
						velocity = 0;
					} else {
						action = 16;
						velocity = 0;
					}
				} else {
					action = 1;
				}
				if (held) {
					action = 17;
				}
				frameBase = 64;
				screen.backLayer.setFrame(0, anim, action, direction + frameBase,
						2);
				lastAction = action;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The cached action is updated as well, so update does not draw the same frame again.
	 */
	protected void setAction(int op) {
		action = (byte) op;
		screen.backLayer.setFrame(0, anim, action, direction + frameBase,
				2);
		lastAction = action;
	}

	public void nextAction() {
		// Attacks go back to standing or crouching. Action 6 resumes the airborne action for its
		// jump phase, 9 starts the jump, and 18 removes the fighter and starts dying.
		switch (this.action) {
		case 3:
		case 7:
		case 13:
			action = 2;
			break;
		case 5:
		case 14:
			action = 8;
			break;
		case 6:
			switch (jumpPhase) {
			case 0:
				action = 8;
				break;
			case 1:
				action = 10;
				break;
			case 2:
				action = 11;
				break;
			case 3:
				action = 12;
				break;
			default:
				break;
			}
			break;
		case 9:
			action = 10;
			jumpTimer = -8;
			jumpPhase = 1;
			break;
		case 16:
			if (!held) {
				action = 2;
			} else {
				action = 17;
			}
			break;
		case 18:
			App.game.backLayer.remove(0);
			App.game.setState(GameScreen.STATE_DYING);
			return;
		case 19:
			if (jumpPhase > 0) {
				action = 11;
			} else {
				action = 2;
			}
			break;
		case 21:
			action = 12;
			break;
		default:
			break;
		}
		screen.backLayer.setFrame(0, anim, action, direction + frameBase,
				2);
		lastAction = action;
	}

	/**
	 * Plays effect 2, turns to face opposite the attacker's direction and starts knockback. Below
	 * the limit, effect animation 15 is placed at the hit point in the front layer.
	 */
	protected void hit(int hitX, int hitY, byte dir) {
		App.playSfx(2);
		if (dir == 0) {
			this.direction = 1;
		} else {
			this.direction = 0;
		}

		setAction(19);
		// Eleven hits from zero are needed: ten give 24060, which is still below 24064. Grabs add
		// to the same damage.
		damage += 2406;
		if (damage >= 24064) {
			App.game.setState(GameScreen.STATE_FALLING);
		} else {
			App.game.frontLayer.place(anim, 0, 15, hitX, hitY,
					0);
		}

	}
}
