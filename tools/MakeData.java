/*
 * Builds every game resource as a byte array and writes it under src/main/resources, using
 * DataOutputStream for the binary layouts and ImageIO for the PNG images. main calls each builder
 * once and passes each result to write. The builders read shared static tables: the texts, the
 * prototype rows, the colours, the tile tables and the chapter list. Levels are described as named
 * records (regions, edges and sprites); level turns names into record or region positions before
 * writing. record and animSet hold the packed formats that common, proto and level share.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

// Writes the game's resources into src/main/resources (layouts: shared/DATA.md).
// Run from the project folder: java tools/MakeData.java
public class MakeData {

  /**
   * Ends in a slash because write appends the file name directly; main creates the folder first.
   */
  static final String OUT = "src/main/resources/";

  // ---------------------------------------------------------------- text

  static final String[] STRINGS = new String[128];
  static {
    // Without this fill, the unassigned slots (0, 28, 38, 50 and others) would be null, and text()
    // would append them as the word "null" instead of an empty entry between separators.
    java.util.Arrays.fill(STRINGS, "");
    String[] credits = {"Producer", "Design", "Programming", "Graphics", "Sound", "Level design",
        "Testing", "Localisation", "Marketing", "Thanks"};
    // The credits fill slots 1 to 10 and slot 0 stays empty.
    System.arraycopy(credits, 0, STRINGS, 1, 10);
    put(11, "PLAY", "UNLOCK", "SOUND", "HELP", "HIGH SCORES", "CREDITS", "EXIT");
    put(18, "RESUME", "RESTART", "QUIT", "SOUND", "EXIT GAME", "PRESS ANY KEY", "ON", "OFF",
        "MISSION", "LOADING");
    put(29, "MISSION REPORT", "TIME", "KILLS", "SQUAD", "NORMAL", "MELEE", "HEADSHOTS",
        "SURVIVORS", "HEALTH");
    put(39, "HELP", "ARROWS MOVE THE CURSOR.", "FIRE: MOVE, SHOOT OR ACT.", "0: TAKEDOWN MODE.",
        "STAR: SCOPE MODE.", "1 OR 7: THROW A FLASHBANG.", "3 OR 9: THROW A FRAG.",
        "AT A DOOR: UP OPENS, DOWN", "CANCELS, LEFT FLASH, RIGHT FRAG.", "RESCUE HOSTAGES, DEFUSE BOMBS.",
        "KEEP YOUR SQUAD ALIVE.");
    put(51, "BACK", "OK");
    put(54, "EXIT GAME?", "YES", "NO");
    put(58, "MISSION FAILED", "MISSION COMPLETE", "RETRY?");
    put(62, "Not possible");
    put(64, "Man down!", "Takedown!", "Headshot!");
    put(73, "Hostage in danger!", "Bomb in danger!", "Spotted!");
    put(77, "HOSTAGE RESCUED", "BOMB DEFUSED", "GRENADES FOUND", "CHECKPOINT", "BOMBS LEFT",
        "HOSTAGES LEFT", "BRAVO JOINS", "CHARLIE JOINS", "DELTA JOINS");
    put(91, "SCORE", "NEW RECORD", "CONGRATULATIONS", "RANK", "ENTER NAME");
    put(97, "GAME COMPLETE", "EVERY MISSION IS DONE.#THE SQUAD STANDS DOWN.#WELL DONE.#");
    put(100, "The door is locked", "ENEMIES LEFT", "ALARM!", "ENEMIES ALERTED#",
        "A HOSTAGE WAS KILLED#", "BOMB LEFT", "HOSTAGE LEFT", "MISSION UPDATE");
    put(109, "Copyright 2004 Bluefield", "All rights reserved.", "Thanks for playing!");
    put(113, "RIGHT SOFT KEY: PAUSE.", "GOOD LUCK!");
    put(116, "LAST BOMB DEFUSED", "LAST HOSTAGE SAFE");
    put(119, "Version");
    put(121, "MORE GAMES", "SETTINGS");
    put(123, "Orchard Media", "Squad");
    put(126, "LOCKED#", "UNLOCKED#");
  }

  /**
   * Copies the texts into consecutive slots from at. A later call that reaches an earlier slot
   * overwrites it, and going past slot 127 throws ArrayIndexOutOfBoundsException; the last call,
   * put(126, two texts), ends exactly at 127.
   */
  static void put(int at, String... texts) {
    System.arraycopy(texts, 0, STRINGS, at, texts.length);
  }

  // level texts: chapter names and briefings first (indices 0..3)
  static final String[] MAP_NAMES = {
    "OPERATION DAWN",
    "A GANG HOLDS AN OLD DEPOT.#THEY HAVE TAKEN HOSTAGES#AND SET BOMBS INSIDE.#"
      + "#YOUR SQUAD GOES IN AT DAWN.#CLEAR THE YARD, OPEN THE DOORS,#FREE THE HOSTAGES#"
      + "AND DEFUSE THE BOMBS.##MOVE QUIETLY: GUARDS WHO SEE#YOU RUN FOR THE ALARM.#"
      + "KEEP YOUR SQUAD TOGETHER.#",
    "OPERATION DUSK",
    "THE GANG LEADER HAS FLED NORTH.#HE WAITS IN A WAREHOUSE AT DUSK.##REACH THE WAREHOUSE#"
      + "BEFORE HE LEAVES.##TIME IS SHORT.#MOVE FAST AND STAY ALIVE.#GOOD LUCK.#",
    "ENTER THE DEPOT.#FIND THE HOSTAGES AND THE BOMBS.#",
    "ENTER THE DEPOT#FREE THE HOSTAGES#DEFUSE THE BOMBS#",
    "YOU ARE IN. FREE DR. KANE#AND DEFUSE THE FIRST BOMB.#",
    "THE SOUTH EAST ROOM IS OPEN.#FREE THE LAST HOSTAGE#AND DEFUSE THE LAST BOMB.#",
    "THE DEPOT IS CLEAR.#",
    "DR. KANE",
    "REACH THE NORTH EAST CORNER#BEFORE THE TIME RUNS OUT.#",
    "REACH THE NORTH EAST CORNER#BEFORE THE TIME RUNS OUT#",
    "YOU MADE IT.#",
    "THE GANG LEFT A BOMB IN#THE LOADING BAY. DEFUSE IT.#",
    "DEFUSE THE BOMB#IN THE LOADING BAY#",
    "THE BAY IS SAFE.#",
  };

  // ---------------------------------------------------------------- prototypes

  // animation sets
  static final int A_UNIT = 0, A_OVERLAY = 1, A_ENEMY = 2, A_DEATH = 3, A_ARMOUR = 4, A_HIT = 5,
      A_SHOT = 6, A_CURSOR = 7, A_ICONS = 8, A_BREACH = 9, A_HOSTAGE = 10, A_BOMB = 11,
      A_DOOR = 12, A_PLAIN = 13, A_MARK = 14;

  // prototypes: index = P_ constant
  static final int P_HIT = 0, P_SHOT = 1, P_CURSOR = 2, P_OVERLAY = 3, P_ICONS = 4, P_BREACH = 5,
      P_ARMOUR = 6, P_DEATH = 7, P_UNIT = 8, P_ENEMY = 9, P_FOG = 10, P_HOSTAGE = 11, P_BOMB = 12,
      P_DOOR = 13, P_OBJECTIVE = 14, P_TRIGGER = 15, P_PICKUP = 16, P_CHECKPOINT = 17;

  // {kind, mask, animSet, animState, x1, y1, x2, y2}
  static final int[][] PROTOS = {
    {14, 0, A_HIT, 0, 0, 0, 0, 0},
    {15, 0, A_SHOT, 1, -2, -2, 2, 2},
    {16, 0, A_CURSOR, 6, 0, 0, 0, 0},
    {17, 0, A_OVERLAY, 0, 0, 0, 0, 0},
    {18, 0, A_ICONS, 0, 0, 0, 0, 0},
    {19, 0, A_BREACH, 0, 0, 0, 0, 0},
    {20, 0, A_ARMOUR, 0, 0, 0, 0, 0},
    {21, 0, A_DEATH, 0, 0, 0, 0, 0},
    {0, 0x1228, A_UNIT, 8, -6, -24, 6, 0},
    {1, 0x328, A_ENEMY, 12, -10, -40, 10, 0},
    {2, 0x8, A_PLAIN, 0, 0, 0, 0, 0},
    {3, 0x618, A_HOSTAGE, 0, -8, -24, 8, 0},
    {5, 0x610, A_BOMB, 0, -8, -10, 8, 0},
    {7, 0x210, A_DOOR, 0, 0, 0, 0, 0},
    {10, 0x8, A_PLAIN, 0, 0, 0, 0, 0},
    {11, 0x210, A_PLAIN, 0, 0, 0, 0, 0},
    {22, 0x610, A_MARK, 0, -8, -10, 8, 2},
    {24, 0x210, A_MARK, 0, 0, 0, 0, 0},
  };

  /**
   * The file is one count byte (18 rows here) followed by one fixed-size record per PROTOS row.
   */
  static byte[] proto() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(PROTOS.length);
    for (int[] p : PROTOS) {
      // 23 is the number of shorts that follow in each record: 7 row fields, the kind, 10 link
      // slots and 5 zeros. Changing the layout means changing this number.
      out.writeByte(23);
      for (int k = 1; k < 8; k++) {
        // Fields 1 to 7 of the row (mask, animSet, animState, x1, y1, x2, y2) go first; the kind
        // in p[0] is moved after them.
        out.writeShort(p[k]);
      }
      out.writeShort(p[0]);             // stats[0] kind
      for (int k = 1; k <= 10; k++) {   // stats[1..10]: links, none
        out.writeShort(-1);
      }
      // Stats 11 to 15 start at zero for every prototype.
      for (int k = 11; k < 16; k++) {
        out.writeShort(0);
      }
    }
    return bytes.toByteArray();
  }

  // one sprite record (DATA.md 1.3), its length byte first; stats: pairs of index, value
  static void record(DataOutputStream out, int proto, int mask, int animState, int[] bounds,
      int x, int y, int... stats) throws IOException {
    // The record is built in its own buffer so that its size can be written before it (309).
    // Within the record, a negative mask or animState and null bounds are left out, and the flags
    // byte tells which fields are present.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream rec = new DataOutputStream(bytes);
    rec.writeByte(proto);
    rec.writeByte((mask >= 0 ? 0x80 : 0) | (animState >= 0 ? 0x40 : 0) | (bounds != null ? 0x20 : 0));
    if (mask >= 0) {
      rec.writeShort(mask);
    }
    if (animState >= 0) {
      rec.writeByte(animState);
    }
    if (bounds != null) {
      for (int b : bounds) {
        rec.writeShort(b);
      }
    }
    rec.writeShort(x);
    rec.writeShort(y);
    // Each stat packs into one short: bit 15 is the sign, bits 11 to 14 are the index (so 0..15),
    // and the low 11 bits are the magnitude (0..2047). For example, index 2 with value 34 gives
    // 0x1022, and index 2 with value -1 gives 0x9001. stats must hold whole pairs.
    for (int k = 0; k < stats.length; k += 2) {
      int v = stats[k + 1];
      rec.writeShort((v < 0 ? 0x8000 : 0) | (stats[k] << 11) | Math.abs(v));
    }
    // The length byte counts only the record bytes. A rifle shot record (proto, flags, x, y and
    // two stats) has 1+1+2+2+2+2 = 10 bytes.
    out.writeByte(bytes.size());
    bytes.writeTo(out);
  }

  // ---------------------------------------------------------------- common

  static final int[] COLOURS = {0x40b040, 0xd03030, 0x606060, 0xf0e040, 0xf0f0f0, 0xf08020, 0x40c0d0};
  /**
   * These are positions in COLOURS and so the image numbers that common() writes after the
   * animation sets: the unit image is green, the enemy image red, and so on.
   */
  static final int IMG_UNIT = 0, IMG_ENEMY = 1, IMG_GREY = 2, IMG_YELLOW = 3, IMG_WHITE = 4,
      IMG_ORANGE = 5, IMG_CYAN = 6;

  /**
   * Regions are x, y, width, height. With bodyFrames the standing 10x22 body is drawn at -5,-22,
   * which centres it above its point and puts its feet on it; the lying 22x8 body is drawn at
   * -11,-8.
   */
  static final int[] STAND = {0, 0, 10, 22}, LIE = {0, 0, 22, 8};

  // an animation set: its image, regions, frames (each one module: region, dx, dy) and,
  // for every state, the frame shown and the length of its sequence
  static void animSet(DataOutputStream out, int image, int[][] regions, int[][] frames,
      int[] stateFrames, int[] stateLengths) throws IOException {
    // Region values are written as single bytes, so sizes above 255 would lose their high bits.
    out.writeShort(0);
    out.writeShort(image);
    out.writeByte(regions.length);
    for (int[] r : regions) {
      for (int v : r) {
        out.writeByte(v);
      }
    }
    out.writeByte(frames.length);
    for (int[] f : frames) {
      // Each frame is written as its module count, then four bytes per module: region, a zero
      // byte, dx and dy. Offsets must fit a signed byte.
      out.writeByte(f.length / 3);
      for (int m = 0; m < f.length; m += 3) {
        out.writeByte(f[m]);
        out.writeByte(0);
        out.writeByte(f[m + 1]);
        out.writeByte(f[m + 2]);
      }
    }
    // Every state is its length followed by its frame index repeated that many times. For example,
    // frame 0 with length 8 gives the byte 8 and then eight zeros. stateLengths must be at least
    // as long as stateFrames.
    out.writeByte(stateFrames.length);
    for (int s = 0; s < stateFrames.length; s++) {
      out.writeByte(stateLengths[s]);
      for (int n = 0; n < stateLengths[s]; n++) {
        out.writeByte(stateFrames[s]);
      }
    }
  }

  // state values in runs: count, value, count, value...
  static int[] runs(int... pairs) {
    // The first pass sums the counts to size the array, and the second pass fills it. For example,
    // runs(48, 0, 8, 1) gives 48 zeros followed by 8 ones, 56 values in all.
    int total = 0;
    for (int k = 0; k < pairs.length; k += 2) {
      total += pairs[k];
    }
    int[] values = new int[total];
    int at = 0;
    for (int k = 0; k < pairs.length; k += 2) {
      for (int n = 0; n < pairs[k]; n++) {
        values[at++] = pairs[k + 1];
      }
    }
    return values;
  }

  // a set with one region and one frame, every state the same length
  static void simpleSet(DataOutputStream out, int image, int w, int h, int dx, int dy, int states,
      int length) throws IOException {
    // Every state shows frame 0, the one region offset by dx, dy. For example, simpleSet(out,
    // IMG_YELLOW, 4, 4, -2, -26, 32, 2) gives 32 states, each written as 2, 0, 0.
    animSet(out, image, new int[][] {{0, 0, w, h}}, new int[][] {{0, dx, dy}}, runs(states, 0),
        runs(states, length));
  }

  static byte[] common() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // 10 is the number of record calls that follow.
    out.writeShort(10);
    record(out, P_HIT, -1, -1, null, 0, 0);
    record(out, P_SHOT, -1, -1, null, 0, 0, 1, 0, 2, 34);    // rifle: damage 34
    record(out, P_SHOT, -1, -1, null, 0, 0, 1, 2, 2, 100);   // frag grenade
    record(out, P_SHOT, -1, -1, null, 0, 0, 1, 3);           // flashbang
    record(out, P_CURSOR, -1, -1, null, 0, 0);
    record(out, P_OVERLAY, -1, -1, null, 0, 0);
    record(out, P_ICONS, -1, -1, null, 0, 0);
    record(out, P_BREACH, -1, -1, null, 0, 0);
    record(out, P_ARMOUR, -1, -1, null, 0, 0);
    record(out, P_DEATH, -1, -1, null, 0, 0);

    int[][] body = {STAND, LIE};
    int[][] bodyFrames = {{0, -5, -22}, {1, -11, -8}};
    // Fifteen sets follow, in the order of the A_ constants (unit 0 through mark 14), which are
    // the set numbers that PROTOS rows use. Inserting or moving a set shifts every later number.
    // For the unit set, the frame runs and the length runs both give 56 states, and they must
    // match.
    out.writeShort(15);
    // unit: walk, stand, shoot, throw, melee, hurt (8 each), dying, dead (4 each)
    animSet(out, IMG_UNIT, body, bodyFrames, runs(48, 0, 8, 1),
        runs(8, 2, 8, 1, 8, 3, 8, 3, 8, 3, 8, 3, 4, 4, 4, 1));
    simpleSet(out, IMG_YELLOW, 4, 4, -2, -26, 32, 2);
    // enemy: walk, stand, shoot, (unused), run, (unused), hurt
    animSet(out, IMG_ENEMY, body, bodyFrames, runs(48, 0),
        runs(8, 2, 8, 1, 8, 3, 4, 1, 8, 2, 4, 1, 8, 3));
    // enemy deaths: corpses, then four dying sets
    animSet(out, IMG_GREY, body, bodyFrames, runs(4, 1, 16, 0), runs(4, 1, 16, 4));
    // Armour, hit, shot: each is one flat region centred on or placed above its point.
    simpleSet(out, IMG_CYAN, 12, 8, -6, -18, 48, 1);
    simpleSet(out, IMG_YELLOW, 6, 6, -3, -3, 1, 3);
    simpleSet(out, IMG_ORANGE, 4, 4, -2, -2, 2, 6);
    // cursor: a larger mark over an enemy (states 2, 3, 9, 10, 12, 13)
    animSet(out, IMG_YELLOW, new int[][] {{0, 0, 5, 5}, {0, 0, 9, 9}}, new int[][] {{0, -2, -2}, {1, -4, -4}},
        new int[] {0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0}, runs(16, 2));
    // Icons, then the 40x40 breach region centred by -20,-20.
    simpleSet(out, IMG_YELLOW, 6, 6, -3, -6, 13, 2);
    simpleSet(out, IMG_CYAN, 40, 40, -20, -20, 13, 2);
    // Hostage: eight standing states and two lying states, each shown for one step.
    animSet(out, IMG_WHITE, body, bodyFrames, runs(8, 0, 2, 1), runs(10, 1));
    simpleSet(out, IMG_ORANGE, 10, 8, -5, -8, 2, 1);
    // doors: closed and open, lying across (0, 1) or standing along a wall (2, 3)
    animSet(out, IMG_CYAN, new int[][] {{0, 0, 32, 16}, {0, 0, 16, 32}}, new int[][] {{0, -16, -16}, {1, -8, -32}},
        new int[] {0, 0, 1, 1}, runs(4, 1));
    // Plain set: no regions and one frame with zero modules, so its single state draws nothing.
    animSet(out, IMG_WHITE, new int[0][], new int[][] {{}}, runs(1, 0), runs(1, 1));
    simpleSet(out, IMG_CYAN, 8, 8, -4, -8, 1, 1);

    // Seven opaque 40x40 images follow, one per COLOURS entry in IMG_ order, each preceded by its
    // byte length as an int.
    out.writeShort(COLOURS.length);
    for (int c : COLOURS) {
      byte[] png = png(flat(40, 40, c));
      out.writeInt(png.length);
      out.write(png);
    }
    return bytes.toByteArray();
  }

  // ---------------------------------------------------------------- levels

  static final int FLOOR = 0, YARD = 1, WALL = 2;
  /**
   * Both tables are indexed by the tile values FLOOR, YARD and WALL, which are also the map bytes.
   * tiles() draws tile t at x = t*16.
   */
  static final int[] TILE_FLAGS = {0, 1, 7};
  static final int[] TILE_COLOURS = {0x404048, 0x305830, 0x9090a0};

  // a level record: a region, an edge or a sprite; links between records go by name
  static class Rec {
    String name;
    /**
     * A sprite keeps the default 0 because sprite() never sets tag.
     */
    int tag;        // -128 region, -127 open edge, -126 edge a door opens, 0 sprite
    int[] v;        // region: x1, y1, x2, y2; edge: x, y; sprite: proto, mask, animState, x, y
    String from, to;
    int[] bounds;
    Object[] stats; // index, value (a number or a record's name)
  }

  /**
   * The four values are pixel bounds. For example, the depot yard 16..335 covers tiles 1 to 20 at
   * 16 px per tile.
   */
  static Rec region(String name, int x1, int y1, int x2, int y2) {
    Rec r = new Rec();
    r.name = name;
    r.tag = -128;
    r.v = new int[] {x1, y1, x2, y2};
    return r;
  }

  static Rec edge(String name, boolean open, int x, int y, String from, String to) {
    Rec r = new Rec();
    r.name = name;
    r.tag = open ? -127 : -126;
    r.v = new int[] {x, y};
    r.from = from;
    r.to = to;
    return r;
  }

  /**
   * mask -1, animState -1 and null bounds leave those fields out of the record. The stats
   * alternate an index and a value, and a String value names another record.
   */
  static Rec sprite(String name, int proto, int mask, int animState, int[] bounds, int x, int y,
      Object... stats) {
    Rec r = new Rec();
    r.name = name;
    r.v = new int[] {proto, mask, animState, x, y};
    r.bounds = bounds;
    r.stats = stats;
    return r;
  }

  static int[] box(int x1, int y1, int x2, int y2) {
    return new int[] {x1, y1, x2, y2};
  }

  // a level file (DATA.md 1.5): map, flags by tile, then the records in the order given
  static byte[] level(int w, int h, byte[] map, Rec... recs) throws IOException {
    // First pass: name to record position (the number a named stat becomes), region names in order
    // (the numbers edges use), and the edge count. With a duplicate name, the later record wins in
    // index. An unknown name fails when it is unboxed (a NullPointerException) or is written as
    // region -1.
    java.util.Map<String, Integer> index = new java.util.HashMap<String, Integer>();
    java.util.List<String> regions = new java.util.ArrayList<String>();
    int edges = 0;
    for (int i = 0; i < recs.length; i++) {
      index.put(recs[i].name, i);
      if (recs[i].tag == -128) {
        regions.add(recs[i].name);
      } else if (recs[i].tag < 0) {
        edges++;
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The map header is a zero byte, then the tile image path (the "tiles" file main writes), the
    // width and height, two zero shorts, and then one byte per tile in rows (index y*w + x).
    out.writeByte(0);
    path(out, "tiles");
    out.writeShort(w);
    out.writeShort(h);
    out.writeShort(0);
    out.writeShort(0);
    out.write(map);
    // Flags by tile follow, one byte for each TILE_FLAGS entry.
    out.writeByte(1);
    out.writeShort(TILE_FLAGS.length);
    for (int f : TILE_FLAGS) {
      out.writeByte(f);
    }
    out.writeShort(recs.length);
    out.writeShort(regions.size());
    out.writeShort(edges);
    out.writeShort(0);
    out.writeShort(recs.length);
    for (Rec r : recs) {
      if (r.tag == -128) {
        // A region's capacity is the number of edges that name it as from or to. For example, the
        // depot hall is named by e1b, e2b, e3b, eC and eD, so it gets 5. Sprites have null from
        // and to, so they never match.
        int capacity = 0;
        for (Rec e : recs) {
          if (r.name.equals(e.from) || r.name.equals(e.to)) {
            capacity++;
          }
        }
        out.writeByte(-128);
        out.writeByte(capacity);
        for (int v : r.v) {
          out.writeShort(v);
        }
      } else if (r.tag < 0) {
        out.writeByte(r.tag);
        out.writeShort(r.v[0]);
        out.writeShort(r.v[1]);
        // These are positions among regions only, not among all records. For example, door1 is
        // region 6 in the depot.
        out.writeByte(regions.indexOf(r.from));
        out.writeByte(regions.indexOf(r.to));
      } else {
        int[] stats = new int[r.stats.length];
        for (int k = 0; k < stats.length; k++) {
          Object s = r.stats[k];
          // Positions count every record, regions and edges included. In bay(), "bomb" is record
          // 6, so goal2's pair 6, "bomb" becomes 6, 6.
          stats[k] = s instanceof String ? index.get(s) : (Integer) s;
        }
        int[] bounds = null;
        if (r.bounds != null) {   // given on the map, written relative to the sprite
          // Example: door1's box(336, 224, 351, 255) with the sprite at 344, 256 becomes -8, -32,
          // 7, -1.
          bounds = new int[] {r.bounds[0] - r.v[3], r.bounds[1] - r.v[4], r.bounds[2] - r.v[3], r.bounds[3] - r.v[4]};
        }
        record(out, r.v[0], r.v[1], r.v[2], bounds, r.v[3], r.v[4], stats);
      }
    }
    out.writeShort(0);
    // The whole level is preceded by its size as an int, which does not count those four bytes.
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    new DataOutputStream(file).writeInt(bytes.size());
    bytes.writeTo(file);
    return file.toByteArray();
  }

  // walls around, yard (outdoor) to the west; the depot: rooms D, A north and C, B south of a hall;
  // the rooms with guarded hostages and bombs lie east, beyond earshot (150 px) of the yard
  static byte[] depotMap() {
    // 40x32 tiles, 16 px each, so 640x512 px. Column 21 splits the yard from the depot, and its
    // opening at rows 14 and 15 is pixels 336..351 by 224..255, exactly door1's box. The openings
    // at x 34 and 35 in rows 11 and 18 match the boxes of door2 and door3.
    byte[] m = new byte[40 * 32];
    for (int y = 0; y < 32; y++) {
      for (int x = 0; x < 40; x++) {
        boolean wall = x == 0 || x == 39 || y == 0 || y == 31 || x == 21
            || x == 30 && (y < 12 || y > 17) || (y == 11 || y == 18) && x > 21;
        boolean opening = x == 21 && (y == 14 || y == 15)
            || (y == 11 || y == 18) && (x == 25 || x == 26 || x == 34 || x == 35);
        m[y * 40 + x] = (byte) (wall && !opening ? WALL : x < 21 ? YARD : FLOOR);
      }
    }
    return m;
  }

  /**
   * These numbers fall in the enemy's second run of eight states, the ones drawn standing with a
   * sequence of length 1.
   */
  static final int STAND_UP = 8, STAND_DOWN = 12, STAND_LEFT = 14;

  static byte[] depot() throws IOException {
    int hidden = 0x120;
    // Record order matters: every named stat becomes the position of its record in this list, so
    // inserting a record shifts the numbers of all records after it.
    return level(40, 32, depotMap(),
      region("yard", 16, 16, 335, 495),
      region("hall", 352, 192, 623, 287),
      region("roomA", 496, 16, 623, 175),
      region("roomB", 496, 304, 623, 495),
      region("roomC", 352, 304, 479, 495),
      region("roomD", 352, 16, 479, 175),
      region("door1", 320, 224, 367, 255),
      region("door2", 544, 160, 575, 207),
      region("door3", 544, 272, 575, 319),
      region("doorC", 400, 272, 431, 319),
      region("doorD", 400, 160, 431, 207),
      edge("e1", false, 328, 240, "yard", "door1"),
      edge("e1b", true, 360, 240, "door1", "hall"),
      edge("e2", false, 560, 168, "roomA", "door2"),
      edge("e2b", true, 560, 200, "door2", "hall"),
      edge("e3", false, 560, 312, "roomB", "door3"),
      edge("e3b", true, 560, 280, "door3", "hall"),
      edge("eC", true, 416, 280, "hall", "doorC"),
      edge("eC2", true, 416, 312, "doorC", "roomC"),
      edge("eD", true, 416, 200, "hall", "doorD"),
      edge("eD2", true, 416, 168, "doorD", "roomD"),
      // objectives: enter, then hostage 1 and bomb 1, then hostage 2 and bomb 2
      sprite("goal1", P_OBJECTIVE, -1, -1, null, 0, 0, 1, 1, 3, 1, 7, 4, 8, "goal2", 10, 5),
      sprite("goal2", P_OBJECTIVE, -1, -1, null, 0, 0, 6, "door1", 7, 6, 8, "goal3"),
      sprite("goal3", P_OBJECTIVE, -1, -1, null, 0, 0, 6, "hostage1", 7, 7, 8, "goal4", 3, "door3", 4, "door3"),
      sprite("goal4", P_OBJECTIVE, -1, -1, null, 0, 0, 6, "hostage2", 7, 8),
      sprite("unit1", P_UNIT, -1, -1, null, 80, 440),
      sprite("unit2", P_UNIT, -1, -1, null, 60, 464),
      sprite("unit3", P_UNIT, -1, -1, null, 100, 464),
      sprite("recruit", P_UNIT, 0x1220, -1, null, 440, 470),
      // the yard: guard, walker, sleeper, sniper, alarm guard and its reinforcement, bomber
      sprite("guard", P_ENEMY, -1, STAND_UP, null, 120, 330, 2, "walker"),
      sprite("walker", P_ENEMY, -1, STAND_DOWN, null, 60, 150, 7, 0x32, 10, 64, 11, 48, 2, "sleeper"),
      sprite("sleeper", P_ENEMY, -1, STAND_LEFT, null, 150, 400, 7, 4, 2, "sniper"),
      sprite("sniper", P_ENEMY, -1, STAND_DOWN, null, 300, 40, 14, 2, 2, "alarm"),
      sprite("alarm", P_ENEMY, -1, STAND_LEFT, null, 280, 140, 15, 50, 12, 260, 13, 40, 5, "reinforcement", 2, "reinforcement"),
      sprite("reinforcement", P_ENEMY, hidden, STAND_DOWN, null, 40, 40, 2, "bomber"),
      sprite("bomber", P_ENEMY, -1, STAND_DOWN, null, 290, 250, 14, 0x104),
      sprite("grenades", P_PICKUP, -1, -1, null, 40, 340),
      // the entrance, opened by order; checkpoint 1 in the hall, checkpoint 2 in room B (armed by restore1, so
      // reached after the second objective). A retry re-reads this file: the restore trigger each checkpoint arms
      // opens the doors again, and checkpoint 2's removal chain takes out hostage 1 and bomb 1 with the enemies
      sprite("door1", P_DOOR, -1, 2, box(336, 224, 351, 255), 344, 256, 7, 6, 10, "e1"),
      sprite("checkpoint1", P_CHECKPOINT, -1, -1, box(368, 208, 415, 271), 392, 248, 3, "restore1", 2, "guard"),
      sprite("restore1", P_TRIGGER, 0, -1, box(352, 192, 623, 287), 480, 240, 5, "door1", 3, "checkpoint2"),
      sprite("checkpoint2", P_CHECKPOINT, 0x200, -1, box(496, 304, 623, 367), 560, 336, 1, "checkpoint1", 2, "hostage1", 3, "restore2"),
      sprite("restore2", P_TRIGGER, 0, -1, box(496, 304, 623, 495), 560, 400, 5, "door3"),
      // room A, covered until its door is breached: a named hostage, its guard, an armoured enemy
      sprite("door2", P_DOOR, -1, 0, box(544, 176, 575, 191), 560, 192, 7, 4, 10, "e2", 2, "cover", 5, "door1"),
      sprite("cover", P_FOG, -1, -1, box(496, 16, 623, 175), 560, 96),
      sprite("hostage1", P_HOSTAGE, -1, -1, null, 584, 60, 7, 4, 8, 100, 10, 9, 6, "bomb1", 2, "bomb1"),
      sprite("roomGuard", P_ENEMY, -1, STAND_DOWN, null, 544, 100, 8, "hostage1", 2, "armoured"),
      sprite("armoured", P_ENEMY, -1, STAND_DOWN, null, 604, 130, 14, 0x10, 2, "guard"),
      // room B, locked until the second objective: a hostage and a bomb its guard will shoot
      sprite("door3", P_DOOR, 0x200, 0, box(544, 288, 575, 303), 560, 304, 7, 0, 10, "e3", 5, "door2"),
      sprite("hostage2", P_HOSTAGE, -1, -1, null, 520, 440, 7, 4, 8, 100, 6, "bomb2"),
      sprite("bomb2", P_BOMB, -1, -1, null, 600, 460, 7, 6, 8, 1),
      sprite("bombGuard", P_ENEMY, -1, STAND_DOWN, null, 590, 410, 8, "bomb2"),
      // room C: a bomb and a squad member who joins when reached
      sprite("bomb1", P_BOMB, -1, -1, null, 400, 400, 7, 0, 8, 1, 2, "roomGuard"),
      sprite("joinArea", P_TRIGGER, -1, -1, box(352, 430, 479, 495), 416, 460, 1, "recruit"),
      // room D: two enemies who wake when the leader steps in front of it
      sprite("wakeArea", P_TRIGGER, -1, -1, box(416, 192, 463, 231), 440, 212, 5, "sentry1"),
      sprite("sentry1", P_ENEMY, hidden, STAND_LEFT, null, 396, 60, 5, "sentry2"),
      sprite("sentry2", P_ENEMY, hidden, STAND_LEFT, null, 446, 40));
  }

  // w x h tiles of one ground, walled around
  static byte[] walled(int w, int h, int ground) {
    // k runs through the map in rows, so x = k % w and y = k / w. Only the outermost ring of tiles
    // is WALL.
    byte[] m = new byte[w * h];
    for (int k = 0; k < m.length; k++) {
      int x = k % w, y = k / w;
      m[k] = (byte) (x == 0 || x == w - 1 || y == 0 || y == h - 1 ? WALL : ground);
    }
    return m;
  }

  // the depot's loading bay: defuse the last bomb behind a lookout who turns from side to side
  static byte[] bay() throws IOException {
    // 24x14 tiles make 384x224 px. The region 16..367 by 16..207 is the floor inside the wall ring
    // (tiles 1 to 22 and 1 to 12).
    return level(24, 14, walled(24, 14, FLOOR),
      region("bay", 16, 16, 367, 207),
      sprite("goal1", P_OBJECTIVE, -1, -1, null, 0, 0, 3, 1, 7, 13, 8, "goal2", 10, 14),
      sprite("goal2", P_OBJECTIVE, -1, -1, null, 0, 0, 6, "bomb", 7, 15),
      sprite("unit1", P_UNIT, -1, -1, null, 48, 180),
      sprite("unit2", P_UNIT, -1, -1, null, 72, 190),
      sprite("lookout", P_ENEMY, -1, STAND_LEFT, null, 300, 80, 7, 3),
      sprite("bomb", P_BOMB, -1, -1, null, 340, 60, 7, 6, 8, 1));
  }

  // a small yard: reach the north east corner in time
  static byte[] corner() throws IOException {
    // The yard region 16..239 by 16..207 is the inside of the 16x14 wall ring. The exit box
    // 192..239 by 16..63 covers tiles 12 to 14 and 1 to 3, the north east corner inside the walls.
    return level(16, 14, walled(16, 14, YARD),
      region("yard", 16, 16, 239, 207),
      sprite("goal1", P_OBJECTIVE, -1, -1, null, 0, 0, 1, 2, 3, 1, 7, 10, 8, "goal2", 9, 90, 10, 11),
      sprite("goal2", P_OBJECTIVE, -1, -1, null, 0, 0, 6, "exit", 7, 12),
      sprite("unit1", P_UNIT, -1, -1, null, 48, 180),
      sprite("unit2", P_UNIT, -1, -1, null, 72, 190),
      sprite("guard", P_ENEMY, -1, STAND_LEFT, null, 120, 60),
      sprite("exit", P_TRIGGER, 0x610, -1, box(192, 16, 239, 63), 216, 40));
  }

  static byte[] tiles() throws IOException {
    // One 16 px square per tile value in a 48x16 strip, stored as a PNG preceded by its length as
    // an int.
    BufferedImage img = new BufferedImage(16 * TILE_COLOURS.length, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    for (int t = 0; t < TILE_COLOURS.length; t++) {
      g.setColor(new Color(TILE_COLOURS[t]));
      g.fillRect(t * 16, 0, 16, 16);
    }
    g.dispose();
    byte[] png = png(img);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    new DataOutputStream(file).writeInt(png.length);
    file.write(png);
    return file.toByteArray();
  }

  // ---------------------------------------------------------------- images

  static BufferedImage flat(int w, int h, int rgb) {
    // new Color(int) ignores the top byte, so every pixel is opaque.
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, w, h);
    g.dispose();
    return img;
  }

  // glyph strips: one flat colour per row (white, cyan, grey)
  static BufferedImage font(int w, int h) {
    // The strip is h*3 rows tall: white on top, cyan in the middle and grey at the bottom, each
    // band h rows high.
    BufferedImage img = flat(w, h * 3, 0xffffff);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(0x00fcff));
    g.fillRect(0, h, w, h);
    g.setColor(new Color(0xb5b5b5));
    g.fillRect(0, h * 2, w, h);
    g.dispose();
    return img;
  }

  // the interface: flat, with the windows the code draws through left clear (DATA.md 2.1)
  static BufferedImage interfaceImage() {
    BufferedImage img = flat(176, 65, 0x585973);
    Graphics2D g = img.createGraphics();
    // Clear makes the filled pixels fully transparent, and Src then paints opaque colour over
    // whatever lies beneath.
    g.setComposite(java.awt.AlphaComposite.Clear);
    g.fillRect(2, 11, 23, 29);          // minimap window
    g.fillRect(22, 14, 9, 25);
    g.setComposite(java.awt.AlphaComposite.Src);
    g.setColor(Color.BLACK);            // scope quarter: black outside the circle, clear inside
    // The oval's 104 px box starts at 124,13, so its centre is 176,65, the bottom right corner of
    // the image. Only its upper left quarter (radius 52) falls inside the black 52x52 square, and
    // that quarter is cleared.
    g.fillRect(124, 13, 52, 52);
    g.setComposite(java.awt.AlphaComposite.Clear);
    g.fillOval(124, 13, 104, 104);
    g.setComposite(java.awt.AlphaComposite.Src);
    g.setColor(new Color(0x40b040));    // gauge fill
    g.fillRect(32, 44, 3, 15);
    g.setColor(new Color(0x802020));    // gauge of a dead unit
    g.fillRect(22, 43, 5, 17);
    g.dispose();
    return img;
  }

  static byte[] png(BufferedImage img) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // ImageIO encodes the image as PNG into memory.
    ImageIO.write(img, "png", bytes);
    return bytes.toByteArray();
  }

  // ---------------------------------------------------------------- config and sounds

  static void text(DataOutputStream out, String[] texts) throws IOException {
    StringBuilder all = new StringBuilder();
    for (String t : texts) {
      // Every text, the last one included, is followed by '~'. Empty slots therefore become
      // consecutive separators, and positions are kept.
      all.append(t).append('~');
    }
    // ISO-8859-1 gives one byte per character, so the written length equals the character count;
    // characters outside that set become '?'.
    byte[] b = all.toString().getBytes("ISO-8859-1");
    out.writeShort(0);
    out.writeShort(b.length);
    out.write(b);
  }

  static void path(DataOutputStream out, String path) throws IOException {
    // writeUTF writes its own two-byte length followed by the bytes, so for an ASCII path the
    // leading short is the total that follows. For "tiles" it is 7.
    out.writeShort(path.length() + 2);
    out.writeUTF(path);
  }

  // chapters: {name, briefing, level files...}
  static final String[][] CHAPTERS = {{"0", "1", "m1", "m3"}, {"2", "3", "m2"}};

  static byte[] config() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(0);
    out.writeShort(CHAPTERS.length);
    for (int c = 0; c < CHAPTERS.length; c++) {
      // Per chapter: its index, its name and briefing positions, its level count (the entries
      // after the first two), and then each level as two zero shorts and its path.
      out.writeShort(c);
      out.writeShort(Integer.parseInt(CHAPTERS[c][0]));
      out.writeShort(Integer.parseInt(CHAPTERS[c][1]));
      out.writeShort(CHAPTERS[c].length - 2);
      for (int k = 2; k < CHAPTERS[c].length; k++) {
        out.writeShort(0);
        out.writeShort(0);
        path(out, CHAPTERS[c][k]);
      }
    }
    // The UI texts come first, then the level texts, each block in the text() layout.
    text(out, STRINGS);
    text(out, MAP_NAMES);
    return bytes.toByteArray();
  }

  // twelve empty sounds: a count, then the end offset of each
  static byte[] sounds() {
    // 4 + 13*4 = 56 bytes, with only the first byte set to 13 and every other byte zero.
    byte[] b = new byte[4 + 13 * 4];
    b[0] = 13;
    return b;
  }

  static void write(String name, byte[] data) throws IOException {
    // try-with-resources closes the file even when the write fails. An existing file is
    // overwritten.
    try (FileOutputStream f = new FileOutputStream(OUT + name)) {
      f.write(data);
    }
  }

  public static void main(String[] args) throws IOException {
    // Creates the output folder if it is missing. The builders write only to memory, so the order
    // of the calls below only decides the order in which files are written.
    new File(OUT).mkdirs();
    write("config", config());
    write("proto", proto());
    write("common", common());
    write("sound.bin_ott", sounds());
    write("m1", depot());
    write("m2", corner());
    write("m3", bay());
    write("tiles", tiles());
    // font() stacks three bands, so these images are 179x21 and 258x30.
    write("zts.png", png(font(179, 7)));
    write("ztl.png", png(font(258, 10)));
    write("logo.png", png(flat(120, 60, 0x3050a0)));
    write("splash.png", png(flat(176, 208, 0x1f2036)));
    write("interface.png", png(interfaceImage()));
  }
}
