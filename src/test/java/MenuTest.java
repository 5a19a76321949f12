/*
 * Walks the start sequence and each main-menu item by key presses through Host, checking the state
 * number and GameCanvas statics after each step. menuTo moves the cursor right until it reaches an
 * item, presses fire and returns the new state, so the state each test expects shows which screen
 * the item opened. Some tests restart or quit and start again to check that sound, progress and
 * the unlock are kept in the emulator's in-memory record store.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// The start and every menu screen, run through the host as a player runs them
public class MenuTest {
  Host game;

  @After
  public void end() throws Exception {
    game.stop();
  }

  /**
   * Loops pressing RIGHT until cursor equals item, then returns the state read once the fire press
   * has passed a frame.
   */
  int menuTo(int item) throws Exception {
    while (game.num("GameCanvas", "cursor") != item) {
      game.press(Host.RIGHT);
    }
    game.press(Host.FIRE);
    return game.state();
  }

  @Test
  public void startShowsTheLogoPagesLoadingAndMenu() throws Exception {
    game = Host.start();
    // The states run 30, 31, 32, 33 and 34 in order, and a key pressed at 34 leads to the main
    // menu, 35.
    assertEquals(30, game.state());
    game.waitUntil("splash", () -> game.state() == 31);
    assertNotNull(game.get("GameCanvas", "logoImage"));
    game.waitUntil("second page", () -> game.state() == 32);
    game.waitUntil("loading", () -> game.state() == 33);
    game.waitUntil("press any key", () -> game.state() == 34);
    // Each row names an owner, a static field and the kind that field must have once loading is
    // done; a field that holds an array is checked instead at indices 0, 2 and 3, for kind 15 and
    // for stats[1] equal to the index.
    String[][] common = {{"GameWorld", "hitMarker", "14"}, {"GameWorld", "tileSprites", "15"},
      {"Unit", "player", "16"}, {"GameWorld", "overlayTemplate", "17"}, {"GameWorld", "iconSprite", "18"},
      {"GameWorld", "focusSprite", "19"}, {"GameWorld", "armourOverlay", "20"}};
    for (String[] c : common) {
      Object sprite = game.get(c[0], c[1]);
      if (sprite instanceof Object[]) {
        for (int k : new int[] {0, 2, 3}) {
          assertEquals(15, game.num(((Object[]) sprite)[k], "kind"));
          assertEquals(k, ((short[]) game.get(((Object[]) sprite)[k], "stats"))[1]);
        }
      } else {
        assertEquals(c[1], Integer.parseInt(c[2]), game.num(sprite, "kind"));
      }
    }
    assertEquals(20, ((byte[][][]) game.get("Sprite", "animFrames"))[game.num("GameWorld", "deathAnimSet")].length);
    assertEquals(128, ((String[]) game.get("GameCanvas", "strings")).length);
    game.press(Host.LEFT);
    assertEquals(35, game.state());
  }

  @Test
  public void soundIsToggledAndStaysSoAfterARestart() throws Exception {
    game = Host.start().toMenu();
    // Item 2 toggles sound and stays on the menu; after a restart the off setting is read back,
    // and a second toggle turns sound on again.
    assertEquals(35, menuTo(2));
    assertEquals(0, game.num("GameCanvas", "soundEnabled"));
    game = game.restart();
    assertEquals(0, game.num("GameCanvas", "soundEnabled"));
    game.toMenu();
    menuTo(2);
    assertEquals(1, game.num("GameCanvas", "soundEnabled"));
  }

  @Test
  public void helpCreditsAndAboutGoBackToTheMenu() throws Exception {
    game = Host.start().toMenu();
    assertEquals(3, menuTo(3));
    game.press(Host.SOFT_LEFT);
    assertEquals(35, game.state());
    assertEquals(7, menuTo(7));
    // timer starts at -1 on this screen and steps from 0 to 4 with DOWN, then stays at 4, acting
    // as a page index capped at the last page.
    assertEquals(-1, game.num("GameCanvas", "timer"));
    // The version comes from the JAD that Host writes before the first start.
    assertEquals("1.0.0", game.call(game.get("CMIDlet", "instance"), "getAppProperty", "MIDlet-Version"));
    for (int page = 0; page <= 4; page++) {
      game.press(Host.DOWN);
      assertEquals(page, game.num("GameCanvas", "timer"));
    }
    game.press(Host.DOWN);
    assertEquals(4, game.num("GameCanvas", "timer"));
    game.press(Host.SOFT_LEFT);
    assertEquals(35, game.state());
  }

  @Test
  public void exitAsksAndYesSavesAndQuits() throws Exception {
    game = Host.start().toMenu();
    // Item 8 opens the exit dialog and fire closes it; after bestSubIndex is set to 1, fire opens
    // the dialog again and quit answers yes, saving the value that is read back after the next
    // start.
    menuTo(8);
    assertEquals(1, game.num(game.canvas, "showingDialog"));
    game.press(Host.FIRE);
    assertEquals(0, game.num(game.canvas, "showingDialog"));
    assertEquals(35, game.state());
    game.set("GameCanvas", "bestSubIndex", 1);
    game.press(Host.FIRE);
    game.quit();
    game = Host.start();
    assertEquals(1, game.num("GameCanvas", "bestSubIndex"));
  }

  @Test
  public void highScoresAreBrowsedPerChapterAndLevel() throws Exception {
    game = Host.start().toMenu();
    assertEquals(4, menuTo(4));
    // selectedSlot is -2 while browsing; RIGHT steps through the pages (0, 1), (1, 0) and back to
    // (0, 0), and LEFT returns to (1, 0).
    assertEquals(-2, game.num("GameCanvas", "selectedSlot"));
    int[][] pages = {{0, 1}, {1, 0}, {0, 0}};
    for (int[] page : pages) {
      game.press(Host.RIGHT);
      assertArrayEquals(page, new int[] {game.num("GameCanvas", "chapterIndex"), game.num("GameCanvas", "levelIndex")});
    }
    game.press(Host.LEFT);
    assertArrayEquals(new int[] {1, 0}, new int[] {game.num("GameCanvas", "chapterIndex"), game.num("GameCanvas", "levelIndex")});
    assertEquals(1000, ((int[]) game.get("GameCanvas", "scores"))[29]);
    game.press(Host.SOFT_LEFT);
    assertEquals(35, game.state());
  }

  @Test
  public void newGameOffersUnlockedChaptersThenTheBriefing() throws Exception {
    game = Host.start().toMenu();
    assertEquals(0, menuTo(0));
    game.press(Host.RIGHT);
    assertEquals(0, game.num("GameCanvas", "chapterIndex"));
    game.press(Host.SOFT_LEFT);
    game.set("GameCanvas", "bestChapterIndex", 1);
    menuTo(0);
    game.press(Host.RIGHT);
    assertEquals(1, game.num("GameCanvas", "chapterIndex"));
    game.press(Host.RIGHT);
    assertEquals(0, game.num("GameCanvas", "chapterIndex"));
    game.press(Host.FIRE);
    // The briefing has 12 lines; DOWN jumps timer to 9 and holds it there, UP returns it to 0, and
    // RIGHT switches the level between 1 and 0.
    assertEquals(15, game.state());
    assertEquals(12, ((String[]) game.get("GameCanvas", "menuLines")).length);
    game.press(Host.DOWN);
    assertEquals(9, game.num("GameCanvas", "timer"));
    game.press(Host.DOWN);
    assertEquals(9, game.num("GameCanvas", "timer"));
    game.press(Host.UP);
    assertEquals(0, game.num("GameCanvas", "timer"));
    game.press(Host.RIGHT);
    assertEquals(1, game.num("GameCanvas", "levelIndex"));
    game.press(Host.RIGHT);
    assertEquals(0, game.num("GameCanvas", "levelIndex"));
    // a briefing shorter than a page still shows while the level loads
    ((String[]) game.get("GameCanvas", "mapNames"))[((short[]) game.get("GameCanvas", "chapterTitleIds"))[0]] = "SHORT#";
    game.press(Host.FIRE);
    game.call(game.canvas, "paint", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
    assertEquals(16, game.state());
  }

  @Test
  public void theKeySequenceUnlocksEveryChapterForGood() throws Exception {
    game = Host.start().toMenu();
    // The sequence up, up, down, down, left, right, left, right sets fullGameUnlocked and raises
    // bestChapterIndex to 2, and quitting through item 8 saves it for the next start.
    game.press(Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT, Host.RIGHT, Host.LEFT, Host.RIGHT);
    assertEquals(1, game.num("GameCanvas", "fullGameUnlocked"));
    assertEquals(2, game.num("GameCanvas", "bestChapterIndex"));
    menuTo(8);
    game.quit();
    game = Host.start();
    assertEquals(1, game.num("GameCanvas", "fullGameUnlocked"));
  }
}
