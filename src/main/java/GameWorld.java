/*
 * Keeps a level's world state in static fields and runs it tick by tick. That state covers tile
 * flags, a navigation graph of region boxes joined by edges, a 128-pixel spatial grid of sprite
 * lists, the view position, and a chain of mission sprites. startLevel builds the grid and routing
 * tables from loaded data, and clearLevel releases them. Each updateGame tick runs updateScroll,
 * then the modal-state handling, then the simulation step (pending blast, animation, one
 * pathfinding node), then buildSortedList and updateMission. Routes are rebuilt lazily:
 * setEdgeEnabled queues nodes, stepPathfinding rebuilds one node's pathCost and pathNext row per
 * tick, and chooseStep reads those rows to pick a direction.
 */
import java.util.Vector;

public class GameWorld {

    static Sprite focusSprite;
    static Sprite hitMarker;
    static Sprite overlayTemplate;
    static Sprite iconSprite;
    static Sprite armourOverlay;
    static Sprite[] tileSprites;
    static byte deathAnimSet;

    public static int tickCount = 0;
    /**
     * Current modal game state; 0 is normal play, updateGame handles 1, 2, 3 and 5 as states that
     * block unit input, and updateScroll sets 4 while touring waypoints.
     */
    public static byte state;
    /**
     * Countdown for the current state, decremented by updateGame; in state 1 the value -1 means no
     * key choice has been made yet.
     */
    public static int stateTimer;
    public static boolean isPaused;

    public static Sprite[] sprites;
    public static Sprite pendingBlast = null;
    public static String[] labels;

    public static int mapWidth;
    public static int mapHeight;
    /**
     * One flag byte per tile, row-major with mapWidth tiles per row; getTileFlags and setTileFlags
     * index it as y * mapWidth + x.
     */
    public static byte[] tileFlags;

    public static int tileSize;
    /**
     * Pixel-to-tile shift used by every tile lookup; tileSize is used only to size the spatial
     * grid.
     */
    public static int tileShift;

    /**
     * Navigation nodes: each entry is a box [left, top, right, bottom] tested by pointInBox, and
     * its index is the node id used in the path tables.
     */
    static short[][] regionBoxes;
    /**
     * For each node, how many entries of its regionEdges row are in use.
     */
    static byte[] regionEdgeCount;
    static byte[][] regionEdges;
    /**
     * Per-edge switch read by the BFS; a disabled edge is skipped as if absent.
     */
    static boolean[] edgeEnabled;
    /**
     * Point a walker heads for when this edge is the first edge of its route; chooseStep indexes
     * it with a pathNext value.
     */
    static short[] portalX;
    static short[] portalY;
    /**
     * Endpoints of each edge; the far side is found by comparing an endpoint with the current
     * node.
     */
    static byte[] edgeFrom;
    static byte[] edgeTo;
    /**
     * Maps the edge number passed to setEdgeEnabled to the edge index used by the other edge
     * tables.
     */
    static byte[] edgeOfRecord;

    /**
     * Top-left of the 176 by 186 pixel view; adding 88 and 93 gives its centre.
     */
    public static short viewX;
    public static short viewY;
    /**
     * Largest allowed viewX and viewY; stepped scrolling clamps to 0..max.
     */
    public static short maxX;
    public static short maxY;
    public static short timeLeft;

    public static short[] viewBounds = new short[4];
    /**
     * Actors animated on each simulated tick; also trimmed every 512 ticks.
     */
    public static Vector activeActors = new Vector(10);
    public static Vector visibleSprites = new Vector(10);
    /**
     * Filled before startLevel, which links its entries into the mission chain and then empties
     * it.
     */
    public static Vector spawnQueue = new Vector(5);

    /**
     * Current entry of the chain that updateMission walks through nextInCell; rootSprite is the
     * chain's first entry.
     */
    public static Sprite leadSprite;
    public static Sprite rootSprite;
    public static boolean isBusy;

    /**
     * Scroll offsets added to the view on the next updateScroll and then zeroed.
     */
    private static int pendingX;
    private static int pendingY;
    /**
     * Remaining x distance of the stepped scroll set by setStepTarget; stepDy is the y
     * counterpart.
     */
    private static int targetDx;
    private static int stepDy;
    private static int velocityX;
    private static int velocityY;
    /**
     * Ticks of stepped scroll left; negative means none is running.
     */
    private static int stepsLeft;

    /**
     * True once the stepped scroll has finished.
     */
    public static boolean atRest;

    /**
     * Nineteen integer slots written by setHint and exposed through getOverrides.
     */
    private static int[] overrides = new int[19];

    public static String[] hudText;

    /**
     * Scratch box reused by applyBlast.
     */
    static short[] hitBox = new short[4];
    static int retryCount = 0;
    /**
     * Checkpoint written by saveSnapshot: [0] checkpoint sprite index, [1] live unit count, [2]
     * lead sprite groupId, [3..6] the Sprite counters.
     */
    static short[] saveBuffer = new short[11];
    static int[] savedStats = new int[11];
    static short[] savedSlots = new short[4];

    static boolean hasSave = false;

    /**
     * Routing tables indexed [from node][to node]: pathNext holds the first edge to take or -1,
     * and pathCost holds the hop count, 0 for the node itself and 127 when unreachable.
     */
    static byte[][] pathNext;
    static byte[][] pathCost;
    static int pathCount;
    /**
     * pathQueue[pathReadIndex..pathCount) lists nodes whose rows still need rebuilding; nodeQueued
     * keeps a node from being queued twice.
     */
    static int pathReadIndex;
    static byte[] pathQueue;
    static boolean[] nodeQueued;
    /**
     * BFS scratch, reset at the start of each computePathsFrom.
     */
    static boolean[] nodeVisited;
    static byte[] bfsQueue;

    // direction offsets tried by chooseStep, clockwise first
    static byte[] clockwiseDirs = new byte[] {
        0, 1, 7, 2, 6, 3, 5
    };

    // direction offsets tried by chooseStep, counter-clockwise first
    static byte[] counterDirs = new byte[] {
        0, 7, 1, 6, 2, 5, 3
    };

    /**
     * Scratch tile coordinates for chooseStep: tileX and fromTileY hold the walker's tile, and
     * targetTileX and tileY hold the target or probed tile.
     */
    static short fromTileY;
    static short tileX;
    static short tileY;
    static short targetTileX;

    static byte bestDir;

    /**
     * Shared scratch values that several methods overwrite, so no value may be relied on across a
     * call to another method here.
     */
    static int deltaX;
    static int deltaY;
    static int absDeltaX;
    static int absDeltaY;
    static int bfsHead;
    static int bfsTail;

    public static boolean turnPending;

    /**
     * Mission progress: 3 right after startLevel, 0 in play, 2 when the current stage is done, 1
     * on a win and -1 on a loss; setStepTarget does nothing at -1.
     */
    public static int missionPhase ;
    /**
     * Receives the trace end point from the isLineBlocked calls made here.
     */
    static int[] lineTrace = new int[2];
    /**
     * Returned by findRegions and overwritten on each call, so a caller must copy it before
     * calling again.
     */
    static byte[] foundRegions = new byte[2];

    /**
     * The waypoint arrays hold view centres visited in order by updateScroll; waitTicks stays -1
     * until the view arrives at the current one.
     */
    public static int waypointCount = 0;
    public static int waypointIndex = 0;
    public static int selectedIndex = -1;
    public static short[] waypointX = new short[8];
    public static short[] waypointY = new short[8];
    public static byte[] waypointDir = new byte[8];
    public static int waitTicks = -1;

    // marker positions queued by addEvent()
    public static short[] eventX = new short[10];
    public static short[] eventY = new short[10];
    public static short eventCount = 0;

    public static short hintCount = 0;
    /**
     * Each row is {x, y, type}; the list is emptied at the start of each simulated tick.
     */
    public static short[][] hints = new short[10][3];
    public static boolean hasHint = false;

    /**
     * Left edge of each 128-pixel column and top edge of each row of the spatial grid.
     */
    public static short[] columnX;
    public static short[] rowY;
    /**
     * grid[row][col] heads a list of the sprites in that cell, linked through nextInCell.
     */
    public static Sprite[][] grid;
    /**
     * Draw-order list built by buildSortedList: sortedSprites holds sprites by slot, sortNext
     * holds the next slot or -1, and sortHead is the first slot.
     */
    public static Sprite[] sortedSprites;
    public static short[] sortNext;
    static short sortHead = -1;

    public static short columnCount;
    public static short rowCount;

