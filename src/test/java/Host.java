import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Runs the game in MicroEmulator as a phone would (its MIDlet class loader serves the resources),
// sends key codes to its canvas and reads its state through that loader.
class Host {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  // one emulator per test JVM: its record stores (in memory) outlive a restart of the game
  static Common emulator;
  static EmulatorContext context;

  ClassLoader loader;
  Object canvas;

  /**
   * The first call builds one emulator through private fields of Headless and writes a JAD naming
   * CMIDlet, version 1.0.0. Every call starts a new MIDlet and waits for its canvas.
   */
  static Host start() throws Exception {
    if (emulator == null) {
      Headless headless = new Headless();
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      emulator = (Common) f.get(headless);
      f = Headless.class.getDeclaredField("context");
      f.setAccessible(true);
      context = (EmulatorContext) f.get(headless);
      File jad = new File("target/test.jad");
      try (FileWriter w = new FileWriter(jad)) {
        w.write("MIDlet-1: Squad, , CMIDlet\nMIDlet-Name: Squad\nMIDlet-Version: 1.0.0\n");
      }
      // "--rms memory" keeps record stores in memory: they persist across restarts in this JVM but
      // never across runs.
      List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad",
          jad.getPath(), "--appclasspath", "target/classes", "CMIDlet"));
      emulator.initParams(args, new DeviceEntry("Default device", null,
          "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }
    emulator.initMIDlet(true);
    final Host host = new Host();
    host.waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet"));
    // Game classes must be resolved through this loader. The same name loaded by the test's loader
    // would be a different class with its own statics.
    host.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    host.waitUntil("the canvas", () -> host.get("CMIDlet", "engine") != null);
    host.canvas = host.get("CMIDlet", "engine");
    return host;
  }

  // ends the game's loop, as its exit does, and waits until the host has let it go
  void stop() throws Exception {
    set(canvas, "gameRunning", false);
    waitForEnd();
  }

  void waitForEnd() throws Exception {
    // Done when no MIDlet runs, or when the current one came from another loader, meaning a new
    // start.
    waitUntil("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() == null
        || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != loader);
  }

  // the exit dialog's yes: the game saves and ends
  void quit() throws Exception {
    call(canvas, "keyPressed", SOFT_LEFT);
    call(canvas, "keyReleased", SOFT_LEFT);
    waitForEnd();
  }

  Host restart() throws Exception {
    stop();
    return start();
  }

  // from the logo to the main menu, skipping the pages with fire
  Host toMenu() throws Exception {
    // States 30 to 32 are the logo pages. State 34 waits for a key after loading, and 35 is the
    // main menu.
    while (state() >= 30 && state() <= 32) {
      press(FIRE);
      Thread.sleep(100);
    }
    waitUntil("shared data loaded", () -> state() == 34);
    press(FIRE);
    waitUntil("the main menu", () -> state() == 35);
    return this;
  }

  // from the menu into a level, past its opening banner
  Host play(int chapter, int level) throws Exception {
    set("GameCanvas", "bestChapterIndex", chapter);
    set("GameCanvas", "bestSubIndex", level);
    // The best chapter and level were raised first so the wanted ones are on offer. The cursor
    // returns to item 0, right steps through chapters and levels, and fire passes the opening
    // banner (world state 3) into play (0).
    if (state() != 35) {
      toMenu();
    }
    while (num("GameCanvas", "cursor") != 0) {
      press(LEFT);
    }
    press(FIRE);
    while (num("GameCanvas", "chapterIndex") != chapter) {
      press(RIGHT);
    }
    press(FIRE);
    while (num("GameCanvas", "levelIndex") != level) {
      press(RIGHT);
    }
    press(FIRE);
    waitUntil("the level", () -> state() == 17);
    waitUntil("its opening banner", () -> num("GameWorld", "state") == 3);
    press(FIRE);
    waitUntil("play", () -> num("GameWorld", "state") == 0);
    return this;
  }

  // into the first level's depot: the yard's enemies gone (as a checkpoint removes them), the
  // entrance open, the squad set down at (x, y) and the objective banner dismissed
  Host enterDepot(int x, int y) throws Exception {
    // The first level's yard: one enemy removed by message 2, then the depot entrance activated.
    play(0, 0);
    pause();
    call(at(120, 330), "onMessage", 2, -1, -1);
    call(at(344, 256), "activate", true);
    teleport(x, y);
    resume();
    waitUntil("the objective banner", () -> num("GameWorld", "state") == 3);
    press(FIRE);
    Thread.sleep(300); // the routes through the entrance are worked out again
    return this;
  }

  void pause() throws Exception {
    // The right soft key pauses (state 20). The left soft key resumes (17).
    press(SOFT_RIGHT);
    waitUntil("the pause menu", () -> state() == 20);
  }

  void resume() throws Exception {
    press(SOFT_LEFT);
    waitUntil("play", () -> state() == 17);
  }

  // the level's sprite nearest to a place on the map
  Object at(int x, int y) {
    // Uses Manhattan distance. Null entries are skipped, the first of equal distances is kept, and
    // the result is null if the level has no sprites.
    Object best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (Object s : (Object[]) get("GameWorld", "sprites")) {
      if (s != null) {
        int d = Math.abs(num(s, "posX") - x) + Math.abs(num(s, "posY") - y);
        if (d < bestDistance) {
          best = s;
          bestDistance = d;
        }
      }
    }
    return best;
  }

  List<Object> squad() {
    // Follows the next links from Unit.head, so the head is always first.
    List<Object> units = new ArrayList<Object>();
    for (Object u = get("Unit", "head"); u != null; u = get(u, "next")) {
      units.add(u);
    }
    return units;
  }

  // orders the squad across the map in hops the view allows, as a player would; a box or banner ends it
  void walkTo(int x, int y) throws Exception {
    // At most 10 hops. Each target is clamped 4 px inside the view: with a view from x 0 to 176
    // and x 300, the cursor goes to 172.
    Object head = get("Unit", "head");
    for (int hop = 0; hop < 10 && num("GameWorld", "state") == 0 && !call(head, "isNear", x, y, 8).equals(true); hop++) {
      short[] view = (short[]) get("GameWorld", "viewBounds");
      cursorTo(Math.max(view[0] + 4, Math.min(view[2] - 4, x)), Math.max(view[1] + 4, Math.min(view[3] - 4, y)));
      press(FIRE);
      waitUntil("the squad stops", () -> num(head, "moveState") == 3 || num("GameWorld", "state") != 0);
    }
  }

  // the squad set down around a place (as a checkpoint restore does), the cursor and view with it
  void teleport(int x, int y) throws Exception {
    // Unit k goes to (x + (k % 2)·16 - (k / 2)·16, y + 6k): k 0 at (x, y), 1 at (x + 16, y + 6), 2
    // at (x - 16, y + 12). It leaves the grid before moving and rejoins it afterwards, in 128 px
    // cells (x 300 is cell 2).
    int k = 0;
    for (Object u : squad()) {
      int ux = x + (k % 2) * 16 - (k / 2) * 16, uy = y + k * 6;
      k++;
      call(u, "removeFromGrid");
      set(u, "posX", ux);
      set(u, "posY", uy);
      byte[] cells = (byte[]) call("GameWorld", "findRegions", ux, uy, -1, -1);
      set(u, "regionA", cells[0]);
      set(u, "regionB", cells[1]);
      set(u, "gridX", ux / 128);
      set(u, "gridY", uy / 128);
      call(u, "insertIntoGrid");
      set(get(u, "overlay"), "posX", ux);
      set(get(u, "overlay"), "posY", uy);
    }
    cursorTo(x, y);
    call("GameWorld", "setStepTarget", x, y, 1, 2);
  }

  short[] stats(Object sprite) {
    return (short[]) get(sprite, "stats");
  }

  void cursorTo(int x, int y) {
    Object cursor = get("Unit", "player");
    set(cursor, "posX", x);
    set(cursor, "posY", y);
  }

  void hold(int key) throws Exception {
    call(canvas, "keyPressed", key);
  }

  void release(int key) throws Exception {
    call(canvas, "keyReleased", key);
  }

  // a pixel of the screen as the host last painted it
  int pixel(int x, int y) {
    java.awt.Image screen = ((org.microemu.device.j2se.J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    // The mask drops the alpha byte.
    return ((java.awt.image.BufferedImage) screen).getRGB(x, y) & 0xffffff;
  }

  int state() {
    return num("GameCanvas", "state");
  }

  void press(int... keyCodes) throws Exception {
    // After each key it waits until the frame counter changes, so the game's loop has seen the
    // key, then waits 100 ms more.
    for (int key : keyCodes) {
      int frame = num("GameCanvas", "frameCounter");
      call(canvas, "keyPressed", key);
      call(canvas, "keyReleased", key);
      waitUntil("a frame", () -> num("GameCanvas", "frameCounter") != frame);
      Thread.sleep(100);
    }
  }

  // waits for a condition the game's own thread brings about
  void waitUntil(String what, BooleanSupplier condition) throws Exception {
    // Polls every 20 ms and fails after 30 s.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  Class<?> type(String name) {
    try {
      // true initializes the class, so its static initializers have run before a field is read.
      return Class.forName(name, true, loader);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(name, e);
    }
  }

  static Field field(Class<?> type, String name) {
    // The first declared match up the superclass chain wins, so a subclass field hides a
    // superclass field of the same name.
    for (Class<?> t = type; t != null; t = t.getSuperclass()) {
      try {
        Field f = t.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new IllegalArgumentException(type + "." + name);
  }

  // a static field by class name, or a field of an object
  Object get(Object owner, String name) {
    try {
      // A String owner is always taken as a class name, so fields of a String object cannot be
      // reached.
      return owner instanceof String ? field(type((String) owner), name).get(null)
          : field(owner.getClass(), name).get(owner);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  int num(Object owner, String name) {
    Object v = get(owner, name);
    // Booleans read as 1 or 0.
    return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
  }

  void set(Object owner, String name, Object value) {
    try {
      Field f = owner instanceof String ? field(type((String) owner), name) : field(owner.getClass(), name);
      Object target = owner instanceof String ? null : owner;
      Class<?> t = f.getType();
      // Field.set only widens after unboxing, so an Integer put into a byte or short field must be
      // narrowed here first.
      if (t == byte.class) {
        f.setByte(target, ((Number) value).byteValue());
      } else if (t == short.class) {
        f.setShort(target, ((Number) value).shortValue());
      } else {
        f.set(target, value);
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  // a method by name and argument count, static (by class name) or of an object
  Object call(Object owner, String name, Object... args) throws Exception {
    // Matches on name and argument count only. Between overloads of equal count, whichever
    // getDeclaredMethods lists first is called. Narrowing to byte or short rewrites the caller's
    // args array.
    Class<?> t = owner instanceof String ? type((String) owner) : owner.getClass();
    for (; t != null; t = t.getSuperclass()) {
      for (Method m : t.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          Class<?>[] p = m.getParameterTypes();
          for (int k = 0; k < args.length; k++) {
            if (p[k] == byte.class) {
              args[k] = ((Number) args[k]).byteValue();
            } else if (p[k] == short.class) {
              args[k] = ((Number) args[k]).shortValue();
            }
          }
          return m.invoke(owner instanceof String ? null : owner, args);
        }
      }
    }
    throw new IllegalArgumentException(owner + "." + name);
  }
}
