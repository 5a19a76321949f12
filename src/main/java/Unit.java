/*
 * Runs a squad of units held in a doubly linked list whose first element, head, leads. Static
 * fields hold state the units share: the cursor sprite (player), the hovered target, a temporary
 * marker and the grenade stock. Each frame advanceAnim ticks a unit, and for the head it first
 * calls handleInput, which moves the cursor, switches among modes 0, 1 and 2, and may call
 * issueCommand or selectTarget. selectTarget stores a rally point and broadcasts a command with
 * moveState 1. The head walks to that point, the other units chase the unit ahead of them, and
 * then layoutFollowers spreads them out to their own waypoints. addToList must first run with
 * restart set, so the head and all statics are reset before other units are appended.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {
	static boolean restart;
	static Sprite player;
	static Sprite target;
	static Sprite marker;
	static byte mode;
	static boolean cancelRequested;
	static boolean moveLocked;
	static boolean inputEnabled;
	static byte scrollX;
	static byte scrollY;
	static byte cooldown;
	static byte cursorType;
	static Unit head;
	static Sprite selected;
	/**
	 * One entry per slot, set to the unit's groupId when it joins; bit 2048 is ORed in when that
	 * unit dies, and a restart sets every entry back to -1.
	 */
	static short[] slotFlags = new short[4];
	static byte frags;
	static byte flashbangs;
	static byte liveCount;
	static byte nextSlot;
	/**
	 * Follower destination from layoutFollowers: x, y, then the two region values from
	 * GameWorld.findRegions for that point.
	 */
	short[] waypoint = new short[4];
	/**
	 * Starts at 200, the same maximum packed into the low 16 bits of the HUD health value.
	 */
	short hp = 200;
	short damage;
	Unit next;
	Unit prev;
	byte slotIndex;
	Sprite overlay;
	/**
	 * Idle drift counters for mode 2: each counts up to 9 and then wraps to -8, giving a negative
	 * step while at or below zero and a positive step above it.
	 */
	private static short swayX;
	private static short swayY;
	static boolean skipInput = false;
	public static short countdownMax;
	/**
	 * Frames left before the head activates the selected object after arriving; see the moveState
	 * 3 branch of advanceAnim.
	 */
	public static short countdown;
	/**
	 * 1 heading to the command target, 2 heading to a waypoint, 3 arrived.
	 */
	byte moveState;
	int commandFlags;
	/**
	 * Shared rally point and the facing used to place followers around it.
	 */
	private static int targetX;
	private static int targetY;
	private static byte facing;
	private static byte[] targetRegions = new byte[2];

	/**
	 * Clones a fresh overlay from the world template at the unit's position; slotIndex stays -1
	 * until addToList assigns a slot.
	 */
	public void update() {
		slotIndex = -1;
		super.update();
		overlay = GameWorld.overlayTemplate.copyAt(posX, posY, 0, GameWorld.overlayTemplate.animState);
		overlay.timer = 0;
		overlay.changeAnimState(overlay.timer, direction);
	}

	public void addToList() {
		// Clears the low three bits of the current animation state, then turns the unit toward the
		// cursor.
		timer = (byte) (animState & -8);
		direction = GameWorld.directionOf(player.posX - posX, player.posY - posY);
		changeAnimState(timer, direction);
		// With restart set, this unit becomes the lone head, every static is reset, the cursor is
		// parked on the head and both supplies drop to zero before this unit's share is added
		// below.
		if (restart) {
			restart = false;
			head = this;
			selected = null;
			next = null;
			prev = null;
			slotFlags[0] = slotFlags[1] = slotFlags[2] = slotFlags[3] = -1;
			player.timer = 6;
			player.setAnimState(player.timer);
			player.posX = head.posX;
			player.posY = head.posY;
			player.addToList();
			scrollX = 0;
			scrollY = 0;
			mode = 0;
			inputEnabled = true;
			target = null;
			marker = null;
			cancelRequested = false;
			moveLocked = false;
			frags = 0;
			flashbangs = 0;
			liveCount = 0;
			nextSlot = 0;
			GameCanvas.drawHudIcon(0, 0, 0);
		} else {
			Unit last;
			// Walks to the tail so the list keeps joining order, which is the order followers use
			// when they trail the unit ahead.
			for (last = head; last.next != null; last = last.next) {
			}
			last.next = this;
			prev = last;
			next = null;
		}
		// Slots follow join order from nextSlot, which only a restart resets.
		slotIndex = nextSlot;
		slotFlags[slotIndex] = groupId;
		++nextSlot;
		++liveCount;
		// Each joining unit adds four frags and two flashbangs while paused, otherwise two and
		// one; three units joining unpaused leave 6 frags and 3 flashbangs. Frags are capped at 9.
		if (GameWorld.isPaused) {
			frags += 4;
			flashbangs += 2;
		} else {
			frags += 2;
			++flashbangs;
		}
		if (frags > 9) {
			frags = 9;
		}
		damage = GameWorld.tileSprites[0].stats[2];
		GameCanvas.drawHudIcon(2, 2, frags);
		GameCanvas.drawHudIcon(2, 3, flashbangs);
		// Health is packed as hp in the high 16 bits and 200 in the low bits; at full health that
		// is 200 * 65536 + 200 = 13107400.
		GameCanvas.drawHudIcon(3, slotIndex, (hp << 16) + 200);
	}

	public void removeFromList() {
		super.addToList();
		// A head with no successor stays head, so the list never becomes empty; otherwise the next
		// unit is promoted before unlinking. This unit's own next and prev are left unchanged.
		if (this == head) {
			if (head.next == null) {
				return;
			}
			head = head.next;
		}
		if (next != null) {
			next.prev = prev;
		}

		if (prev != null) {
			prev.next = next;
		}

	}

	/**
	 * Does nothing while the firing animation 16 is playing. cursorType picks the outcome: 0
	 * refuses with a message, 4 is a 612 strike that only the head may make, 3 deals 356, 1 hits
	 * only when frameCounter & 3 is 0, and 2 misses on exactly that frame. Types 1 and 2 use the
	 * unit's normal damage when they hit.
	 */
	private void attack(Sprite other) {
		if (other != null) {
			if (timer != 16) {
				short dmg = damage;
				int phase = GameCanvas.frameCounter & 3;
				if (cursorType == 0) {
					GameCanvas.showMessage((short) 0, (byte) 1, 0);
					return;
				}

				if (cursorType == 4) {
					if (this != head) {
						return;
					}

					dmg = 612;
					pendingAnim = 32;
					GameCanvas.showMessage((short) 3, (byte) 1, 0);
				} else {
					pendingAnim = 16;
					GameCanvas.playSound(7, 1);
				}

				if (cursorType == 1 && phase != 0) {
					dmg = 0;
				} else if (cursorType == 2 && phase == 0) {
					dmg = 0;
				} else if (cursorType == 3) {
					dmg = 356;
					GameCanvas.showMessage((short) 4, (byte) 1, 0);
				}

				// The event 16 above the target is added only when damage is dealt; applyDamage is
				// still called with zero.
				if (dmg > 0 && other != null) {
					GameWorld.addEvent(other.posX, (short) (other.posY - 16));
				}

				other.applyDamage(this, dmg);
			}
		}
	}

	public void applyDamage(Sprite attacker, int amount) {
		// Damage is ignored while the unit is already down or ability 0 is held; in that case only
		// the overlay is snapped back onto the unit.
		if (hp > 0 && !GameWorld.hasAbility(0)) {
			hp -= amount;
			if (hp <= 0) {
				// On death the slot gets bit 2048, the -80 animation is queued, the live count
				// drops and the unit is unlinked, so later broadcasts from head skip it.
				slotFlags[slotIndex] |= 2048;
				hp = 0;
				pendingAnim = -80;
				--liveCount;
				removeFromList();
				GameCanvas.showMessage((short) 2, (byte) 1, 0);
				GameCanvas.drawHudIcon(3, slotIndex, (hp << 16) + 200);
			} else {
				pendingAnim = 40;
				GameWorld.addEvent(posX, (short) (posY - 16));
				GameCanvas.drawHudIcon(1, slotIndex, (hp << 16) + 200);
			}

			GameWorld.setHint(1, 3);
		} else {
			overlay.posX = posX;
			overlay.posY = posY;
		}

	}

	public boolean isActive() {
		return hp > 0;
	}

	/**
	 * Per-frame cursor and mode logic, called from the head's advanceAnim while inputEnabled is
	 * set.
	 */
	public static void handleInput() {
		player.advanceFrame();
		if (marker != null) {
			marker.advanceFrame();
			// The marker stays while its timer is below -1: one set to -60 is dropped on the 59th
			// call, one set to -1 on the next call, and one rewritten to -3 each frame stays.
			if (++marker.timer >= -1) {
				marker = null;
			}
		}

		int dx = 0;
		int dy = 0;

		boolean hasEnemy;
		// A held direction moves the cursor 5 plus an acceleration that grows by 2 per frame up to
		// 10, so holding right gives steps of 7, 9, 11, 13, then 15.
		if (GameCanvas.isKeyDown(260, false)) {
			dx = -5;
			if (scrollX > -10) {
				scrollX -= 2;
			}
		}

		if (GameCanvas.isKeyDown(1032, false)) {
			dx = 5;
			if (scrollX < 10) {
				scrollX += 2;
			}
		}

		if (GameCanvas.isKeyDown(65, false)) {
			dy = -5;
			if (scrollY > -10) {
				scrollY -= 2;
			}
		}

		if (GameCanvas.isKeyDown(4098, false)) {
			dy = 5;
			if (scrollY < 10) {
				scrollY += 2;
			}
		}

		// Acceleration is dropped on release; a set skipInput lets one frame pass without adding
		// or resetting it.
		if (!skipInput) {
			if (dx == 0) {
				scrollX = 0;
			} else {
				dx += scrollX;
			}

			if (dy == 0) {
				scrollY = 0;
			} else {
				dy += scrollY;
			}
		} else {
			skipInput = false;
		}

		// With no input in mode 2 the cursor drifts one pixel per axis per frame; the Y counter
		// starts 4 behind X, so the two swings are out of step. Any movement clears the cooldown.
		if (dx == 0 && dy == 0) {
			if (mode == 2) {
				if (++swayX <= 0) {
					dx = -1;
				} else {
					dx = 1;
					if (swayX > 8) {
						swayX = -8;
					}
				}

				if (++swayY <= 0) {
					dy = -1;
				} else {
					dy = 1;
					if (swayY > 8) {
						swayY = -8;
					}
				}
			}
		} else {
			cooldown = 0;
		}

		int nx = dx + player.posX;
		int ny = dy + player.posY;
		// A step that would leave viewBounds is refused; only a cursor already outside is clamped
		// back into the 176 by 186 area starting at viewX, viewY.
		if (!GameWorld.pointInBox(GameWorld.viewBounds, nx, ny)) {
			if (!GameWorld.pointInBox(GameWorld.viewBounds, player.posX, player.posY)) {
				if (player.posX < GameWorld.viewX) {
					player.posX = GameWorld.viewX;
				} else if (player.posX > GameWorld.viewX + 176) {
					player.posX = (short) (GameWorld.viewX + 176);
				}

				if (player.posY < GameWorld.viewY) {
					player.posY = GameWorld.viewY;
				} else if (player.posY > GameWorld.viewY + 186) {
					player.posY = (short) (GameWorld.viewY + 186);
				}
			}
		} else if (mode != 2 || head.isNear(nx, ny, 350) && !GameWorld
				.isLineBlocked(head.posX, head.posY, nx, ny, 6, 55, Sprite.lineTrace)) {
			player.posX = (short) nx;
			player.posY = (short) ny;
		}

		// cancelRequested is cleared each frame and set only when the action key is held over a
		// kind 1 sprite; advanceAnim then makes units attack target.
		hasEnemy = target != null && target.kind == 1;
		cancelRequested = false;
		switch (mode) {
			case 0:
				selectAnimation(target, false, (byte) 6);
				// Key 16 enters mode 1 unless a hint is showing; key 16384 enters mode 2 and adds
				// 200 to the head's damage.
				if (GameCanvas.isKeyDown(16, true)) {
					if (GameWorld.hasHint) {
						GameCanvas.showMessage((short) 0, (byte) 1, 0);
					} else {
						player.timer = 9;
						mode = 1;
					}
				} else if (GameCanvas.isKeyDown(16384, true)) {
					player.timer = 11;
					mode = 2;
					GameWorld.setHint(1, 6);
					swayX = swayY = 0;
					swayY = -4;
					head.damage += 200;
				} else if (GameCanvas.isKeyDown(262656, false)) {
					if (hasEnemy) {
						cancelRequested = true;
					} else {
						// Called with true only for its effect on the key state before the command
						// is issued.
						GameCanvas.isKeyDown(262656, true);
						issueCommand();
					}
				}
				break;
			case 1:
				// Mode 1 arms the 612 head-only strike. Key 16 or a hint returns to mode 0, but
				// while paused neither is read, so mode 1 is then left only through mode 2.
				cursorType = 4;
				selectAnimation(target, false, (byte) 9);
				if (GameWorld.isPaused || !GameCanvas.isKeyDown(16, true) && !GameWorld.hasHint) {
					if (GameWorld.isPaused && GameCanvas.isKeyDown(16384, true)) {
						player.timer = 11;
						mode = 2;
						GameWorld.setHint(1, 6);
						swayX = swayY = 0;
						swayY = -4;
						head.damage += 200;
					} else if (hasEnemy) {
						player.timer = 12;
						// Picking an enemy sends the squad to its position with the plain move
						// command and locks the head onto it; advanceAnim strikes once the head is
						// within 16.
						if (GameCanvas.isKeyDown(262656, true) && selectTarget(1, target, target.posX, target.posY)) {
							selected = target;
							moveLocked = true;
						}
					} else if (GameCanvas.isKeyDown(262656, true)) {
						issueCommand();
					}
				} else {
					mode = 0;
					moveLocked = false;
				}

				// marker exists here because selectTarget forced selectAnimation while cursorType
				// was 4, which builds it with animation 12. Rewriting its timer to -3 keeps it on
				// the locked enemy until that enemy dies.
				if (moveLocked) {
					if (selected != null && selected.isActive() && selected.kind == 1) {
						marker.posX = selected.posX;
						marker.posY = selected.posY;
						marker.timer = -3;
					} else {
						moveLocked = false;
						mode = 0;
					}
				}
				break;
			// Key 16384 brings the cursor back to the head and removes the 200 damage bonus,
			// returning to mode 1 when paused and to mode 0 otherwise. Holding the action key over
			// an enemy requests an attack on every frame.
			case 2:
				player.timer = 11;
				if (GameCanvas.isKeyDown(16384, true)) {
					player.posX = head.posX;
					player.posY = head.posY;
					GameWorld.setStepTarget(player.posX, player.posY, 1, 2);
					GameWorld.updateScroll();
					GameCanvas.mapDirty = true;
					GameWorld.setHint(0, 6);
					head.damage -= 200;
					if (GameWorld.isPaused) {
						mode = 1;
						player.timer = 9;
					} else {
						player.timer = 6;
						mode = 0;
					}
				} else if (hasEnemy) {
					selectAnimation(target, false, (byte) 11);
					if (GameCanvas.isKeyDown(262656, false)) {
						cancelRequested = true;
					}
				}
				break;
			default:
				break;
		}

		if (player.timer != player.animState) {
			player.setAnimState(player.timer);
		}

		// When the world is at rest the camera aims at the midpoint of head and cursor, but never
		// more than 58 below the head: head.posY 100 and cursor 300 give a midpoint of 200, capped
		// to 158.
		if (mode == 2) {
			GameWorld.setStepTarget(player.posX, player.posY, 1, 2);
		} else if (GameWorld.atRest) {
			if (head.posY > ((head.posY + player.posY) >> 1) - 93 + 35) {
				GameWorld.setStepTarget((head.posX + player.posX) >> 1, (head.posY + player.posY) >> 1, 3, 2);
			} else {
				GameWorld.setStepTarget((head.posX + player.posX) >> 1, head.posY - 35 + 93, 3, 2);
			}

		}
	}

	/**
	 * For a kind 7 target with flag 16 set and grenades in stock, opens world state 1 with the
	 * focus sprite set to 9 for frags only, 5 for flashbangs only and 0 for both. Other targets go
	 * to selectTarget with the command from commandFor; during a cooldown the key press is only
	 * consumed.
	 */
	public static void issueCommand() {
		int sum;
		if (target != null && target.kind == 7) {
			if (cooldown > 0) {
				GameCanvas.isKeyDown(262656, true);
			} else if ((target.flags & 16) == 0) {
				GameCanvas.showMessage((short) 24, (byte) 1, 0);
			} else if (frags == 0 && flashbangs == 0) {
				selectTarget(commandFor(target), target, player.posX, player.posY);
			} else {
				GameWorld.setState((byte) 1, -1);
				GameWorld.setHint(1, 12);
				sum = frags + flashbangs;
				Sprite focus = GameWorld.focusSprite;
				if (sum == frags) {
					focus.timer = 9;
				} else if (sum == flashbangs) {
					focus.timer = 5;
				} else {
					focus.timer = 0;
				}

				focus.setAnimState(GameWorld.focusSprite.timer);
			}
		} else {
			selectTarget(commandFor(target), target, player.posX, player.posY);
		}

	}

	/**
	 * With force set, the marker is placed at the cursor: a chosen animation keeps it for 59
	 * frames, and no animation expires it on the next frame. Without force and with nothing under
	 * the cursor, fallbackAnim is used; kinds not listed leave the cursor's animation unchanged.
	 */
	public static void selectAnimation(Sprite other, boolean force, byte fallbackAnim) {
		int anim = -1;
		if (other == null) {
			if (force) {
				anim = 7;
			} else {
				player.timer = fallbackAnim;
			}
		} else {
			if (other.kind == 1) {
				switch (cursorType) {
					case 1:
						player.timer = 10;
						break;
					case 2:
						player.timer = 2;
						break;
					case 3:
						player.timer = 3;
						break;
					case 4:
						player.timer = 9;
						anim = 12;
						break;
					default:
						player.timer = 13;
				}
			} else {
				switch (other.kind) {
					case 3:
						player.timer = 8;
						break;
					case 5:
						player.timer = 4;
						anim = 5;
						break;
					case 7:
						player.timer = 0;
						anim = 1;
						break;
					case 22:
						player.timer = 14;
						break;
					case 24:
						player.timer = 15;
						break;
					default:

				}
			}
		}

		if (force) {
			if (anim >= 0) {
				if (marker != null) {
					marker.posX = player.posX;
					marker.posY = player.posY;
					marker.setAnimState((byte) anim);
				} else {
					marker = player.copyAt(player.posX, player.posY, 520, (byte) anim);
				}

				marker.timer = -60;
			} else if (marker != null) {
				marker.timer = -1;
			}
		}

	}

	/**
	 * Puts the rally point 12 behind the head's direction and sends each follower to a point 12
	 * from it, turned from facing by index * (6 - liveCount) direction steps. With three live
	 * units the offsets are 3 and 6, and the 6 is pulled back to 5; with four they are 2, 4 and 6.
	 */
	public void layoutFollowers() {
		byte liveTotal = liveCount;
		int index = 1;
		targetX = head.posX - Sprite.dirDeltaX[head.direction] * 12;
		targetY = head.posY - Sprite.dirDeltaY[head.direction] * 12;
		byte[] bounds = GameWorld.findRegions(targetX, targetY, head.regionA, head.regionB);
		targetRegions[0] = bounds[0];
		targetRegions[1] = bounds[1];
		Unit follower = head.next;

		while (follower != null) {
			byte dir = Sprite.wrapDirection(facing, index * (6 - liveTotal));
			if (liveTotal == 3 && index == 2) {
				dir = Sprite.wrapDirection(dir, -1);
			}

			int nx = targetX + Sprite.dirDeltaX[dir] * 12;
			int ny = targetY + Sprite.dirDeltaY[dir] * 12;
			// If no step toward that point is found, the follower takes the rally point itself.
			if (GameWorld.chooseStep(this, nx, ny, targetRegions[0], targetRegions[1], false) < 0) {
				nx = targetX;
				ny = targetY;
			}

			follower.waypoint[0] = (short) nx;
			follower.waypoint[1] = (short) ny;
			byte[] bounds2 = GameWorld.findRegions(nx, ny, targetRegions[0], targetRegions[1]);
			follower.waypoint[2] = (short) bounds2[0];
			follower.waypoint[3] = (short) bounds2[1];
			follower.moveState = 2;
			follower = follower.next;
			++index;
		}

		// Marks this unit as arrived, which lets the moveState 3 countdown start on the head.
		moveState = 3;
		if (marker != null) {
			marker.timer = -1;
		}

	}

	/**
	 * Throws at the cursor: order 2 spends a frag and order 3 a flashbang, except while ability 2
	 * is held, and order doubles as the HUD icon index. Mode 2 always refuses; with force, a
	 * blocked line to the cursor also refuses. An empty stock leaves remaining at -1, so nothing
	 * is thrown.
	 */
	public void issueOrder(byte order, boolean force) {
		byte remaining = -1;
		if (force && GameWorld
				.isLineBlocked(posX, posY, player.posX, player.posY, 6, 55, Sprite.lineTrace) ||
				mode == 2) {
			GameCanvas.showMessage((short) 0, (byte) 1, 0);
		} else {
			if (order == 2 && frags > 0) {
				if (!GameWorld.hasAbility(2)) {
					--frags;
				}

				remaining = frags;
			} else if (order == 3 && flashbangs > 0) {
				if (!GameWorld.hasAbility(2)) {
					--flashbangs;
				}

				remaining = flashbangs;
			}

			if (remaining >= 0) {
				GameCanvas.drawHudIcon(2, order, remaining);
				super.spawnBullet(direction, player.posX, player.posY, kind, order, false);
				pendingAnim = 24;
			}
		}
	}

	public void advanceAnim() {
		int isHead = this == head ? 1 : 0;
		if (isHead != 0 && inputEnabled) {
			handleInput();
			GameWorld.addHint(this, 0);
		}

		// A queued one-shot animation starts here and returns early; on the next frame timer
		// already matches, so the request is cleared. Hit (40) and fire (16) also reset the
		// overlay.
		if (pendingAnim != -1) {
			if (timer != pendingAnim) {
				timer = pendingAnim;
				changeAnimState(timer, direction);
				if (timer == 40) {
					overlay.timer = 24;
					overlay.direction = direction;
					overlay.changeAnimState(overlay.timer, overlay.direction);
				} else if (timer == 16) {
					overlay.timer = 0;
					overlay.direction = direction;
					overlay.changeAnimState(overlay.timer, overlay.direction);
				} else {
					overlay.advanceFrame();
				}

				return;
			}

			pendingAnim = -1;
		}

		advanceFrame();
		overlay.advanceFrame();
		// States 16 and above and the -80 death animation block all other work until they finish;
		// a finished death switches to -76, sets flag 64 and leaves the base sprite list.
		if (timer >= 16 || timer <= -80) {
			if (!animFinished) {
				if (timer == -80) {
					repelFromWalls();
				}

				return;
			}

			if (timer == -80) {
				timer = -76;
				changeAnimState(timer, direction);
				flags |= 64;
				super.removeFromList();
				return;
			}
		}

		// The flag is shared, so each unit reaching this point while it is set attacks the same
		// target; in mode 2 only the head attacks. The five-frame cooldown blocks selectTarget.
		if (cancelRequested) {
			if (mode != 2 || isHead != 0) {
				attack(target);
			}

			cooldown = 5;
		} else if (cooldown > 0) {
			--cooldown;
		}

		if (isHead != 0) {
			if (GameCanvas.isKeyDown(8320, true)) {
				issueOrder((byte) 2, true);
			} else if (GameCanvas.isKeyDown(2080, true)) {
				issueOrder((byte) 3, true);
			}
		}

		if (pendingAnim == -1) {
			byte dir = -1;
			// Followers trail the unit ahead once farther than 16 from it. The head either closes
			// on a locked enemy or walks to the rally point, laying out followers on arrival or
			// when it finds no step.
			if (moveState == 1) {
				if (prev != null) {
					if (!isNear(prev.posX, prev.posY, 16)) {
						dir = GameWorld.chooseStep(this, prev.posX, prev.posY, prev.regionA, prev.regionB, true);
					}
				} else if (moveLocked) {
					if (isNear(selected.posX, selected.posY, 16)) {
						cursorType = 4;
						moveLocked = false;
						mode = 0;
						attack(selected);
						layoutFollowers();
						return;
					}

					dir = GameWorld
							.chooseStep(this, selected.posX, selected.posY, selected.regionA, selected.regionB,
									true);
				} else if (!isNear(targetX, targetY, 6) && (dir = GameWorld.chooseStep(this, targetX, targetY,
						targetRegions[0], targetRegions[1], false)) >= 0) {
				} else {
					layoutFollowers();
				}
			} else if (moveState == 2) {
				if (isNear(waypoint[0], waypoint[1], 12) || (dir = GameWorld
						.chooseStep(this, waypoint[0], waypoint[1], waypoint[2], waypoint[3], true)) < 0) {
					moveState = 3;
				}
			} else if (moveState == 3 && isHead != 0 && selected != null) {
				if ((commandFlags & 64) != 0) {
					countdownMax = 10;
					countdown = countdownMax;
					broadcastCommand(commandFlags & -65, (byte) 3);
				}

				if (--countdown < 0) {
					if (selected.kind == 7) {
						if ((commandFlags & 8) != 0) {
							player.posX = (short) (targetX + Sprite.dirDeltaX[facing] * 96);
							player.posY = (short) (targetY + Sprite.dirDeltaY[facing] * 96);
							direction = GameWorld.directionOf(player.posX - posX, player.posY - posY);
							issueOrder((byte) 2, false);
						} else if ((commandFlags & 4) != 0) {
							player.posX = (short) (targetX + Sprite.dirDeltaX[facing] * 96);
							player.posY = (short) (targetY + Sprite.dirDeltaY[facing] * 96);
							direction = GameWorld.directionOf(player.posX - posX, player.posY - posY);
							issueOrder((byte) 3, false);
						}
					}

					selected.activate(true);
					selected = null;
				} else {
					GameWorld.setHint(countdown, 10);
				}
			}

			// Units face the cursor; a found step sets the velocity and turns the overlay toward
			// that step, and otherwise the unit stands still.
			direction = GameWorld.directionOf(player.posX - posX, player.posY - posY);
			if (dir >= 0) {
				overlay.direction = dir;
				overlay.timer = 8;
				velX = Sprite.dirOffsetX[dir];
				velY = Sprite.dirOffsetY[dir];
				timer = 0;
			} else {
				overlay.direction = direction;
				overlay.timer = 0;
				velX = velY = 0;
				timer = 8;
			}

			if (moveLocked && isHead != 0) {
				direction = GameWorld.directionOf(selected.posX - posX, selected.posY - posY);
				animState = -1;
				changeAnimState((byte) 32, direction);
			} else {
				changeAnimState(timer, direction);
			}

			overlay.changeAnimState(overlay.timer, overlay.direction);
			if (velX != 0 || velY != 0) {
				move(false, true);
				overlay.posX = posX;
				overlay.posY = posY;
			}

		}
	}

	public void paint(Graphics graphics) {
		GameCanvas.drawSprite(graphics, this);
		// The overlay is hidden once the unit is dead.
		if (hp > 0) {
			GameCanvas.drawSprite(graphics, overlay);
		}

	}

	/**
	 * Reaches only units still linked from head.
	 */
	private static void broadcastCommand(int flags, byte state) {
		Unit unit = head;

		for (; unit != null; unit = unit.next) {
			unit.commandFlags = flags;
			unit.moveState = state;
		}

	}

	/**
	 * Each object command includes bit 64, which starts the arrival countdown; 1 is the plain move
	 * used for empty ground or kinds not listed.
	 */
	private static int commandFor(Sprite other) {
		if (other != null) {
			switch (other.kind) {
				case 3:
					return 97;
				case 5:
					return 81;
				case 7:
					return 67;
			}
		}

		return 1;
	}

	/**
	 * Command 1 goes to (px, py) and keeps the head's direction. Other commands go 32 ahead of
	 * sprite along its stats[7] direction, 32 higher for kind 7 facing 0, with facing turned 4
	 * steps. Returns false during cooldown, with no sprite, on re-picking the selected sprite
	 * unless it is kind 7, or when head can't reach the point.
	 */
	public static boolean selectTarget(int command, Sprite sprite, int px, int py) {
		if (cooldown > 0) {
			return false;
		} else {
			if (command == 1) {
				byte[] bounds = GameWorld.findRegions(px, py, -1, -1);
				if (GameWorld.chooseStep(head, px, py, bounds[0], bounds[1], true) == -1) {
					GameCanvas.showMessage((short) 0, (byte) 1, 0);
					return false;
				}

				targetX = px;
				targetY = py;
				facing = head.direction;
			} else {
				if (sprite == null) {
					return false;
				}

				facing = (byte) sprite.stats[7];
				if (sprite.kind != 7 && sprite == selected) {
					return false;
				}

				targetX = sprite.posX + Sprite.dirDeltaX[facing] * 32;
				targetY = sprite.posY + Sprite.dirDeltaY[facing] * 32;
				if (sprite.kind == 7 && facing == 0) {
					targetY -= 32;
				}

				byte[] bounds = GameWorld.findRegions(targetX, targetY, -1, -1);
				if (GameWorld.chooseStep(head, targetX, targetY, bounds[0], bounds[1], false) == -1) {
					GameCanvas.showMessage((short) 0, (byte) 1, 0);
					return false;
				}

				facing = Sprite.wrapDirection(facing, 4);
			}

			selectAnimation(sprite, true, player.timer);
			selected = sprite;
			// With countdown 0, a command without bit 64 activates selected on the first frame
			// after arrival.
			countdown = 0;
			broadcastCommand(command, (byte) 1);
			byte[] bounds = GameWorld.findRegions(targetX, targetY, -1, -1);
			targetRegions[0] = bounds[0];
			targetRegions[1] = bounds[1];
			return true;
		}
	}
}
