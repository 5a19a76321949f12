/*
 * Calls the static rules of GameWorld and GameCanvas directly, with no host: directions, line of
 * sight, region routing, string splitting, sprite records and the score. The map, region and stats
 * state is static and shared, so each test first sets up what it reads through map() or regions().
 * Because computePathsFrom is private, the route tests reach it through reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

// The rules the jobs rest on, run on the game's classes directly (no host needed)
public class WorldRulesTest {

  @Test
  public void directionsAndHeadings() {
    // Eight directions, clockwise from 0 for up: (40, -5) is mostly right, giving 2; (10, 10)
    // gives 3; (3, 40) gives 4; and (-10, -10) gives 7.
    assertEquals(0, GameWorld.directionOf(0, -9));
    assertEquals(2, GameWorld.directionOf(40, -5));
    assertEquals(3, GameWorld.directionOf(10, 10));
    assertEquals(4, GameWorld.directionOf(3, 40));
    assertEquals(7, GameWorld.directionOf(-10, -10));
    assertTrue(GameWorld.isHeadingToward(1, 3, -3));
    assertFalse(GameWorld.isHeadingToward(1, -1, 5));
    assertFalse(GameWorld.isHeadingToward(2, 0, 50));
  }

  // 20x20 tiles of floor, with one tile row changed by the caller
  static void map(int row, int flag) {
    // A tileShift of 4 goes with 16 px tiles; a tile's flags sit at row * 20 + column.
    GameWorld.mapWidth = GameWorld.mapHeight = 20;
    GameWorld.tileShift = 4;
    GameWorld.tileSize = 16;
    GameWorld.tileFlags = new byte[400];
    for (int x = 0; x < 20; x++) {
      GameWorld.tileFlags[row * 20 + x] = (byte) flag;
    }
  }

  @Test
  public void sightIsBlockedByWallsAndBlockersOnly() {
    int[] out = new int[2];
    map(5, 7);
    // Row 5 spans y 80 to 95. The line down x = 40 crosses it and is blocked at flag 7, while the
    // line to (200, 60) stays above it, is clear and leaves its end point in out.
    assertTrue(GameWorld.isLineBlocked(40, 40, 40, 150, 6, 55, out));
    assertFalse(GameWorld.isLineBlocked(40, 40, 200, 60, 6, 55, out));
    assertArrayEquals(new int[] {200, 60}, out);
    // Flag 6 lets sight through where 7 and 0x20 block it; 6 differs from 7 only in its value-1
    // bit.
    map(5, 6);
    assertFalse(GameWorld.isLineBlocked(40, 40, 40, 150, 6, 55, out));
    map(5, 0x20);
    assertTrue(GameWorld.isLineBlocked(40, 40, 40, 150, 6, 55, out));
  }

  // regions: 0 top left, 1 top right, 2 bottom right; edges 0-1 and 1-2
  static void regions() throws Exception {
    map(0, 0);
    // The boxes overlap at x 160 to 175 between regions 0 and 1, and at y 128 to 143 between
    // regions 1 and 2, where the two portals lie.
    GameWorld.regionBoxes = new short[][] {{0, 0, 175, 143}, {160, 0, 319, 143}, {160, 128, 319, 319}};
    GameWorld.regionEdgeCount = new byte[] {1, 2, 1};
    GameWorld.regionEdges = new byte[][] {{0}, {0, 1}, {1}};
    GameWorld.edgeEnabled = new boolean[] {true, true};
    GameWorld.portalX = new short[] {168, 240};
    GameWorld.portalY = new short[] {72, 136};
    GameWorld.edgeFrom = new byte[] {0, 1};
    GameWorld.edgeTo = new byte[] {1, 2};
    GameWorld.pathNext = new byte[3][3];
    GameWorld.pathCost = new byte[3][3];
    GameWorld.bfsQueue = new byte[3];
    GameWorld.nodeVisited = new boolean[3];
    // Every node starts marked as queued, and computePathsFrom then fills pathCost and pathNext
    // for each start node in turn.
    GameWorld.nodeQueued = new boolean[] {true, true, true};
    GameWorld.pathQueue = new byte[3];
    GameWorld.nearbyCount = 0;
    Method search = GameWorld.class.getDeclaredMethod("computePathsFrom", int.class);
    search.setAccessible(true);
    for (int n = 0; n < 3; n++) {
      search.invoke(null, n);
    }
  }

  static Sprite at(int x, int y) {
    Sprite s = new Sprite();
    s.kind = 2;
    s.posX = (short) x;
    s.posY = (short) y;
    // findRegions gives up to two regions for a point, with -1 as the second when the point lies
    // in just one.
    byte[] cells = GameWorld.findRegions(x, y, -1, -1);
    s.regionA = cells[0];
    s.regionB = cells[1];
    return s;
  }

  @Test
  public void stepsFollowTheShortestRouteFromEitherRegion() throws Exception {
    regions();
    // From region 0, region 2 is two edges away, and the first edge to take is edge 0.
    assertEquals(2, GameWorld.pathCost[0][2]);
    assertEquals(0, GameWorld.pathNext[0][2]);
    Sprite inOne = at(40, 72);
    assertEquals(-1, inOne.regionB);
    assertEquals(2, GameWorld.chooseStep(inOne, 240, 300, 2, -1, true));
    // (168, 40) lies in the overlap, so the unit holds regions 0 and 1, and the step may begin
    // from region 1.
    Sprite inTwo = at(168, 40);
    assertEquals(0, inTwo.regionA);
    assertEquals(1, inTwo.regionB);
    assertEquals(3, GameWorld.chooseStep(inTwo, 240, 300, 2, -1, true));
    // Tile row 18, column 15 covers (240, 300), the target; flagged 7, it makes chooseStep return
    // -1.
    GameWorld.tileFlags[18 * 20 + 15] = 7;
    assertEquals(-1, GameWorld.chooseStep(inTwo, 240, 300, 2, -1, true));
  }

  @Test
  public void aClosedEdgeCutsTheRoute() throws Exception {
    regions();
    // With edge 1 closed and the paths recomputed, region 2 is unreachable, shown by cost 127, and
    // chooseStep returns -1.
    GameWorld.edgeEnabled[1] = false;
    Method search = GameWorld.class.getDeclaredMethod("computePathsFrom", int.class);
    search.setAccessible(true);
    search.invoke(null, 0);
    search.invoke(null, 1);
    assertEquals(127, GameWorld.pathCost[0][2]);
    assertEquals(-1, GameWorld.chooseStep(at(168, 40), 240, 300, 2, -1, true));
  }

  @Test(timeout = 5000)
  public void splitKeepsEveryTerminatedPiece() {
    // Every piece ended by a delimiter is kept, empty ones included: "~x~~" gives "", "x" and "".
    assertArrayEquals(new String[] {"a", "b"}, GameCanvas.split("a#b#", "#"));
    assertArrayEquals(new String[] {"", "x", ""}, GameCanvas.split("~x~~", "~"));
    assertEquals(0, GameCanvas.split("", "#").length);
    // text after the last delimiter, or with none at all, is dropped
    assertArrayEquals(new String[] {"a"}, GameCanvas.split("a#b", "#"));
    assertEquals(0, GameCanvas.split("name", "#").length);
  }

  @Test
  public void recordsTakeTheirPrototypeAndOverrides() throws Exception {
    // Two prototypes: row 0 gives flags 0x100, animSet 2, bounds -10, -40, 10, 0 and kind 1; row 1
    // gives flags 0x200 and kind 22.
    GameCanvas.protoDefs = new short[][] {
      {0x100, 2, 8, -10, -40, 10, 0, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0},
      {0x200, 1, 0, -4, -4, 4, 4, 22, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0}};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);        // prototype 0, mask and animState given
    out.writeByte(0xc0);
    out.writeShort(0x1208);
    out.writeByte(12);
    out.writeShort(300);
    out.writeShort(200);
    out.writeShort(0xc001);  // stats[8] = -1 ... sign and magnitude
    out.writeShort(0x5005);  // stats[10] = 5
    out.writeByte(1);        // prototype 1, bounds given
    out.writeByte(0x20);
    out.writeShort(0);
    out.writeShort(0);
    out.writeShort(31);
    out.writeShort(0xfff0);
    out.writeShort(64);
    out.writeShort(48);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

    // The record reads prototype 0, whose kind 1 makes a Unit. The flags and animState come from
    // the stream, and the bounds from the prototype.
    Sprite unit = GameCanvas.readSprite(7, in, 13);
    assertTrue(unit instanceof Unit);
    assertEquals(7, unit.groupId);
    assertEquals(0x1208, unit.flags);
    assertEquals(2, unit.animSet);
    assertEquals(12, unit.animState);
    assertEquals(1, unit.kind);
    assertEquals(-1, unit.stats[8]);
    assertEquals(5, unit.stats[10]);
    assertArrayEquals(new short[] {-10, -40, 10, 0}, unit.boundsOffset);

    // Prototype 1 makes a plain Sprite; its bounds come from the stream, where 0xfff0 reads as
    // -16, and posX follows as 64.
    Sprite plain = GameCanvas.readSprite(-1, in, 14);
    assertEquals(Sprite.class, plain.getClass());
    assertEquals(22, plain.kind);
    assertEquals(0x200, plain.flags);
    assertArrayEquals(new short[] {0, 31, -16, 64}, new short[] {plain.boundsOffset[0], plain.boundsOffset[2], plain.boundsOffset[3], plain.posX});
    // Both records have used up every byte written.
    assertEquals(-1, in.read());
  }

  @Test
  public void theScoreSumsTheTallyAndNeverGoesBelowZero() {
    int[] tally = {100, 30, 3, 1, 1, 1, 1, 1, 2, 2, 350};
    System.arraycopy(tally, 0, GameWorld.stats, 0, 11);
    GameWorld.computeScore();
    // This tally sums to 8670.
    assertEquals(8670, GameWorld.stats[0]);
    java.util.Arrays.fill(GameWorld.stats, 0);
    // A tally with only stats[1] at 500 would go below zero, and the score is held at 0.
    GameWorld.stats[1] = 500;
    GameWorld.computeScore();
    assertEquals(0, GameWorld.stats[0]);
  }
}
