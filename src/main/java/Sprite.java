/*
 * Holds the per-object state of the game world (position, velocity, animation indices, a stats
 * array, a bounding box and a flags word) and the rules that change it. update() registers a
 * freshly built sprite: it resets animation, finds its regions, joins a GameWorld list and a
 * 128-pixel grid cell, turns its box into world coordinates and bumps per-kind counters. Sprites
 * signal each other through notifyTarget and onMessage, with stats slots used as indices into
 * GameWorld.sprites, and activate() applies the per-kind state change. move, dash, repelFromWalls
 * and clampToCell must keep the grid cell in step with the position. The static scratch fields
 * (barWidth above all) are shared by every call, so a value is only valid until the next method
 * that writes it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Kind-3 sprites currently linked into a grid cell; insertIntoGrid adds them, while
     * removeFromGrid and activate drop them.
     */
    public static Vector trackedList = new Vector(3);
    /**
     * Counted up in update for kinds 3, 5 and 1; activate counts hostages and bombs back down and
     * picks its message by whether any remain.
     */
    public static int hostageCount = 0;
    public static int bombCount = 0;
    public static int enemyCount = 0;
    /**
     * Incremented each time a kind-0 Unit with a negative slotIndex is activated.
     */
    public static int joinCount = 0;
    /**
     * Kind-3 and kind-5 sprites that have been activated; advanceAnim removes each one once its
     * stats[0] counter passes 126. Only the kind-3 path checks for duplicates before adding.
     */
    public static Vector finishedList = new Vector(5);

    static int[] tileIndices;
    static byte[][] frameTable;
    static byte[][][] animTable;
    /**
     * Indexed [animSet][animState][frame]; each entry becomes frameValue, and the row length is
     * the frame count used by advanceFrame and paint.
     */
    static byte[][][] animFrames;

    // 8-direction movement offsets
    static final byte[] dirOffsetX = {0, 3, 4, 3, 0, -3, -4, -3};
    static final byte[] dirOffsetY = {-4, -3, 0, 3, 4, 3, 0, -3};
    static final byte[] dirOffsetXSmall = {0, 2, 2, 2, 0, -2, -2, -2};
    static final byte[] dirOffsetYSmall = {-2, -2, 0, 2, 2, 2, 0, -2};
    static final byte[] dirStepX = {0, 3, 4, 3, 0, -3, -4, -3};
    static final byte[] dirStepY = {-4, -3, 0, 3, 4, 3, 0, -3};

    // Anim/physics state
    byte animSet;
    /**
     * A negative value freezes the state, because setAnimState returns without changing anything.
     */
    byte animState;
    byte animFrame;
    byte frameValue;
    /**
     * Set when advanceFrame wraps past the last frame, and cleared only by setAnimState.
     */
    boolean animFinished;

    // Behavior data
    short[] stats;          // behavior parameters
    /**
     * When flag 0x20 is clear, update adds the position in once and getBounds returns this array
     * as is. When 0x20 is set, it stays relative and getBounds adds the current position on every
     * call.
     */
    short[] boundsOffset;   // local-space collision box

    // Identity and linkage
    short groupId;
    short kind;
    /**
     * Bits used here: 8 means listed in a GameWorld list, 0x10 and 0x400 together gate isActive,
     * 0x20 keeps bounds relative, 0x200 asks update to join the grid, and OR-ing 0xffff8000 sets
     * the sign bit.
     */
    short flags;

    // World position (pixels)
    short posX, posY;
    byte velX, velY;

    // Gameplay
    byte pendingAnim;
    /**
     * Returned by getStatus for every kind except 0 and 1; a nonzero value makes activate ignore
     * the sprite.
     */
    byte timer;
    /**
     * Index into dirDeltaX and dirDeltaY: 0 is up (negative Y), and indices step clockwise, so 2
     * is right and 4 is down.
     */
    byte direction;
    byte regionA, regionB;

    // Spatial grid membership
    byte gridY, gridX;
    Sprite prevInCell;
    /**
     * Doubly linked list of the sprites in one GameWorld.grid cell; the head has a null
     * prevInCell.
     */
    Sprite nextInCell;

    // ── Scratch variables ──
    static int deltaX, deltaY;
    static int alignedX, alignedY;
    static int barWidth;
    static byte scratchByte;
    static int scratchInt;
    static int[] lineTrace = new int[2];

    // Direction deltas: 8-direction compass + center
    public static final byte[] dirDeltaX = {0, 1, 1, 1, 0, -1, -1, -1, 0};
    /**
     * Index 8 is the zero vector, so a direction of 8 means no movement.
     */
    public static final byte[] dirDeltaY = {-1, -1, 0, 1, 1, 1, 0, -1, 0};

    /**
     * Shared by every sprite with flag 0x20, so the caller must use the returned box before any
     * other such sprite calls getBounds.
     */
    static short[] boundsCache = new short[4];

    /**
     * Must run once per sprite, since it adds the position into a world-space boundsOffset and a
     * second call would shift the box again.
     */
    public void update() {
        pendingAnim = -1;
        // Re-applies the current state so that animFrame is 0 and frameValue is loaded, unless
        // animState is negative.
        setAnimState(animState);
        byte[] a = GameWorld.findRegions(posX, posY, -1, -1);
        regionA = a[0];
        regionB = a[1];
        if ((flags & 0x400) != 0) {
            timer = 0;
        }
        if ((flags & 8) != 0) {
            addToList();
        }
        // Integer division by 128 picks the cell; for example, posX 300 and posY 100 give gridX 2
        // and gridY 0.
        gridY = (byte) (posY / 128);
        gridX = (byte) (posX / 128);
        if ((flags & 0x200) != 0) {
            insertIntoGrid();
        }
        if ((flags & 0x20) == 0) {
            boundsOffset[0] = (short) (boundsOffset[0] + posX);
            boundsOffset[2] = (short) (boundsOffset[2] + posX);
            boundsOffset[1] = (short) (boundsOffset[1] + posY);
            boundsOffset[3] = (short) (boundsOffset[3] + posY);
        }
        // Kind 7 gets flag 0x40 and calls setTileFlags with bit 16 and false over its box;
        // activate later repeats that call with true or false.
        if (kind == 7) {
            flags |= 0x40;
            short[] b = getBounds();
            GameWorld.setTileFlags(b[0], b[1], b[2], b[3], 16, false);
        } else if (kind != 2) {
            if (kind == 3) {
                hostageCount++;
            } else if (kind == 5) {
                bombCount++;
            } else if (kind == 1) {
                enemyCount++;
            }
        }
        // Starts the per-frame counter that advanceAnim raises: it takes 254 increments to reach
        // 127, and the next call removes the sprite.
        stats[0] = -127;
        return;
    }

    /**
     * The copy's flags are only extraFlags, because the new sprite starts at zero and does not OR
     * in the source flags. The stats and box arrays are copied so that the copy owns them, and
     * update() then registers the copy as extraFlags requests.
     */
    public Sprite copyAt(short x, short y, int extraFlags, byte state) {
        Sprite copy = new Sprite();
        copy.groupId = -1;
        copy.kind = kind;
        copy.flags |= extraFlags;
        copy.animSet = animSet;
        copy.animState = animState;
        // If the source animState is negative, setAnimState returns and the copy keeps that state
        // instead of the requested one.
        copy.setAnimState(state);
        copy.direction = direction;
        copy.posX = x;
        copy.posY = y;
        copy.velX = velX;
        copy.velY = velY;
        int numStats = stats.length;
        if (numStats > 0) {
            copy.stats = new short[numStats];
            System.arraycopy(stats, 0, copy.stats, 0, numStats);
        }
        copy.boundsOffset = new short[4];
        System.arraycopy(boundsOffset, 0, copy.boundsOffset, 0, 4);
        copy.update();
        return copy;
    }

    public Sprite spawnBullet(byte direction, short targetX, short targetY, short extra, byte kindIndex, boolean aimed) {
        Sprite bullet;
        if (aimed) {
            // 520 is 0x208, so update adds the bullet to a list and to the grid.
            bullet = GameWorld.tileSprites[kindIndex].copyAt(posX, posY, 520, (byte) 1);
            bullet.timer = -1;
        } else {
            bullet = GameWorld.tileSprites[kindIndex].copyAt(posX, (short) (posY - 28), 520, (byte) 1);
            byte effectiveDir;
            // Directions 1 to 4 turn two steps counterclockwise, and 0 and 5 to 7 turn two steps
            // clockwise, so the extra push is at right angles to the travel direction.
            if (direction <= 4 && direction != 0) {
                effectiveDir = wrapDirection(direction, -2);
            } else {
                effectiveDir = wrapDirection(direction, 2);
            }
            // The target counts as near when it is within 80 pixels on both axes; far targets get
            // 8 ticks of flight and near ones get 6.
            if (!isNear(targetX, targetY, 80)) {
                bullet.timer = 8;
            } else {
                bullet.timer = 6;
            }
            // Velocity is distance over ticks plus four times the turned delta, and the sum must
            // fit in a byte. For example, with the shooter at (100,100) and direction 2, the
            // bullet starts at (100,72) aiming at (160,100) with timer 6: velX is 60/6+0=10, and
            // velY is 28/6-4=0.
            bullet.velX = (byte) ((targetX - bullet.posX) / bullet.timer + (dirDeltaX[effectiveDir] << 2));
            bullet.velY = (byte) ((targetY - bullet.posY) / bullet.timer + (dirDeltaY[effectiveDir] << 2));
            bullet.direction = direction;
        }
        // The template at tileSprites[kindIndex] needs at least seven stats slots.
        bullet.stats[6] = extra;
        return bullet;
    }

    public void advanceAnim() {
        // The frame advances first, so animFinished below already reflects a wrap on this tick.
        advanceFrame();
        switch (kind) {
            case 3:
            case 5:
                if (getStatus() != 0) {
                    if (stats[0] > 126) {
                        removeFromList();
                        finishedList.removeElement(this);
                    } else {
                        stats[0]++;
                    }
                }
                break;
            case 7:
                if (animFinished) {
                    removeFromList();
                }
                break;
            case 15:
                // State 0 is the blast animation: when it finishes, the sprite leaves the grid,
                // its flags take the sign bit, and two hints are posted.
                if (animState == 0) {
                    if (animFinished) {
                        removeFromGrid();
                        flags |= 0xffff8000;
                        GameWorld.setHint(0, 2);
                        GameWorld.setHint(1, 7);
                    }
                } else if (--timer < 0) {
                    if (GameWorld.pendingBlast == null) {
                        GameCanvas.playSound(5, 1);
                        setAnimState((byte) 0);
                        GameWorld.pendingBlast = this;
                        if (stats[1] == 3) {
                            removeFromGrid();
                            GameWorld.setHint(1, 2);
                        }
                    }
                } else {
                    byte dir;
                    if (direction <= 4 && direction != 0) {
                        dir = wrapDirection(direction, -2);
                    } else {
                        dir = wrapDirection(direction, 2);
                    }
                    // Each tick removes one unit of the turned offset added in spawnBullet, so the
                    // sideways push wears off and then reverses, which bends the path.
                    velX -= dirDeltaX[dir];
                    velY -= dirDeltaY[dir];
                    if (velX != 0 || velY != 0) {
                        posX += velX;
                        posY += velY;
                        // Keeps grid membership correct after the move.
                        clampToCell();
                    }
                }
                break;
            case 16:
                flags |= 0xffff8000;
                break;
        }
    }

    public boolean isActive() {
        // 0x410 equals 1040, so both bits 0x10 and 0x400 must be set.
        if (kind == 7 || (flags & 0x410) == 1040) {
            return timer == 0;
        }
        return false;
    }

    public short[] getBounds() {
        if ((flags & 0x20) == 0) {
            return boundsOffset;
        }
        boundsCache[0] = posX;
        boundsCache[2] = posX;
        boundsCache[1] = posY;
        boundsCache[3] = posY;
        if (kind == 1) {
            boundsCache[0] = (short) (boundsCache[0] - 10);
            boundsCache[2] = (short) (boundsCache[2] + 10);
            boundsCache[1] = (short) (boundsCache[1] - 40);
            boundsCache[3] = (short) (boundsCache[3] + 0);
            return boundsCache;
        }
        boundsCache[0] = (short) (boundsCache[0] + boundsOffset[0]);
        boundsCache[2] = (short) (boundsCache[2] + boundsOffset[2]);
        boundsCache[1] = (short) (boundsCache[1] + boundsOffset[1]);
        boundsCache[3] = (short) (boundsCache[3] + boundsOffset[3]);
        return boundsCache;
    }

    public boolean isNear(int x, int y, int range) {
        // Checks a square, not a circle, and is inclusive: a distance of exactly range on both
        // axes counts as near.
        int dx = posX > x ? posX - x : x - posX;
        if (dx > range) return false;
        int dy = posY > y ? posY - y : y - posY;
        if (dy > range) return false;
        return true;
    }

    public static byte wrapDirection(byte dir, int delta) {
        // Adding 56, a multiple of 8, does not change the result of the mask. For example,
        // direction 1 with delta -2 gives 55 & 7 = 7.
        return (byte) ((dir + delta + 56) & 7);
    }

    public void paint(Graphics g) {
        if (kind == 15 && animState == 0) {
            // The square grows with the blast: at frame 3 of 10, barWidth is 15, and a 30-pixel
            // square is drawn centred on the sprite's screen position.
            barWidth = animFrame * 50 / animFrames[animSet][animState].length;
            if (barWidth > 0) {
                GameCanvas.drawTarget(g, posX - GameWorld.viewX - barWidth,
                        posY - GameWorld.viewY - barWidth, barWidth << 1, 1);
            }
        }
        GameCanvas.drawSprite(g, this);
        // Kind 3 sprites with timer 0 get a bar whose width comes from stats[10]; a negative width
        // draws nothing.
        if (kind == 3 && timer == 0) {
            barWidth = stats[10];
            if (barWidth >= 0) {
                GameCanvas.drawTarget(g, posX, posY - 33, barWidth, 0);
            }
        }
    }

    /**
     * Kind 2 goes to visibleSprites, kind 10 to spawnQueue and every other kind to activeActors.
     * The contains check keeps repeated calls from adding the sprite twice.
     */
    public void addToList() {
        flags |= 8;
        Vector list = null;
        if (kind == 2) {
            list = GameWorld.visibleSprites;
        } else if (kind == 10) {
            list = GameWorld.spawnQueue;
        } else {
            list = GameWorld.activeActors;
        }
        if (list != null && !list.contains(this)) {
            list.addElement(this);
        }
    }

    public void removeFromList() {
        flags &= ~8;
        if (kind == 2) {
            GameWorld.visibleSprites.removeElement(this);
        } else {
            if (kind == 10) {
                GameWorld.spawnQueue.removeElement(this);
            } else {
                GameWorld.activeActors.removeElement(this);
            }
        }
    }

    /**
     * Links the sprite at the head of its cell only if it is unlinked. A sprite alone in a cell
     * has null links too, so the check against the current head is what blocks a second insertion.
     */
    public void insertIntoGrid() {
        Sprite first = GameWorld.grid[gridY][gridX];
        if (nextInCell == null && prevInCell == null && this != first) {
            nextInCell = first;
            prevInCell = null;
            if (first != null) {
                first.prevInCell = this;
            }
            GameWorld.grid[gridY][gridX] = this;
        }
        if (kind == 3 && !trackedList.contains(this)) {
            trackedList.addElement(this);
        }
    }

    /**
     * Calling this on an unlinked sprite changes nothing. If the sprite was the head, its
     * successor becomes the new head.
     */
    public void removeFromGrid() {
        Sprite prevInCell = this.prevInCell;
        Sprite nextInCell = this.nextInCell;
        this.prevInCell = null;
        this.nextInCell = null;
        if (nextInCell != null) {
            nextInCell.prevInCell = prevInCell;
        }
        if (prevInCell != null) {
            prevInCell.nextInCell = nextInCell;
        } else if (this == GameWorld.grid[gridY][gridX]) {
            GameWorld.grid[gridY][gridX] = nextInCell;
        }
        if (kind == 3) {
            trackedList.removeElement(this);
        }
    }

    /**
     * Runs only when getStatus is 0. Most branches then set a nonzero timer, so the same sprite
     * ignores later activations.
     */
    public void activate(boolean on) {
        if (getStatus() != 0) {
            return;
        }
        GameWorld.turnPending = true;
        switch (kind) {
            case 0:
                // Kind-0 sprites must be Unit instances because of this cast. Clearing 0x400 makes
                // isActive false, so getStatus becomes -1 and this Unit ignores later activate
                // calls.
                if (((Unit) this).slotIndex < 0) {
                    joinCount++;
                    flags &= ~0x400;
                    addToList();
                    insertIntoGrid();
                    GameCanvas.showMessage((short) (18 + ((Unit) this).slotIndex - 1), (byte) 4, 0);
                }
                break;
            case 3:
                if (!finishedList.contains(this)) {
                    finishedList.addElement(this);
                }
                hostageCount--;
                if (on) {
                    timer = 1;
                    animState += 4;
                    notifyTarget(1, groupId);
                    notifyTarget(3, groupId);
                    notifyTarget(9, groupId);
                    // applyDamage undoes this increment if the hostage is later brought down while
                    // timer is still 1.
                    GameWorld.stats[8]++;
                    if (hostageCount > 0) {
                        GameCanvas.showMessage((short) 12, (byte) 4, 0);
                    } else {
                        GameCanvas.showMessage((short) 28, (byte) 4, 0);
                    }
                } else {
                    timer = -1;
                    // Each call moves the sprite up to 4 pixels per axis away from nearby blocking
                    // tiles.
                    repelFromWalls();
                    repelFromWalls();
                    // Rounds a state below 8 down to a multiple of 4, then adds 8 plus half of the
                    // dropped low bits: 5 becomes 12 and 6 becomes 13.
                    scratchByte = animState;
                    if (animState >= 8) {
                        scratchByte += 2;
                    }
                    scratchByte &= 3;
                    animState -= scratchByte;
                    scratchByte >>= 1;
                    animState += (byte) (8 + scratchByte);
                    // With no bar (negative stats[10]), a waypoint is added only when the sprite
                    // is outside viewBounds; otherwise the lead sprite records this groupId.
                    if (stats[10] < 0) {
                        if (!GameWorld.pointInBox(GameWorld.viewBounds, posX, posY)) {
                            GameWorld.addWaypoint(posX, posY, 5);
                        }
                    } else {
                        GameWorld.leadSprite.stats[6] = groupId;
                    }
                }
                trackedList.removeElement(this);
                addToList();
                break;
            case 5:
                finishedList.addElement(this);
                bombCount--;
                if (on) {
                    timer = 1;
                    animState = 1;
                    notifyTarget(1, groupId);
                    notifyTarget(3, groupId);
                    notifyTarget(9, groupId);
                    if (bombCount > 0) {
                        GameCanvas.showMessage((short) 13, (byte) 4, 0);
                    } else {
                        GameCanvas.showMessage((short) 27, (byte) 4, 0);
                    }
                } else {
                    GameWorld.leadSprite.stats[6] = groupId;
                    // animState is set directly rather than through setAnimState, so animFrame and
                    // frameValue keep their old values until the next advanceFrame.
                    animState = 1;
                    timer = -1;
                    removeFromGrid();
                    // Fires an aimed copy of tileSprites[2] at the sprite's own position and
                    // passes kind (5) on in its stats[6].
                    spawnBullet(direction, posX, posY, (short) kind, (byte) 2, true);
                }
                break;
            case 7:
                timer = on ? (byte) 1 : (byte) 0;
                removeFromGrid();
                if (on) {
                    notifyTarget(1, groupId);
                    notifyTarget(2, groupId);
                    notifyTarget(8, groupId);
                    notifyTarget(9, groupId);
                    notifyTarget(4, groupId);
                    notifyTarget(3, groupId);
                    GameCanvas.playSound(3, 1);
                }
                // stats[10] names an edge to switch on or off; a negative value skips it.
                barWidth = stats[10];
                if (barWidth >= 0) {
                    GameWorld.setEdgeEnabled(barWidth, on);
                }
                animState += on ? (byte) 1 : (byte) -1;
                short[] b = getBounds();
                // Uses the same setTileFlags call as update with bit 16, now passing the on state,
                // over the sprite's box.
                GameWorld.setTileFlags(b[0], b[1], b[2], b[3], 16, on);
                break;
            case 11:
                timer = 1;
                break;
            case 22:
                removeFromGrid();
                removeFromList();
                timer = 1;
                GameCanvas.showMessage((short) 14, (byte) 4, 0);
                if (GameWorld.isPaused) {
                    // Adds 4 frags when GameWorld is paused and 2 otherwise, capped at 9.
                    Unit.frags += 4;
                } else {
                    Unit.frags += 2;
                }
                if (Unit.frags > 9) {
                    Unit.frags = 9;
                }
                GameCanvas.drawHudIcon(2, 2, Unit.frags);
                break;
            case 24:
                flags &= ~0x10;
                GameWorld.saveSnapshot(groupId);
                GameCanvas.showMessage((short) 15, (byte) 4, 0);
                removeFromList();
                break;
        }
    }

    /**
     * Kind 0 gives 0 when active and -1 otherwise, kind 1 gives 0 or 1, and every other kind gives
     * its timer.
     */
    public int getStatus() {
        byte result = 0;
        if (kind == 0) {
            if (!isActive()) {
                result = -1;
            }
        } else if (kind == 1) {
            if (!isActive()) {
                result = 1;
            }
        } else {
            result = timer;
        }
        return result;
    }

    public void notifyTarget(int slot, int value) {
        short target = stats[slot];
        // A negative slot means no target. The send is also skipped when the target index equals
        // value, which for forwarded messages is the groupId passed along as arg1.
        if (target < 0 || value == target) {
            return;
        }
        GameWorld.sprites[target].onMessage(slot, value, groupId);
        // Slot 1 fires only once, because its target is cleared after the first send.
        if (slot == 1) {
            stats[1] = -1;
        }
    }

    public void onMessage(int msg, int arg1, int arg2) {
        switch (msg) {
            case 1:
                if (kind == 0) {
                    activate(true);
                } else {
                    addToList();
                    insertIntoGrid();
                }
                break;
            case 2:
                removeFromList();
                removeFromGrid();
                // Messages 2 and 8 both forward through slot 2 after the sprite leaves its list
                // and grid cell; kind 2 also fires its one-shot slot 1.
                msg = 2;
                if (kind == 2) {
                    notifyTarget(1, groupId);
                }
                break;
            case 3:
                flags |= 0x10;
                break;
            case 4:
                GameWorld.addWaypoint(posX, posY, 2);
                break;
            case 5:
                activate(true);
                break;
            case 8:
                removeFromList();
                removeFromGrid();
                msg = 2;
                if (kind == 2) {
                    notifyTarget(1, groupId);
                }
                break;
        }
        // Forwards the same message to this sprite's own stats[msg] target, which builds chains.
        // Message 3 only sets flag 0x10 and is never passed on.
        if (msg != 3) {
            notifyTarget(msg, arg1);
        }
    }

    public void applyDamage(Sprite source, int damage) {
        if (GameWorld.hasAbility(1)) {
            return;
        }
        barWidth = damage;
        // The low byte doubled is the health loss: for example, damage 0x405 gives a step of 10.
        // Bits 0x400 and 0x800 carry extra meaning.
        int step = (damage & 0xff) << 1;
        if (kind == 3) {
            if (stats[8] > 0) {
                if ((barWidth & 0xc00) == 0) {
                    GameWorld.addEvent(posX, (short) (posY - 16));
                }
                stats[8] -= step;
                if (stats[8] <= 0) {
                    // A hostage already freed (timer 1) is reset to timer 0, and its world stat
                    // and +4 animation offset are undone, so the activate(false) below is not
                    // blocked by getStatus.
                    if (timer == 1) {
                        timer = 0;
                        GameWorld.stats[8]--;
                        animState -= 4;
                    }
                    activate(false);
                }
            }
        } else if (kind == 5 && stats[8] > 0) {
            // Any hit without bit 0x400 sets a bomb's health to -1 and triggers it, while hits
            // with that bit leave it unchanged.
            if ((barWidth & 0x400) != 1024) {
                stats[8] = -1;
            }
            if (stats[8] <= 0) {
                activate(false);
            }
        }
    }

    public void move(boolean erase, boolean slide) {
        // 55 is 63 without bit 8. When erase is set, flag 8 is written at the sprite's tile and
        // the collision mask includes bit 8.
        int mask = 55;
        if (erase) {
            GameWorld.setTileFlags(posX, posY, posX, posY, 8, true);
            mask = 63;
        }
        if (slide) {
            // Each axis is tried on its own, so a blocked X move can still slide along Y; a tile
            // value of 6 or more blocks movement.
            if (GameWorld.getTileFlags(posX + velX, posY, true, mask) < 6) {
                posX += velX;
            }
            if (GameWorld.getTileFlags(posX, posY + velY, true, mask) < 6) {
                posY += velY;
            }
            barWidth = GameWorld.tileSize >> 1;
            alignedX = posX >> GameWorld.tileShift << GameWorld.tileShift;
            // Keeps 5 pixels of clearance from a blocking neighbour on the nearer side of the
            // tile. With tileSize 16, posX 33 and a blocked tile at 28 give posX 37, and posX 45
            // with a blocked tile at 50 gives 43.
            if (posX - alignedX < barWidth) {
                if (GameWorld.getTileFlags(posX - 5, posY, true, mask) >= 6) {
                    posX = (short) (alignedX + 5);
                }
            } else if (GameWorld.getTileFlags(posX + 5, posY, true, mask) >= 6) {
                posX = (short) (alignedX - 5 + GameWorld.tileSize);
            }
            alignedY = posY >> GameWorld.tileShift << GameWorld.tileShift;
            if (posY - alignedY < barWidth) {
                if (GameWorld.getTileFlags(posX, posY - 5, true, mask) >= 6) {
                    posY = (short) (alignedY + 5);
                }
            } else if (GameWorld.getTileFlags(posX, posY + 5, true, mask) >= 6) {
                posY = (short) (alignedY - 5 + GameWorld.tileSize);
            }
        } else {
            posX += velX;
            posY += velY;
        }
        if (erase) {
            GameWorld.setTileFlags(posX, posY, posX, posY, 8, false);
        }
        // The previous regions are passed as hints for the lookup.
        byte[] a = GameWorld.findRegions(posX, posY, regionA, regionB);
        regionA = a[0];
        regionB = a[1];
        clampToCell();
    }

    /**
     * Moves the sprite by at most one cell per axis per call, so a single move must not cross more
     * than one 128-pixel cell. Both edges, columnX and columnX+128, count as inside.
     */
    public void clampToCell() {
        byte gx = gridX;
        byte gy = gridY;
        if (posX < GameWorld.columnX[gridX]) {
            gx--;
        } else if (posX > GameWorld.columnX[gridX] + 128) {
            gx++;
        }
        if (posY < GameWorld.rowY[gridY]) {
            gy--;
        } else if (posY > GameWorld.rowY[gridY] + 128) {
            gy++;
        }
        if (gx != gridX || gy != gridY) {
            removeFromGrid();
            gridX = gx;
            gridY = gy;
            insertIntoGrid();
        }
    }

    public void setAnimState(byte state) {
        if (animState < 0) {
            return;
        }
        animFinished = false;
        animState = state;
        animFrame = 0;
        frameValue = animFrames[animSet][animState][animFrame];
    }

    /**
     * A base with bit 7 set has its low seven bits used plus half the offset: base 0x84 with
     * offset 6 gives 4+3=7. The animation restarts only if the state really changes.
     */
    public void changeAnimState(byte base, byte offset) {
        byte old = animState;
        if ((base & -128) != 0) {
            animState = (byte) ((base & 127) + (offset >> 1));
        } else {
            animState = (byte) (base + offset);
        }
        if (old != animState) {
            setAnimState(animState);
        }
    }

    public void advanceFrame() {
        animFrame++;
        byte[] bs = animFrames[animSet][animState];
        if (animFrame >= bs.length) {
            animFrame = 0;
            animFinished = true;
        }
        frameValue = bs[animFrame];
    }

    /**
     * Probes the four orthogonal directions at 8 and 16 pixels; each blocked probe pushes the
     * sprite 2 pixels the other way. For example, a wall to the right at both distances gives posX
     * -= 4, and walls on opposite sides cancel out.
     */
    void repelFromWalls() {
        alignedX = 0;
        alignedY = 0;
        for (scratchByte = 0; scratchByte < 7; scratchByte = (byte) (scratchByte + 2)) {
            deltaX = dirDeltaX[scratchByte] * 8;
            deltaY = dirDeltaY[scratchByte] * 8;
            if (GameWorld.getTileFlags(posX + deltaX, posY + deltaY, true, 63) > 1) {
                alignedX += dirDeltaX[scratchByte] + dirDeltaX[scratchByte];
                alignedY += dirDeltaY[scratchByte] + dirDeltaY[scratchByte];
            }
            if (GameWorld.getTileFlags(posX + deltaX + deltaX, posY + deltaY + deltaY, true, 63) > 1) {
                alignedX += dirDeltaX[scratchByte] + dirDeltaX[scratchByte];
                alignedY += dirDeltaY[scratchByte] + dirDeltaY[scratchByte];
            }
        }
        posX -= alignedX;
        posY -= alignedY;
        clampToCell();
    }

    /**
     * Only active sprites of kind 0, 1 or 3 dash. Odd (diagonal) directions lose a quarter of
     * dist, so 40 becomes 30.
     */
    void dash(int dir, int dist) {
        if (!isActive()) {
            return;
        }
        if (kind != 3 && kind != 0 && kind != 1) {
            return;
        }
        if ((dir & 1) == 1) {
            dist -= dist >> 2;
        }
        GameWorld.setTileFlags(posX, posY, posX, posY, 8, true);
        if (dirDeltaX[dir] > 0) {
            // The distance is cast to a byte, so it must stay within -128 to 127.
            deltaX = (byte) dist;
        } else if (dirDeltaX[dir] < 0) {
            deltaX = (byte) (-dist);
        } else {
            deltaX = 0;
        }
        if (dirDeltaY[dir] > 0) {
            deltaY = (byte) dist;
        } else if (dirDeltaY[dir] < 0) {
            deltaY = (byte) (-dist);
        } else {
            deltaY = 0;
        }
        int shift = GameWorld.tileShift;
        // Takes about one step per tile: with tileShift 4, a horizontal dash of 40 gives 40>>4+1=3
        // steps of 13 pixels each, losing 1 pixel to integer division.
        int steps = Math.max(Math.abs(deltaX) >> shift, Math.abs(deltaY) >> shift) + 1;
        int stepX = deltaX / steps;
        int stepY = deltaY / steps;
        for (int s = 0; s < steps; s++) {
            posX += stepX;
            posY += stepY;
            // Stops on the last clear step before the first tile whose value is above 1.
            if (GameWorld.getTileFlags(posX, posY, true, 63) > 1) {
                posX -= stepX;
                posY -= stepY;
                break;
            }
        }
        // Only kind 1 makes the second setTileFlags call, with false, after the dash; other kinds
        // keep the flag state written before it.
        if (kind == 1) {
            GameWorld.setTileFlags(posX, posY, posX, posY, 8, false);
        }
        clampToCell();
    }
}