    /**
     * groupIds, used as indices into sprites, of up to 10 visible sprites that overlap the view;
     * chooseStep refuses targets inside them.
     */
    public static short[] nearbyIndices = new short[10];
    public static short nearbyCount = 0;

    public static int abilityFlags;

    /**
     * Level tallies; [0] is the score changed by computeScore and restoreSnapshot.
     */
    static int[] stats = new int[11];

    /**
     * Allocates the two ten-slot queues that clearLevel later empties.
     */
    public GameWorld() {
        Enemy.queueA = new Sprite[10];
        Enemy.queueB = new Sprite[10];
    }

    /**
     * Prepares per-level structures after the sprites are loaded; restoreSave returns to the last
     * checkpoint instead of starting fresh.
     */
    public static void startLevel(boolean restoreSave) throws Exception {
        viewX = 0;
        viewY = 0;
        // setState always accepts state 0, so this clears any modal state left over.
        setState((byte) 0, 0);

        timeLeft = -1;
        setHint(1, 11);
        setHint(1, 8);
        setHint(1, 9);

        for (int k = 0; k < 11; k++) {
            stats[k] = 0;
        }

        Unit.restart = true;

        // spatial grid of 128-pixel cells covering the whole map
        columnCount = (short)((mapWidth * tileSize - 1) / 128 + 1);
        rowCount = (short)((mapHeight * tileSize - 1) / 128 + 1);

        // Rounding up covers a partial last cell: a 40-tile map of 16-pixel tiles is 640 pixels
        // wide, so (640 - 1) / 128 + 1 gives 5 columns.
        columnX = new short[columnCount];
        rowY = new short[rowCount];
        grid = new Sprite[rowCount][columnCount];

        for (int k = 0; k < columnX.length; k++) {
            columnX[k] = (short) (k * 128);
        }

        for (int k = 0; k < rowY.length; k++) {
            rowY[k] = (short) (k * 128);
        }

        // Room for 30 draw slots per frame in buildSortedList.
        sortedSprites = new Sprite[30];
        sortNext = new short[30];

        for (int k = 0; k < sprites.length; k++) {
            if (sprites[k] != null) {
                sprites[k].update();
            }
        }

        // Each queued sprite's stats[8] names the sprite that follows it in the chain; the entry
        // with a negative stats[8] ends the chain and is held in rootSprite for now.
        for (int k = 0; k < spawnQueue.size(); k++) {
            Sprite item = (Sprite) spawnQueue.elementAt(k);

            short parentIndex = item.stats[8];
            if (parentIndex >= 0) {
                sprites[parentIndex].prevInCell = item;
                item.nextInCell = sprites[parentIndex];
            } else {
                rootSprite = item;
            }
        }

        spawnQueue.removeAllElements();
        spawnQueue.trimToSize();

        // rootSprite must be non-null here, so the queue needs an entry with a negative stats[8];
        // walking prevInCell back from that last entry reaches the first.
        while (rootSprite.prevInCell != null) {
            rootSprite = rootSprite.prevInCell;
        }

        leadSprite = rootSprite;

        // Phase 3 makes the first updateMission call switch to phase 0 and set turnPending.
        missionPhase = 3;

        // The root's stats[1] and stats[3] feed hint slots 13 and 18, and a negative value is
        // stored as 0.
        deltaX = rootSprite.stats[1];

        if (deltaX > 0) {
            setHint(deltaX, 13);
        } else {
            setHint(0, 13);
        }

        deltaX = rootSprite.stats[3];

        if (deltaX > 0) {
            setHint(deltaX, 18);
        } else {
            setHint(0, 18);
        }

        // A single step snaps the view so the head unit sits at the view centre.
        setStepTarget(Unit.head.posX, Unit.head.posY, 1, 2);

        // The tables are sized by region count and every node is queued, so stepPathfinding fills
        // one row per tick and all rows are ready after that many ticks.
        int length = regionBoxes.length;

        pathNext = new byte[length][length];
        pathCost = new byte[length][length];
        bfsQueue = new byte[length];
        nodeVisited = new boolean[length];
        pathQueue = new byte[length];
        nodeQueued = new boolean[length];
        pathCount = length;
        pathReadIndex = 0;

        for (byte n = 0; n < length; n++) {
            pathQueue[n] = n;
            nodeQueued[n] = true;
        }

        if (restoreSave) {
            restoreSnapshot();
        } else {
            retryCount = 0;
            hasSave = false;
        }
    }

    /**
     * Drops level references so the arrays can be collected, and zeroes the counters; the Enemy
     * queue arrays are kept and only emptied.
     */
    public static void clearLevel() {
        setHint(0, 15);

        sprites = null;
        pendingBlast = null;
        labels = null;
        tileFlags = null;
        regionBoxes = null;
        regionEdgeCount = null;
        regionEdges = null;
        edgeEnabled = null;
        portalX = null;
        portalY = null;
        edgeFrom = null;
        edgeTo = null;
        edgeOfRecord = null;

        activeActors.removeAllElements();
        activeActors.trimToSize();

        visibleSprites.removeAllElements();
        visibleSprites.trimToSize();

        spawnQueue.removeAllElements();
        spawnQueue.trimToSize();

        leadSprite = null;
        rootSprite = null;
        columnX = null;
        rowY = null;
        grid = null;
        sortedSprites = null;
        sortNext = null;
        pathNext = null;
        pathCost = null;
        pathQueue = null;
        nodeQueued = null;
        nodeVisited = null;
        bfsQueue = null;
        waypointIndex = 0;
        waypointCount = 0;
        eventCount = 0;
        hintCount = 0;
        tickCount = 0;
        hudText = null;
        isBusy = false;

        Sprite.trackedList.removeAllElements();
        Sprite.trackedList.trimToSize();

        Sprite.hostageCount = 0;
        Sprite.bombCount = 0;
        Sprite.enemyCount  = 0;
        Sprite.joinCount  = 0;
        Sprite.finishedList.removeAllElements();
        Sprite.finishedList.trimToSize();

        Unit.target = null;
        Unit.marker = null;
        Unit.head = null;
        Unit.selected = null;
        Unit.head = null;

        Enemy.aimCount = 0;
        Enemy.queueACount = 0;
        Enemy.queueBCount = 0;

        for (int k = 0; k < 10; k++) {
            Enemy.queueA[k] = null;
            Enemy.queueB[k] = null;
        }
    }

    // switches the game state; a lower non-zero state cannot replace a higher one
    public static void setState(byte newState, int newTimer) {
        // State 0 is always accepted: while state 5 is showing, setState(3, 200) is ignored but
        // setState(0, 0) succeeds.
        if (newState < state && newState != 0) {
            return;
        }

        // Returning to normal play clears hint slots 4, 16, 5 and 3.
        if (newState == 0) {
            setHint(0, 4);
            setHint(0, 16);
            setHint(0, 5);
            setHint(0, 3);
        }

        // Every state except 1 clears slot 12.
        if (newState != 1) {
            setHint(0, 12);
        }

        state = newState;
        stateTimer = newTimer;

        // Slot 7 is set on every accepted change, and clearOverrides resets it.
        setHint(1, 7);
    }

