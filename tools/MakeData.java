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

  static final String OUT = "src/main/resources/";

  // ---------------------------------------------------------------- text

  static final String[] STRINGS = new String[128];
  static {
    java.util.Arrays.fill(STRINGS, "");
    String[] credits = {"Producer", "Design", "Programming", "Graphics", "Sound", "Level design",
        "Testing", "Localisation", "Marketing", "Thanks"};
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

  static byte[] proto() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(PROTOS.length);
    for (int[] p : PROTOS) {
      out.writeByte(23);
      for (int k = 1; k < 8; k++) {
        out.writeShort(p[k]);
      }
      out.writeShort(p[0]);             // stats[0] kind
      for (int k = 1; k <= 10; k++) {   // stats[1..10]: links, none
        out.writeShort(-1);
      }
      for (int k = 11; k < 16; k++) {
        out.writeShort(0);
      }
    }
    return bytes.toByteArray();
  }

  // one sprite record (DATA.md 1.3), its length byte first; stats: pairs of index, value
  static void record(DataOutputStream out, int proto, int mask, int animState, int[] bounds,
      int x, int y, int... stats) throws IOException {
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
    for (int k = 0; k < stats.length; k += 2) {
      int v = stats[k + 1];
      rec.writeShort((v < 0 ? 0x8000 : 0) | (stats[k] << 11) | Math.abs(v));
    }
    out.writeByte(bytes.size());
    bytes.writeTo(out);
  }

  // ---------------------------------------------------------------- common

  static final int[] COLOURS = {0x40b040, 0xd03030, 0x606060, 0xf0e040, 0xf0f0f0, 0xf08020, 0x40c0d0};
  static final int IMG_UNIT = 0, IMG_ENEMY = 1, IMG_GREY = 2, IMG_YELLOW = 3, IMG_WHITE = 4,
      IMG_ORANGE = 5, IMG_CYAN = 6;

  static final int[] STAND = {0, 0, 10, 22}, LIE = {0, 0, 22, 8};

  // an animation set: its image, regions, frames (each one module: region, dx, dy) and,
  // for every state, the frame shown and the length of its sequence
  static void animSet(DataOutputStream out, int image, int[][] regions, int[][] frames,
      int[] stateFrames, int[] stateLengths) throws IOException {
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
      out.writeByte(f.length / 3);
      for (int m = 0; m < f.length; m += 3) {
        out.writeByte(f[m]);
        out.writeByte(0);
        out.writeByte(f[m + 1]);
        out.writeByte(f[m + 2]);
      }
    }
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
    animSet(out, image, new int[][] {{0, 0, w, h}}, new int[][] {{0, dx, dy}}, runs(states, 0),
        runs(states, length));
  }

  static byte[] common() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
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
    simpleSet(out, IMG_CYAN, 12, 8, -6, -18, 48, 1);
    simpleSet(out, IMG_YELLOW, 6, 6, -3, -3, 1, 3);
    simpleSet(out, IMG_ORANGE, 4, 4, -2, -2, 2, 6);
    // cursor: a larger mark over an enemy (states 2, 3, 9, 10, 12, 13)
    animSet(out, IMG_YELLOW, new int[][] {{0, 0, 5, 5}, {0, 0, 9, 9}}, new int[][] {{0, -2, -2}, {1, -4, -4}},
        new int[] {0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0}, runs(16, 2));
    simpleSet(out, IMG_YELLOW, 6, 6, -3, -6, 13, 2);
    simpleSet(out, IMG_CYAN, 40, 40, -20, -20, 13, 2);
    animSet(out, IMG_WHITE, body, bodyFrames, runs(8, 0, 2, 1), runs(10, 1));
    simpleSet(out, IMG_ORANGE, 10, 8, -5, -8, 2, 1);
    // doors: closed and open, lying across (0, 1) or standing along a wall (2, 3)
    animSet(out, IMG_CYAN, new int[][] {{0, 0, 32, 8}, {0, 0, 8, 32}}, new int[][] {{0, -16, -8}, {1, -4, -32}},
        new int[] {0, 0, 1, 1}, runs(4, 1));
    animSet(out, IMG_WHITE, new int[0][], new int[][] {{}}, runs(1, 0), runs(1, 1));
    simpleSet(out, IMG_CYAN, 8, 8, -4, -8, 1, 1);

    out.writeShort(COLOURS.length);
    for (int c : COLOURS) {
      byte[] png = png(flat(40, 40, c));
      out.writeInt(png.length);
      out.write(png);
    }
    return bytes.toByteArray();
  }

  // ---------------------------------------------------------------- images

  static BufferedImage flat(int w, int h, int rgb) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, w, h);
    g.dispose();
    return img;
  }

  // glyph strips: one flat colour per row (white, cyan, grey)
  static BufferedImage font(int w, int h) {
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
    g.setComposite(java.awt.AlphaComposite.Clear);
    g.fillRect(2, 11, 23, 29);          // minimap window
    g.fillRect(22, 14, 9, 25);
    g.setComposite(java.awt.AlphaComposite.Src);
    g.setColor(Color.BLACK);            // scope quarter: black outside the circle, clear inside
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
    ImageIO.write(img, "png", bytes);
    return bytes.toByteArray();
  }

  // ---------------------------------------------------------------- config and sounds

  static void text(DataOutputStream out, String[] texts) throws IOException {
    StringBuilder all = new StringBuilder();
    for (String t : texts) {
      all.append(t).append('~');
    }
    byte[] b = all.toString().getBytes("ISO-8859-1");
    out.writeShort(0);
    out.writeShort(b.length);
    out.write(b);
  }

  static void path(DataOutputStream out, String path) throws IOException {
    out.writeShort(path.length() + 2);
    out.writeUTF(path);
  }

  // chapters: {name, briefing, level files...}
  static final String[][] CHAPTERS = {{"0", "1", "m1", "m2"}, {"2", "3", "m2"}};

  static byte[] config() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(0);
    out.writeShort(CHAPTERS.length);
    for (int c = 0; c < CHAPTERS.length; c++) {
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
    text(out, STRINGS);
    text(out, MAP_NAMES);
    return bytes.toByteArray();
  }

  // twelve empty sounds: a count, then the end offset of each
  static byte[] sounds() {
    byte[] b = new byte[4 + 13 * 4];
    b[0] = 13;
    return b;
  }

  static void write(String name, byte[] data) throws IOException {
    try (FileOutputStream f = new FileOutputStream(OUT + name)) {
      f.write(data);
    }
  }

  public static void main(String[] args) throws IOException {
    new File(OUT).mkdirs();
    write("config", config());
    write("proto", proto());
    write("common", common());
    write("sound.bin_ott", sounds());
    write("zts.png", png(font(179, 7)));
    write("ztl.png", png(font(258, 10)));
    write("logo.png", png(flat(120, 60, 0x3050a0)));
    write("splash.png", png(flat(176, 208, 0x1f2036)));
    write("interface.png", png(interfaceImage()));
  }
}