    // main gameplay update, one logic tick
    public static void updateGame()
            throws Exception {
        updateScroll();

        // A value of 1 skips the world simulation for this tick (blast, actors, pathfinding,
        // mission); the view and the draw list are still refreshed.
        int skipFrame = 0;

        if (state != 0) {
            skipFrame = 1;
            Unit.inputEnabled = false;

            switch (state) {
                case 1: {
                    Sprite focus = focusSprite;

                    // At -1 no choice is made yet; each key picks a Unit.selectTarget command and
                    // an animation state offset from focus.timer.
                    if (stateTimer == -1) {
                        if (!GameCanvas.isKeyDown(65, true)
                                && !GameCanvas.isKeyDown(262656, true)) {
                            if (GameCanvas.isKeyDown(260, true) && focus.timer != 9) {
                                Unit.selectTarget(70, Unit.target, 0, 0);
                                focus.setAnimState((byte) (focus.timer + 2));

                            } else if (GameCanvas.isKeyDown(1032, true) && focus.timer != 5) {
                                Unit.selectTarget(74, Unit.target, 0, 0);

                                if (focus.timer == 0) {
                                    focus.setAnimState((byte) (focus.timer + 3));
                                } else {
                                    focus.setAnimState((byte) (focus.timer + 2));
                                }
                            } else if (GameCanvas.isKeyDown(4098, true)) {
                                Unit.selected = null;
                                Unit.head.layoutFollowers();
                                
                                if (focus.timer == 0) {
                                    focus.setAnimState((byte) (focus.timer + 4));

                                } else {
                                    focus.setAnimState((byte) (focus.timer + 3));
                                }
                            }
                        } else {
                            Unit.selectTarget(66, Unit.target, 0, 0);
                            focus.setAnimState((byte) (focus.timer + 1));
                        }

                        // Once the animation state differs from timer, a 10-tick countdown plays
                        // the animation and then returns to state 0.
                        if (focus.timer != focus.animState) {
                            stateTimer = 10;
                        }
                    } else {
                        focusSprite.advanceFrame();

                        if (--stateTimer == 0) {
                            setState((byte) 0, 0);
                        }
                    }

                    break;
                }

                // States 2 and 3 end when the countdown runs out or the key is pressed; because of
                // --stateTimer >= 0, a timer of 200 lasts 201 ticks.
                case 2:
                    if (!GameCanvas.isKeyDown(262656, true)
                            && --stateTimer >= 0) {
                        break;
                    }

                    setState((byte) 0, 0);

                    // After state 2 ends, a follow-up message is chosen by the message id held in
                    // slot 4.
                    if (GameCanvas.messageIds[4] == 12) {
                        GameCanvas.showMessage((short) 16, (byte) 4, 0);

                    } else if (GameCanvas.messageIds[4] == 13) {
                        GameCanvas.showMessage((short) 17, (byte) 4, 0);
                    }

                    break;

                case 3:
                    if (!GameCanvas.isKeyDown(262656, true)
                            && --stateTimer >= 0) {
                        break;
                    }

                    setState((byte) 0, 0);
                    break;

                case 5:
                    // End screen: keys are read only after the timer runs out, the result passes
                    // whether the mission was won and which key was used, and return skips the
                    // rest of the tick.
                    if (stateTimer <= 0) {
                        if (GameCanvas.isKeyDown(393728, true)) {
                            GameCanvas.setLevelResult(missionPhase == 1, true);
                            return;
                        }

                        if (GameCanvas.isKeyDown(65536, true)) {
                            GameCanvas.setLevelResult(missionPhase == 1, false);
                            return;
                        }

                        setHint(0, 2);

                    } else if (GameCanvas.isKeyDown(393728, true)
                            && stateTimer < 20) {
                        // Pressing the key in the last 20 ticks cuts the wait short.
                        stateTimer = 0;
                    }

                    stateTimer--;

                    // While the timer is above 20 the world still runs one tick in five; a loss
                    // with timer 50 simulates when the timer reaches 46, 41, 36, 31, 26 and 21,
                    // while a win starting at 20 never does.
                    if (stateTimer > 20 && stateTimer % 5 == 1) {
                        skipFrame = 0;
                    }

                    break;
            }

        } else {
            Unit.inputEnabled = true;
        }

        if (skipFrame == 0) {
            hintCount = 0;
            hasHint = false;
            Enemy.startTarget = Enemy.unsetTarget;

            // A pending blast is applied once at the start of the simulated tick and then dropped.
            if (pendingBlast != null) {
                applyBlast(pendingBlast);
                pendingBlast = null;
            }

            Enemy.aimCount = 0;

            for (int k = 0; k < activeActors.size(); k++) {
                Sprite item = (Sprite) activeActors.elementAt(k);

                // Actors with any flag bit above the low 15 bits leave the active list and the
                // grid.
                if ((item.flags & ~0x7fff) != 0) {
                    item.removeFromList();
                    item.removeFromGrid();
                }
            }

            for (int k = 0; k < activeActors.size(); k++) {
                ((Sprite) activeActors.elementAt(k)).advanceAnim();
            }

            // Units are animated along the Unit chain, stopping at the first inactive one.
            for (Unit unit = Unit.head;
                    unit != null && unit.isActive();
                    unit = unit.next) {
                unit.advanceAnim();
            }

            if (eventCount > 0) {
                setHint(1, 14);
            }

            // One navigation node's routes are rebuilt per simulated tick.
            stepPathfinding();
        }

        // Built even on skipped ticks, so drawing and target picking follow the view.
        buildSortedList();

        if (skipFrame == 0) {
            updateMission();
        }

        tickCount++;

        // Every 512 ticks the lists are trimmed to their current size.
        if ((tickCount & 511) == 0) {
            activeActors.trimToSize();
            Sprite.finishedList.trimToSize();
        }

        // The two Enemy queue counts are cleared on alternate ticks, A on even ticks and B on odd
        // ones.
        if ((tickCount & 1) == 0) {
            Enemy.queueACount = 0;
        } else {
            Enemy.queueBCount = 0;
        }
    }

    // scrolls the view along queued waypoints, or toward the pending step target
    public static void updateScroll() {
        // Waypoint touring takes priority over the stepped scroll.
        if (waypointIndex < waypointCount) {
            // The key jumps straight to the last waypoint and ends its wait.
            if (GameCanvas.isKeyDown(262656, true)) {
                waypointIndex = waypointCount - 1;
                viewX = (short) (waypointX[waypointIndex] - 88);
                viewY = (short) (waypointY[waypointIndex] - 93);
                waitTicks = -1;
                GameCanvas.mapDirty = true;
            }

            // Waypoints are view centres, so subtracting 88 and 93 gives the matching top-left
            // position.
            deltaX = waypointX[waypointIndex] - 88 - viewX;
            deltaY = waypointY[waypointIndex] - 93 - viewY;

            absDeltaX = deltaX < 0 ? -deltaX : deltaX;
            absDeltaY = deltaY < 0 ? -deltaY : deltaY;

            // Each tick moves half the remaining distance, then caps the larger axis at 20 pixels
            // and keeps the ratio; a distance of (100, 30) halves to (50, 15) and becomes a move
            // of (20, 6), while a distance of 1 still moves 1.
            if (absDeltaX > 1) {
                absDeltaX >>= 1;
            }

            if (absDeltaY > 1) {
                absDeltaY >>= 1;
            }

            if (absDeltaX >= absDeltaY) {
                if (absDeltaX > 20) {
                    absDeltaY = 20 * absDeltaY / absDeltaX;
                    absDeltaX = 20;
                }

            } else if (absDeltaY > 20) {
                absDeltaX = 20 * absDeltaX / absDeltaY;
                absDeltaY = 20;
            }

            if (deltaX < 0) {
                deltaX = -absDeltaX;
            } else {
                deltaX = absDeltaX;
            }

            if (deltaY < 0) {
                deltaY = -absDeltaY;
            } else {
                deltaY = absDeltaY;
            }

            // Slot 16 shows the waypoint's direction value, and state 4 is kept while touring.
            setHint(waypointDir[waypointIndex], 16);
            setState((byte) 4, 0);

            // On arrival the view holds 31 ticks at an intermediate waypoint and none at the last
            // one, after which the tour ends and returns to state 0.
            if (deltaX == 0 && deltaY == 0) {
                if (waitTicks < 0) {
                    if (waypointIndex == waypointCount - 1) {
                        waitTicks = 0;
                    } else {
                        waitTicks = 30;
                    }
                }

                if (waitTicks >= 0) {
                    if (waitTicks == 0) {
                        waypointIndex++;

                        if (waypointIndex >= waypointCount) {
                            setState((byte) 0, 0);
                            waypointIndex = 0;
                            waypointCount = 0;
                        }
                    }

                    // Dropping to -1 after advancing makes the next waypoint start its own wait.
                    waitTicks--;
                }

            } else {
                viewX += deltaX;
                viewY += deltaY;
            }

        } else {
            // Moves by the per-step velocity; when stepsLeft reaches 0 the velocity becomes the
            // remainder lost to integer division, applied on one extra tick, so 10 pixels in 3
            // steps moves 3, 3, 3 and then 1.
            if (stepsLeft >= 0) {
                pendingX += velocityX;
                pendingY += velocityY;
                targetDx -= velocityX;
                stepDy -= velocityY;
                stepsLeft--;

                if (stepsLeft == 0) {
                    velocityX = targetDx;
                    velocityY = stepDy;
                }
            }

            atRest = stepsLeft < 0;

            // The offset is added to the view and clamped to 0..maxX or 0..maxY, so a target near
            // the edge cannot be centred.
            if (pendingX != 0) {
                pendingX += viewX;

                if (pendingX > maxX) {
                    pendingX = maxX;
                } else if (pendingX < 0) {
                    pendingX = 0;
                }

                viewX = (short) pendingX;
                pendingX = 0;
            }

            if (pendingY != 0) {
                pendingY += viewY;

                if (pendingY > maxY) {
                    pendingY = maxY;
                } else if (pendingY < 0) {
                    pendingY = 0;
                }

                viewY = (short) pendingY;
                pendingY = 0;
            }
        }

        setHint(viewX, 0);
        setHint(viewY, 1);

        // viewBounds becomes the view box [left, top, right, bottom].
        viewBounds[0] = viewBounds[2] = viewX;
        viewBounds[1] = viewBounds[3] = viewY;
        viewBounds[2] += 176;
        viewBounds[3] += 186;

        nearbyCount = 0;

        for (int k = 0; k < visibleSprites.size(); k++) {
            Sprite item = (Sprite) visibleSprites.elementAt(k);

            if (boxesOverlap(item.getBounds(), viewBounds)
                    && nearbyCount < 10) {
                nearbyIndices[nearbyCount++] = item.groupId;
            }
        }

    }

    // schedules a smooth view scroll that centres (x, y) after the given number of steps
    public static void setStepTarget(int x, int y, int steps, int kind) {
        // After a loss the view stays where endLevel put it.
        if (missionPhase == -1) {
            return;
        }

        // Only kind 2 is handled; any other kind does nothing.
        switch (kind) {
            default:
                break;

            case 2:
                // The target becomes the view offset that centres it: from view (0, 0), centring
                // (288, 193) in 4 steps gives a distance of (200, 100) and steps of (50, 25).
                // Steps of zero or less are ignored, which also avoids dividing by zero.
                if (steps > 0) {
                    targetDx = x - viewX - 88;
                    stepDy = y - viewY - 93;
                    stepsLeft = steps;
                    velocityX = targetDx / stepsLeft;
                    velocityY = stepDy / stepsLeft;
                }

                break;
        }
    }

    /**
     * Stores the value in one of 19 slots and ignores any other index; positive values in slots 5
     * and 16 also rebuild hudText by splitting a string at '#'.
     */
    public static void setHint(int value, int index) {
        if (index < 0 || index >= 19) {
            return;
        }

        overrides[index] = value;

        // Zero or negative values are only stored.
        if (value <= 0) {
            return;
        }

        if (index == 5) {
            // Slot 5, and slot 16 with value 2, take the name text picked by leadSprite's
            // stats[7].
            hudText = GameCanvas.split(GameCanvas.mapNames[leadSprite.stats[7]], "#");
        } else if (index == 16) {
            if (value == 5) {
                hudText = GameCanvas.split(GameCanvas.strings[104], "#");
            } else if (value == 6) {
                hudText = GameCanvas.split(GameCanvas.strings[103], "#");
            } else if (value == 2) {
                hudText = GameCanvas.split(GameCanvas.mapNames[leadSprite.stats[7]], "#");
            } else {
                hudText = GameCanvas.split("#", "#");
            }
        }
    }

    /**
     * Returns the slot array itself, so callers see later setHint writes and their own changes
     * reach it.
     */
    public static final int[] getOverrides() {
        return overrides;
    }

    /**
     * Resets only slots 3, 16 and 7; the other slots keep their values.
     */
    public static void clearOverrides() {
        overrides[3] = 0;
        overrides[16] = 0;
        overrides[7] = 0;
    }

    // applies an area effect from the given sprite to every sprite in range with a clear line

    public static void applyBlast(Sprite self) {
        short damage = self.stats[2];
        short selfX = self.posX;
        short selfY = self.posY;

        short damageFlags;
        int radius;

        // A stats[1] of 3 gives flags 1024 and radius 100; otherwise the damage value gets bit
        // 0x800 and radius 50.
        if (self.stats[1] == 3) {
            damageFlags = 1024;
            radius = 100;

        } else {
            damageFlags = (short) (damage | 0x800);
            radius = 50;
        }

        // Cells overlapping a 300-pixel square around the source are scanned; cell indices come
        // from dividing by 128, with negatives clamped to 0.
        hitBox[0] = (short) (selfX - 150);
        hitBox[2] = (short) (selfX + 150);

        hitBox[1] = (short) (selfY - 150);
        hitBox[3] = (short) (selfY + 150);

        int row = hitBox[1] / 128;

        if (row < 0) {
            row = 0;
        }

        int col = hitBox[0] / 128;

        if (col < 0) {
            col = 0;
        }

        for (; row < rowY.length && rowY[row] <= hitBox[3]; row++) {
            for (int c = col; c < columnX.length && columnX[c] <= hitBox[2]; c++) {
                Sprite cur = grid[row][c];

                while (cur != null) {
                    Sprite other = cur;
                    // The next link is read before other is handled.
                    cur = cur.nextInCell;

                    // Sprites whose kind equals the source's stats[6] are skipped.
                    if (self.stats[6] == other.kind) {
                        continue;
                    }

                    int dx = other.posX - selfX;
                    int adx = dx < 0 ? -dx : dx;

                    int dy = other.posY - selfY;

                    // Targets below the source are measured 28 pixels closer.
                    if (dy > 0) {
                        dy -= 28;
                    }

                    int ady = dy < 0 ? -dy : dy;

                    // Distance estimate without a square root: the sum of both axes minus 1/2 and
                    // 1/4 of the smaller axis, plus 1/16 of it; for (30, 40) it gives 70 - 15 - 7
                    // + 1 = 49, against a true 50.
                    int minAxis = adx > ady ? ady : adx;
                    int minHalf = minAxis >> 1;
                    int minQuarter = minHalf >> 1;
                    int minSixteenth = minAxis >> 4;
                    int dist = adx + ady - minHalf - minQuarter + minSixteenth;

                    // A hit needs a clear line as well as range; a stats[1] of 2 also pushes the
                    // target along the blast direction.
                    if (dist < radius
                            && !isLineBlocked(selfX, selfY, other.posX, other.posY, 6, 55, lineTrace)) {
                        if (self.stats[1] == 2) {
                            other.dash(directionOf(dx, dy), 32);
                        }

                        other.applyDamage(self, damageFlags);
                    }

                    // Separately, an active kind-1 sprite with flag 8 within 150 is sent message
                    // 9, without a line check.
                    if (dist < 150 && other.isActive()
                            && other.kind == 1
                            && (other.flags & 8) == 8) {
                        other.onMessage(9, other.groupId, other.groupId);
                        GameCanvas.showMessage((short) 11, (byte) 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Scans the grid cells around the view, runs area triggers, picks Unit.target and the cursor
     * type, and links every scanned sprite into the draw list. It reads viewBounds, so it runs
     * after updateScroll in each tick.
     */
    public static void buildSortedList() {
        // The scan reaches 60 pixels beyond the view vertically and 30 horizontally, so sprites
        // partly inside the view are included.
        int row = (viewBounds[1] - 60) / 128;

        if (row < 0) {
            row = 0;
        }

        int col = (viewBounds[0] - 30) / 128;

        if (col < 0) {
            col = 0;
        }

        // headList counts the slots used; the back list, the y-sorted list and the front list are
        // kept apart and joined at the end.
        short headList = 0;
        short sortedHead = -1;
        short sortedTail = -1;
        short backHead = -1;
        short backTail = -1;
        short frontHead = -1;
        short frontTail = -1;

        // The target and cursor are worked out from scratch on each call.
        Unit.target = null;
        Unit.cursorType = 0;

        int bestState = 0;

        for (; row < rowY.length && rowY[row] <= viewBounds[3] + 60; row++) {
            for (int c = col; c < columnX.length && columnX[c] <= viewBounds[2] + 30; c++) {
                Sprite cur = grid[row][c];

                while (cur != null) {
                    Sprite item = cur;
                    cur = cur.nextInCell;

                    // A kind-24 sprite with flag 16 is activated while the head unit stands inside
                    // its box.
                    if (item.kind == 24) {
                        if ((item.flags & 16) == 16
                                && pointInBox(item.getBounds(), Unit.head.posX, Unit.head.posY)) {
                            item.activate(true);
                        }

                    } else if (item.kind == 11) {
                        // A kind-11 trigger fires in phase 0 when no turn check is pending: it
                        // leaves the grid, sends its notifications, and activates itself if flag
                        // 1024 is set. Kind-11 sprites never enter the draw list, and an exception
                        // here only skips the sprite.
                        try {
                            if (missionPhase == 0
                                    && !turnPending
                                    && (item.flags & 16) == 16
                                    && pointInBox(item.getBounds(), Unit.head.posX, Unit.head.posY)) {
                                item.removeFromGrid();
                                item.notifyTarget(5, item.groupId);
                                item.notifyTarget(1, item.groupId);
                                item.notifyTarget(2, item.groupId);
                                item.notifyTarget(3, item.groupId);
                                item.notifyTarget(9, item.groupId);

                                if ((item.flags & 1024) != 0) {
                                    item.activate(true);
                                }

                                item.notifyTarget(4, item.groupId);
                            }

                            continue;

                        } catch (Exception e) {
                            continue;
                        }

                    }

                    // Kind-3 sprites with status 0 are recorded as type-1 hints.
                    if (item.kind == 3 && item.getStatus() == 0) {
                        addHint(item, 1);
                    }

                    if (Unit.head != null && item.isActive() && item.kind != 0) {
                        // For an enemy, bestState ranks the cursor. With the player position in
                        // its box it is 0 if the enemy has not used ranged and both lines from the
                        // head unit are blocked, 3 if the player is above its body, and 2
                        // otherwise. Within 14 of its body it is 0 or 1.
                        if (item.kind == 1) {
                            Enemy enemy = (Enemy) item;

                            if (Unit.player.isNear(item.posX, item.posY - 16, 30)) {
                                Unit.skipInput = true;
                            }

                            Sprite candidate;

                            if (pointInBox(item.getBounds(), Unit.player.posX, Unit.player.posY)) {
                                candidate = item;

                                if (!enemy.usedRanged
                                        && isLineBlocked(Unit.head.posX, Unit.head.posY, Unit.player.posX, Unit.player.posY, 6, 55, lineTrace)
                                        && isLineBlocked(Unit.head.posX, Unit.head.posY, item.posX, item.posY, 6, 55, lineTrace)) {
                                    bestState = 0;
                                } else if (Unit.player.posY < item.posY - 28) {
                                    bestState = 3;
                                } else {
                                    bestState = 2;
                                }

                            } else if (Unit.player.isNear(item.posX, item.posY - 16, 14)) {
                                candidate = item;

                                if (!enemy.usedRanged
                                        && isLineBlocked(Unit.head.posX, Unit.head.posY, Unit.player.posX, Unit.player.posY, 6, 55, lineTrace)) {
                                    bestState = 0;
                                } else {
                                    bestState = 1;
                                }

                            } else {
                                candidate = null;
                            }

                            if (candidate != null) {
                                int aimScore;

                                // aimScore is the range given to isNear: 30 when the enemy faces
                                // the head unit, 40 otherwise and -1 in mode 2; if the head unit
                                // is within it, the state becomes 4.
                                if (Unit.mode == 2) {
                                    aimScore = -1;
                                } else if (isHeadingToward(item.direction, Unit.head.posX - item.posX, Unit.head.posY - item.posY)) {
                                    aimScore = 30;
                                } else {
                                    aimScore = 40;
                                }

                                if (item.isNear(Unit.head.posX, Unit.head.posY, aimScore)) {
                                    bestState = 4;
                                }

                                // The highest state wins, and on a tie the later enemy replaces
                                // the earlier one.
                                if (bestState >= Unit.cursorType) {
                                    Unit.target = candidate;
                                    Unit.cursorType = (byte) bestState;
                                }
                            }

                        } else if (Unit.target == null
                                && Unit.mode != 2
                                && pointInBox(item.getBounds(), Unit.player.posX, Unit.player.posY)) {
                            // Other active non-unit sprites become the target only when no target
                            // is set yet and the player position is inside their box.
                            Unit.target = item;
                            Unit.skipInput = true;
                        }
                    }

                    sortedSprites[headList] = item;

                    // Flag-64 sprites are pushed onto the front of the back list, so they end up
                    // in reverse scan order.
                    if ((item.flags & 64) != 0) {
                        if (backHead < 0) {
                            sortNext[headList] = -1;
                            backHead = backTail = headList;
                        } else {
                            sortNext[headList] = backHead;
                            backHead = headList;
                        }

                    } else if ((item.flags & 128) != 0) {
                        // Flag-128 sprites are appended to the front list in scan order.
                        if (frontTail < 0) {
                            sortNext[headList] = -1;
                            frontTail = frontHead = headList;

                        } else {
                            sortNext[headList] = -1;
                            sortNext[frontTail] = headList;
                            frontTail = headList;
                        }

                    } else if (sortedHead < 0) {
                        sortNext[headList] = -1;
                        sortedTail = sortedHead = headList;

                    } else {
                        // Other sprites are inserted by ascending posY after any equal entries;
                        // kinds 0 and 7 compare 2 pixels higher, so a unit at posY 50 goes before
                        // an object at 50 but after one at 40.
                        short prevSlot = -1;
                        int sortY = item.posY;

                        if (item.kind == 0 || item.kind == 7) {
                            sortY -= 2;
                        }

                        short walker = sortedHead;

                        while (walker >= 0 && sortY >= sortedSprites[walker].posY) {
                            prevSlot = walker;
                            walker = sortNext[walker];
                        }

                        sortNext[headList] = walker;

                        if (prevSlot < 0) {
                            sortedHead = headList;
                        } else {
                            sortNext[prevSlot] = headList;
                        }

                        if (walker < 0) {
                            sortedTail = headList;
                        }
                    }

                    headList++;
                }
            }
        }

        // The lists are joined as back, sorted, front; a frontHead of -1 ends the list, and
        // sortHead stays -1 when nothing was scanned.
        sortHead = -1;

        if (backHead >= 0) {
            sortHead = backHead;

            if (sortedHead >= 0) {
                sortNext[backTail] = sortedHead;
                sortNext[sortedTail] = frontHead;
            } else {
                sortNext[backTail] = frontHead;
            }

        } else if (sortedHead >= 0) {
            sortHead = sortedHead;
            sortNext[sortedTail] = frontHead;

        } else if (frontHead >= 0) {
            sortHead = frontHead;
        }

    }

    // stores a checkpoint that restoreSnapshot() can return to
    public static void saveSnapshot(int index) {
        // When the checkpoint sprite's stats[3] is not negative, it names a sprite that is
        // switched on with flag 16 and placed in the active list and the grid; restoreSnapshot
        // repeats this.
        deltaX = sprites[index].stats[3];

        if (deltaX >= 0) {
            sprites[deltaX].flags |= 16;
            sprites[deltaX].addToList();
            sprites[deltaX].insertIntoGrid();
        }

        saveBuffer[0] = (short) index;
        saveBuffer[1] = Unit.liveCount;
        // The lead's groupId is stored and later used directly as an index into sprites.
        saveBuffer[2] = leadSprite.groupId;
        saveBuffer[3] = (short) Sprite.hostageCount;
        saveBuffer[4] = (short) Sprite.bombCount;
        saveBuffer[5] = (short) Sprite.enemyCount;
        saveBuffer[6] = (short) Sprite.joinCount;

        // Copies of the tallies and the four unit slots let a retry return them to this point.
        System.arraycopy(stats, 0, savedStats, 0, 11);
        System.arraycopy(Unit.slotFlags, 0, savedSlots, 0, 4);

        hasSave = true;
    }

    // restores the last checkpoint, with a score penalty
    public static void restoreSnapshot() {
        // Without a checkpoint nothing changes.
        if (!hasSave) {
            return;
        }

        retryCount++;
        leadSprite = sprites[saveBuffer[2]];
        missionPhase = 0;

        Sprite restored = sprites[saveBuffer[0]];
        Sprite.hostageCount = saveBuffer[3];
        Sprite.bombCount = saveBuffer[4];
        Sprite.enemyCount = saveBuffer[5];
        Sprite.joinCount = saveBuffer[6];

        // Every unit leaves the grid and the chain head is cleared before the units are placed
        // again.
        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
            unit.removeFromGrid();
        }

        Unit.restart = true;
        Unit.head = null;

        // Each positive slot names a unit index once bit 0x0800 is masked off; slot k uses
        // direction (k << 1) & 7, so slots 0 to 3 take directions 0, 2, 4 and 6, placed three
        // times that direction's delta from the checkpoint.
        for (int k = 0; k < savedSlots.length; k++) {
            short slotValue = savedSlots[k];

            if (slotValue > 0) {
                int dirIndex = (k << 1) & 7;
                Unit unit = (Unit) sprites[slotValue & ~0x0800];

                unit.posX = (short) (restored.posX + Sprite.dirDeltaX[dirIndex] * 3);
                unit.posY = (short) (restored.posY + Sprite.dirDeltaY[dirIndex] * 3);

                // Sets bits 0x208 and clears bit 0x400 on each placed unit.
                unit.flags |= 0x208;
                unit.flags &= ~0x0400;

                unit.removeFromGrid();
                unit.update();
            }
        }

        // Slots marked with bit 0x0800 are then given 200 damage and taken out of the grid and the
        // lists.
        for (int k = 0; k < savedSlots.length; k++) {
            short slotValue = savedSlots[k];

            if (slotValue > 0 && (slotValue & 0x0800) == 2048) {
                Unit unit = (Unit) sprites[slotValue & ~0x0800];
                unit.applyDamage(null, 200);
                unit.removeFromGrid();
                unit.removeFromList();

                activeActors.removeElement(unit);
            }
        }

        setHint(0, 3);

        // The checkpoint's stats[2] is notified, its stats[1] names a sprite whose flag 16 is
        // cleared (-17 is ~16), and its stats[3] is switched on as in saveSnapshot; the checkpoint
        // itself is then removed.
        if (restored.stats[2] >= 0) {
            restored.notifyTarget(2, restored.groupId);
        }

        if (restored.stats[1] >= 0) {
            sprites[restored.stats[1]].flags &= -17;
        }

        deltaX = restored.stats[3];

        if (deltaX >= 0) {
            sprites[deltaX].flags |= 16;
            sprites[deltaX].addToList();
            sprites[deltaX].insertIntoGrid();
        }

        restored.removeFromGrid();

        restored.removeFromList();

        System.arraycopy(savedSlots, 0, Unit.slotFlags, 0, 4);

        Unit.player.posX = Unit.head.posX;
        Unit.player.posY = Unit.head.posY;
        // The penalty is taken from the saved copy, so each retry from the same checkpoint costs
        // another 2000: a saved 500 becomes -1500, then -3500, and never goes below -10000.
        savedStats[0] -= 2000;

        if (savedStats[0] < -10000) {
            savedStats[0] = -10000;
        }

        System.arraycopy(savedStats, 0, stats, 0, 11);
        setStepTarget(Unit.head.posX, Unit.head.posY, 1, 2);
    }

    // Enables or disables a navigation edge (used for pathfinding obstacles)
    public static void setEdgeEnabled(int edge, boolean enabled) {
        // edgeOfRecord gives the edge index; an unchanged state returns early so the queue is not
        // reset.
        byte node = edgeOfRecord[edge];

        if (edgeEnabled[node] == enabled) {
            return;
        }

        edgeEnabled[node] = enabled;

        // The queue restarts with only the edge's two end nodes, and computePathsFrom queues each
        // neighbour not yet queued, so the update spreads one node per tick. For a chain 0-1-2-3
        // with edge 1-2 toggled, rows are rebuilt in the order 1, 2, 0, 3, and other rows keep
        // their old routes until then.
        for (int k = 0; k < pathQueue.length; k++) {
            nodeQueued[k] = false;
        }

        pathReadIndex = 0;
        pathCount = 0;
        pathQueue[pathCount++] = edgeFrom[node];
        nodeQueued[edgeFrom[node]] = true;
        pathQueue[pathCount++] = edgeTo[node];
        nodeQueued[edgeTo[node]] = true;
    }

    // ================================================================
    // Navigation graph pathfinding (BFS)
    // ================================================================

    // recomputes the paths from one queued navigation node per tick
    private static void stepPathfinding() {
        // With the queue used up this does nothing until setEdgeEnabled refills it.
        if (pathReadIndex < pathCount) {
            computePathsFrom(pathQueue[pathReadIndex]);
            pathReadIndex++;
        }
    }

    // Pathfinding: BFS to compute shortest paths from one navigation node
    private static void computePathsFrom(int start) {
        // Rewrites row start only; every other node starts unreached, with cost 127 and no first
        // edge.
        for (byte n = 0; n < regionBoxes.length; n++) {
            nodeVisited[n] = false;
            pathNext[start][n] = -1;

            if (start == n) {
                pathCost[start][n] = 0;
            } else {
                pathCost[start][n] = 127;
            }
        }

        // Seed BFS with direct neighbors
        bfsHead = 0;
        bfsTail = 0;
        nodeVisited[start] = true;
        // Marking start as queued keeps its neighbours from queueing it back.
        nodeQueued[start] = true;

        for (byte n = 0; n < regionEdgeCount[start]; n++) {
            byte edge = regionEdges[start][n];

            if (!edgeEnabled[edge]) {
                continue;
            }

            byte other;

            if (edgeFrom[edge] != start) {
                other = edgeFrom[edge];
            } else {
                other = edgeTo[edge];
            }

            // Direct neighbours cost 1, and their first edge is the connecting edge; unqueued
            // neighbours join the work queue, which is how a change spreads.
            bfsQueue[bfsTail++] = other;
            nodeVisited[other] = true;

            pathCost[start][other] = 1;
            pathNext[start][other] = edge;

            if (!nodeQueued[other]) {
                pathQueue[pathCount++] = other;
                nodeQueued[other] = true;
            }
        }

        // BFS expansion
        while (bfsHead < bfsTail) {
            byte current = bfsQueue[bfsHead++];

            for (byte n = 0; n < regionEdgeCount[current]; n++) {
                byte edge = regionEdges[current][n];

                if (!edgeEnabled[edge]) {
                    continue;
                }

                byte other;

                if (edgeFrom[edge] != current) {
                    other = edgeFrom[edge];
                } else {
                    other = edgeTo[edge];
                }

                if (nodeVisited[other]) {
                    continue;
                }

                // Deeper nodes take the first edge of the node they were reached through, and BFS
                // order gives each the fewest hops. Because a node is never queued twice,
                // pathCount stays within the queue length.
                bfsQueue[bfsTail++] = other;
                nodeVisited[other] = true;

                pathCost[start][other] = (byte) (pathCost[start][current] + 1);
                pathNext[start][other] = pathNext[start][current];
            }
        }
    }

    // picks a walking direction toward the target, routing through the navigation graph; -1 if none
    public static byte chooseStep(Sprite self, int targetX, int targetY, int targetRegionA, int targetRegionB, boolean preferCw) {
        // Returns -1 at once when the target tile is blocked (masked flags above 1) or lies inside
        // a nearby sprite's box.
        if (getTileFlags(targetX, targetY, true, 0x37) > 1) {
            return -1;
        }

        for (int k = 0; k < nearbyCount; k++) {
            if (pointInBox(sprites[nearbyIndices[k]].getBounds(), targetX, targetY)) {
                return -1;
            }
        }

        // A sprite and a target can each stand in two overlapping regions, so up to four region
        // pairs are compared and the cheapest route is kept; negative regions are skipped.
        short bestCost = 127;
        short bestNext = -1;

        if (self.regionA >= 0) {
            if (targetRegionA >= 0) {
                short candidate = pathCost[self.regionA][targetRegionA];

                if (candidate < bestCost) {
                    bestCost = candidate;
                    bestNext = pathNext[self.regionA][targetRegionA];
                }
            }

            if (targetRegionB >= 0) {
                short candidate = pathCost[self.regionA][targetRegionB];

                if (candidate < bestCost) {
                    bestCost = candidate;
                    bestNext = pathNext[self.regionA][targetRegionB];
                }
            }
        }

        if (self.regionB >= 0) {
            if (targetRegionA >= 0) {
                short candidate = pathCost[self.regionB][targetRegionA];

                if (candidate < bestCost) {
                    bestCost = candidate;
                    bestNext = pathNext[self.regionB][targetRegionA];
                }
            }

            if (targetRegionB >= 0) {
                short candidate = pathCost[self.regionB][targetRegionB];

                if (candidate < bestCost) {
                    bestCost = candidate;
                    bestNext = pathNext[self.regionB][targetRegionB];
                }
            }
        }

        if (bestCost == 127) {
            return -1;
        }

        short selfX = self.posX;
        short selfY = self.posY;

        // Cost 0 means a shared region, so the walker heads straight for the target; otherwise it
        // heads for the portal of the route's first edge.
        if (bestCost > 0) {
            targetX = portalX[bestNext];
            targetY = portalY[bestNext];
        }

        deltaX = targetX - selfX;
        deltaY = targetY - selfY;

        bestDir = directionOf(deltaX, deltaY);

        targetTileX = (short) (targetX >> tileShift);
        tileY = (short) (targetY >> tileShift);

        if (targetTileX < 0
                || targetTileX > mapWidth - 1
                || tileY < 0
                || tileY > mapHeight - 1) {
            return -1;
        }

        tileX = (short) (selfX >> tileShift);
        fromTileY = (short) (selfY >> tileShift);

        // When the walker is already on the target tile, the raw direction is returned without
        // tile checks.
        if (targetTileX == tileX && tileY == fromTileY) {
            return bestDir;
        }

        if (getTileFlags(targetTileX, tileY, false, 0x37) > 1) {
            return -1;
        }

        byte[] order;

        // If the direction two steps past bestDir still has a positive share of the offset, the
        // clockwise order is tried first; otherwise the counter-clockwise order is.
        if (isHeadingToward(bestDir + 2 & 7, deltaX, deltaY)) {
            order = clockwiseDirs;
        } else {
            order = counterDirs;
        }

        // While the current move animation is before frame 5, the sprite keeps its present
        // direction, and a unit reads it from its overlay.
        if (!self.animFinished) {
            if (self.kind == 0) {
                if (((Unit) self).overlay.animFrame < 5) {
                    return ((Unit) self).overlay.direction;
                }

            } else if (self.kind == 1 && self.animFrame < 5) {
                return self.direction;
            }
        }

        int limit;

        // Units test tiles against 0x37 and other sprites against 0x3f, so bit 0x08 blocks only
        // non-units.
        if (self.kind == 0) {
            limit = 0x37;
        } else {
            limit = 0x3f;
        }

        int firstBlocked = 0;

        // The straight step is tested first, and a free even direction is taken at once; diagonals
        // and blocked straight steps go on to the neighbouring directions.
        for (int k = 0; k < order.length; k++) {
            int dir = bestDir + order[k] & 7;

            targetTileX = (short) (tileX + Sprite.dirDeltaX[dir]);
            tileY = (short) (fromTileY + Sprite.dirDeltaY[dir]);

            if (k == 0) {
                firstBlocked = getTileFlags(targetTileX, tileY, false, limit) > 1 ? 1 : 0;

                if ((bestDir & 1) == 0 && firstBlocked == 0) {
                    return bestDir;
                }

                continue;
            }

            if (getTileFlags(targetTileX, tileY, false, limit) > 1) {
                continue;
            }

            // For the two directions beside bestDir: if the straight step was blocked, the free
            // neighbour is used; if it was free, bestDir is kept. With bestDir 1 the clockwise
            // tries are 1, 2, 0, 3, 7, 4, 6; if 2 is blocked and 0 is free, 1 is returned.
            if (k < 3) {
                if (firstBlocked != 0) {
                    return (byte) dir;
                }

                return bestDir;
            }

            // Wider turns of two or three steps are returned as soon as one is free; the reverse
            // direction is never tried, and -1 means all seven were blocked.
            return (byte) dir;
        }

        return -1;
    }

    // advances the turn and mode transitions and checks the win and loss conditions
    public static void updateMission() {
        // Nothing changes while the end screen runs.
        if (state == 5) {
            return;
        }

        if (Unit.liveCount <= 0) {
            endLevel(Unit.head, -1);

        } else if (missionPhase == 3) {
            missionPhase = 0;
            turnPending = true;

        } else if (missionPhase == 2) {
            // After a completed stage the lead moves down the chain, skipping entries with a
            // negative stats[6]; passing the last entry wins the level.
            leadSprite = leadSprite.nextInCell;

            if (leadSprite == null) {
                endLevel(Unit.head, 1);
            } else {
                while (leadSprite.stats[6] < 0) {
                    leadSprite = leadSprite.nextInCell;
                }

                missionPhase = 0;
            }

        } else if (turnPending) {
            turnPending = false;
            missionPhase = 2;

            // Walks the stats[6] chain from the lead. Status 0 sets phase 0 but the walk goes on,
            // the first status of -1 loses the level at that sprite, and any other status counts
            // as done.
            for (short cur = leadSprite.stats[6]; cur >= 0; cur = sprites[cur].stats[6]) {
                int status = sprites[cur].getStatus();

                if (status == 0) {
                    missionPhase = 0;
                    continue;
                }

                if (status != -1) {
                    continue;
                }

                endLevel(sprites[cur], -1);
                break;
            }

            // When every entry is done, phase stays 2, hint 5 shows and state 3 runs for 200
            // ticks; the lead moves on the first simulated tick after that state ends.
            if (missionPhase == 2) {
                setHint(1, 5);
                setHint(0, 4);
                setState((byte) 3, 200);

                // A lead other than the root sends its five notifications; the root instead starts
                // timeLeft from its stats[9], or clears the timer when that value is negative.
                if (leadSprite != rootSprite) {
                    leadSprite.notifyTarget(1, leadSprite.groupId);
                    leadSprite.notifyTarget(2, leadSprite.groupId);
                    leadSprite.notifyTarget(3, leadSprite.groupId);
                    leadSprite.notifyTarget(5, leadSprite.groupId);
                    leadSprite.notifyTarget(4, leadSprite.groupId);

                } else {
                    deltaX = leadSprite.stats[9];

                    if (deltaX >= 0) {
                        timeLeft = (short) deltaX;
                        setHint(1, 17);
                    } else {
                        timeLeft = -1;
                        setHint(0, 17);
                    }

                }
            }
        }
    }

    // ends the level: 1 = won, -1 = lost
    public static void endLevel(Sprite target, int outcome) {
        // The view is scheduled before missionPhase changes, because setStepTarget ignores calls
        // once the phase is -1.
        if (target != null) {
            setStepTarget(target.posX, target.posY, 4, 2);
        }

        Unit.selected = null;

        // Slot 15 takes 1 for a win and 2 for any other outcome.
        setHint(outcome == 1 ? 1 : 2, 15);

        missionPhase = outcome;

        // A win shows the end state for 20 ticks and records the live unit count in stats[9] and
        // the active units' hp in stats[10]; a loss runs 50 ticks, and other outcome values do
        // neither.
        if (outcome == 1) {
            GameCanvas.playSound(1, 1);
            setState((byte) 5, 20);
            stats[9] = Unit.liveCount;

            for (Unit unit = Unit.head; unit != null && unit.isActive(); unit = unit.next) {
                stats[10] += unit.hp;
            }

        } else if (outcome == -1) {
            GameCanvas.playSound(2, 1);
            setState((byte) 5, 50);
        }

        setHint(0, 6);
        setHint(0, 10);
    }

    // Sets tile flags in a rectangular region (bitwise OR or AND-NOT)
    public static void setTileFlags(int x1, int y1, int x2, int y2, int flag, boolean clear) {
        // Both corners are pixel coordinates and inclusive: with tileShift 4, (0, 0) to (31, 15)
        // covers tiles 0 and 1 of row 0. Indices are not range-checked, so the rectangle must lie
        // inside the map.
        int tx1 = x1 >> tileShift;
        int ty1 = y1 >> tileShift;
        int tx2 = x2 >> tileShift;
        int ty2 = y2 >> tileShift;
        int index = mapWidth * ty1 + tx1;
        int startX = tx1;

        // Inverting the flag lets the AND remove exactly those bits.
        if (clear) {
            flag ^= 0xffffffff;
        }

        for (; ty1 <= ty2; ty1++) {
            int rowIndex = index;

            for (int tx = startX; tx <= tx2; tx++) if (clear) {
                tileFlags[rowIndex++] &= flag;
            } else {
                tileFlags[rowIndex++] |= flag;
            }

            index += mapWidth;
        }

    }

    // Gets masked tile flags at pixel or tile coordinates; 7 outside the map
    public static byte getTileFlags(int x, int y, boolean inPixels, int mask) {
        if (inPixels) {
            x >>= tileShift;
            y >>= tileShift;
        }

        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return (byte) (tileFlags[y * mapWidth + x] & mask);
        }

        // The 7 is returned unmasked and is above both the 1 that chooseStep treats as blocked and
        // the 6 passed to isLineBlocked here, so the area past the map edge always blocks.
        return 7;
    }

    // line-of-sight check between two world positions for obstacle blocking
    public static boolean isLineBlocked(int x1, int y1, int x2, int y2, int maxFlags, int mask, int[] outPos) {
        deltaX = x2 - x1;
        deltaY = y2 - y1;

        // Samples every half tile along the longer axis, plus one: with tileShift 4 and a 64 by 16
        // offset, 4 tiles give 9 samples, and the last lands on the end point.
        int steps = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;

        steps += 1;

        int curX;
        // Positions carry 12 fraction bits so the small steps add up without drift.
        outPos[0] = curX = x1 << 12;

        int curY;
        outPos[1] = curY = y1 << 12;

        int stepX = (deltaX << 12) / steps;
        int stepY = (deltaY << 12) / steps;

        int probeX = curX + stepX;
        int probeY = curY + stepY;

        // The first sample always uses mask 0x37; the rest use the caller's mask.
        if (getTileFlags(probeX >> 12, probeY >> 12, true, 0x37) > maxFlags) {
            return true;
        }

        for (int k = 0; k < steps - 1; k++) {
            probeX += stepX;
            probeY += stepY;

            // outPos trails the probe by one sample, so when the line is blocked it holds the
            // sample before the blocking one (the start if the first probe blocks), still in
            // 12-bit fixed point. When the line is clear it becomes the end point in pixels.
            outPos[0] += stepX;
            outPos[1] += stepY;

            if (getTileFlags(probeX >> 12, probeY >> 12, true, mask) > maxFlags) {
                return true;
            }
        }

        outPos[0] = x2;
        outPos[1] = y2;

        return false;
    }

    /**
     * Updates a walker's pair of regions for position (x, y), starting from its current pair; slot
     * 1 is a second overlapping region and -1 means none. Returns the shared foundRegions array.
     */
    public static byte[] findRegions(int x, int y, int currentA, int currentB) {
        foundRegions[0] = (byte) currentA;
        foundRegions[1] = (byte) currentB;

        // With two regions, the one the point has left is dropped, B checked first; if the point
        // left A, B moves into slot 0.
        if (currentB >= 0) {
            if (!pointInBox(regionBoxes[currentB], x, y)) {
                foundRegions[1] = -1;
            } else if (!pointInBox(regionBoxes[currentA], x, y)) {
                foundRegions[0] = (byte) currentB;
                foundRegions[1] = -1;
            }

        } else {
            // With one region only the neighbours across its edges are tested. The first neighbour
            // that holds the point becomes the second region if the point is still in A, or
            // replaces A otherwise; if none holds it, the pair comes back unchanged.
            if (currentA >= 0) {
                for (short k = 0; k < regionEdgeCount[currentA]; k++) {
                    byte other;

                    if (currentA != edgeFrom[regionEdges[currentA][k]]) {
                        other = edgeFrom[regionEdges[currentA][k]];
                    } else {
                        other = edgeTo[regionEdges[currentA][k]];
                    }

                    if (pointInBox(regionBoxes[other], x, y)) {
                        if (pointInBox(regionBoxes[currentA], x, y)) {
                            foundRegions[1] = (byte) other;
                            return foundRegions;
                        }

                        foundRegions[0] = (byte) other;
                        return foundRegions;
                    }
                }

                return foundRegions;
            }

            // With no region a full scan keeps the first two boxes that contain the point; if none
            // does, both slots stay -1.
            int found = 0;

            for (byte n = 0; n < regionBoxes.length; n++) {
                if (!pointInBox(regionBoxes[n], x, y)) {
                    continue;
                }

                foundRegions[found++] = n;

                if (found >= 2) {
                    break;
                }
            }
        }

        return foundRegions;
    }

    // queues a view waypoint; the first one also records the current view centre
    public static void addWaypoint(int wx, int wy, int dir) {
        // The count is capped at 7.
        if (waypointCount >= 7) {
            return;
        }

        int slot;

        // The first call stores the current view centre, keeps the requested point in deltaX and
        // deltaY, and recurses to add it.
        if (waypointCount == 0) {
            deltaX = wx;
            deltaY = wy;
            wx = viewX + 88;
            wy = viewY + 93;
            slot = 0;
        } else {
            // Later calls shift the last waypoint up one slot and write the new point before it,
            // so the first call's view centre always stays last. Two calls give [p1, centre] and a
            // third gives [p1, p2, centre], so the view tours the points and then returns.
            waypointX[waypointCount] = waypointX[waypointCount - 1];
            waypointY[waypointCount] = waypointY[waypointCount - 1];
            waypointDir[waypointCount] = waypointDir[waypointCount - 1];
            slot = waypointCount - 1;
        }

        // Centres are clamped to 88..maxX+87 and 93..maxY+92, the range in which the view stays on
        // the map.
        if (wx < 88) {
            wx = 88;
        } else if (wx >= maxX + 88) {
            wx = maxX + 88 - 1;
        }

        waypointX[slot] = (short) wx;

        if (wy < 93) {
            wy = 93;
        } else if (wy >= maxY + 93) {
            wy = maxY + 93 - 1;
        }

        waypointY[slot] = (short) wy;

        waypointCount++;

        // The view-centre entry gets direction 3, and each added point keeps the given dir.
        if (waypointCount == 1) {
            waypointDir[slot] = 3;
            addWaypoint(deltaX, deltaY, dir);

        } else {
            waypointDir[slot] = (byte) dir;
        }

    }

    // Appends one event marker position (capped at 10)
    public static void addEvent(short x, short y) {
        // Events past ten are dropped; within this class eventCount is reset only by clearLevel.
        if (eventCount < 10) {
            eventX[eventCount] = x;
            eventY[eventCount] = y;
            eventCount++;
        }
    }

    // Appends a sprite position + type to the hint list (capped at 10)
    public static void addHint(Sprite sprite, int hintType) {
        if (hintCount < 10) {
            hints[hintCount][0] = sprite.posX;
            hints[hintCount][1] = sprite.posY;
            hints[hintCount][2] = (short) hintType;
            hintCount++;

            // A hint type whose low byte is 3 also sets hasHint; both are cleared on each
            // simulated tick.
            if ((hintType & 0xff) == 3) {
                hasHint = true;
            }

        }
    }

    /**
     * The box is [left, top, right, bottom] with inclusive edges, so (10, 5) is inside [0, 0, 10,
     * 10].
     */
    public static boolean pointInBox(short[] box, int x, int y) {
        if (x < box[0]) {
            return false;
        }

        if (x > box[2]) {
            return false;
        }

        if (y < box[1]) {
            return false;
        }

        if (y > box[3]) {
            return false;
        }

        return true;
    }

    /**
     * Same box layout; boxes that only share an edge count as overlapping.
     */
    public static boolean boxesOverlap(short[] a, short[] b) {
        if (a[2] < b[0]) {
            return false;
        }

        if (a[0] > b[2]) {
            return false;
        }

        if (a[3] < b[1]) {
            return false;
        }

        if (a[1] > b[3]) {
            return false;
        }

        return true;
    }
    
    /**
     * Maps an offset to one of eight directions: 0 for negative y, 2 for positive x, 4 for
     * positive y, 6 for negative x, and odd values for the diagonals between them. A zero offset
     * gives 0. Off the axes, |dy| * 256 / |dx| decides: (10, 3) gives 76 and direction 2, (10, 5)
     * gives 128 and 3, and (3, 10) gives 853 and 4. Overwrites absDeltaX and absDeltaY.
     */
    public static byte directionOf(int dx, int dy) {
        int dir;

        if (dx == 0) {
            if (dy > 0) {
                dir = 4;
            } else {
                dir = 0;
            }

        } else if (dy == 0) {
            if (dx > 0) {
                dir = 2;
            } else {
                dir = 6;
            }

        } else {
            absDeltaX = dx > 0 ? dx : -dx;
            absDeltaY = dy > 0 ? dy : -dy;

            int ratio = (absDeltaY << 8) / absDeltaX;

            if (ratio < 106) {
                if (dx > 0) {
                    dir = 2;
                } else {
                    dir = 6;
                }

            } else if (ratio < 618) {
                if (dx > 0) {
                    if (dy > 0) {
                        dir = 3;
                    } else {
                        dir = 1;
                    }
                } else if (dy < 0) {
                    dir = 7;
                } else {
                    dir = 5;
                }

            } else if (dy > 0) {
                dir = 4;
            } else {
                dir = 0;
            }

        }

        return (byte) dir;
    }

    // Checks if a direction vector is roughly toward a target offset
    public static boolean isHeadingToward(int dir, int dx, int dy) {
        // Each axis of the offset is kept, negated or zeroed according to the sign of that axis in
        // the direction's dirDelta entry; the result is true when the remaining sum is positive,
        // so a zero offset gives false.
        if (Sprite.dirDeltaX[dir] < 0) {
            dx = -dx;
        } else if (Sprite.dirDeltaX[dir] == 0) {
            dx = 0;
        }

        if (Sprite.dirDeltaY[dir] < 0) {
            dy = -dy;
        } else if (Sprite.dirDeltaY[dir] == 0) {
            dy = 0;
        }

        return dx + dy > 0;
    }

    // Returns true if the bit at 'bit' is set in abilityFlags
    public static boolean hasAbility(int bit) {
        return (abilityFlags & 1 << bit) != 0;
    }

    // folds the tallied counters into the score in stats[0]
    public static void computeScore() {
        // stats[1] is subtracted and the other counters are added with fixed weights, so 3
        // survivors and 250 total hp add 3000 + 2500. Each call adds them again, and a negative
        // total becomes 0.
        stats[0] -= stats[1];
        stats[0] += stats[2] * 100 + stats[3] * 50 + stats[4] * 100;
        stats[0] += stats[5] * 200 + stats[6] * 150 + stats[7] * 300;
        stats[0] += stats[9] * 1000 + stats[10] * 10;
        stats[0] += stats[8] * 1000;

        if (stats[0] < 0) {
            stats[0] = 0;
        }

    }
}
