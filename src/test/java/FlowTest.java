/*
 * Plays missions through keys and a few direct calls: the first level's objective chain, running
 * out of time and losing the squad, the pause menu's items, the win report with initials and the
 * high-score table, and retrying a lost level. Objectives are completed by calling activate or
 * onMessage on the sprite nearest a point while paused, and GameWorld banners are waited for by
 * their state number and dismissed with fire. A restart in one test checks that progress and
 * scores survive in the emulator's record store.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// Mission flow, the pause menu, level complete and level failed, run through the host
public class FlowTest {
  Host game;

  @After
  public void end() throws Exception {
    game.stop();
  }

  String[] text(String owner, String field) {
    return (String[]) game.get(owner, field);
  }

  int world(String field) {
    return game.num("GameWorld", field);
  }

  // what an order's countdown ends with, given while the game is paused
  void activate(int x, int y) throws Exception {
    // The call passes true while the pause menu is up, and resume then waits for state 17 again.
    game.pause();
    game.call(game.at(x, y), "activate", true);
    game.resume();
  }

  // every unit shot down, while the game is paused
  void killSquad() throws Exception {
    game.pause();
    for (Object u : game.squad()) {
      // Uses a null attacker and 200 damage per unit; the tests then wait for missionPhase -1
      // instead of reading hp.
      game.call(u, "applyDamage", null, 200);
    }
    game.resume();
  }

  void dismiss(int gameWorldState) throws Exception {
    // Waits for GameWorld.state to reach the given banner state before pressing fire, so the press
    // cannot land before the banner is up.
    game.waitUntil("state " + gameWorldState, () -> world("state") == gameWorldState);
    game.press(Host.FIRE);
  }

  @Test
  public void theObjectiveChainShowsItsTextsAndWinsTheDepot() throws Exception {
    game = Host.start().play(0, 0);
    assertEquals("ENTER THE DEPOT.", text("GameWorld", "hudText")[0]);
    game.pause();
    assertArrayEquals(new String[] {"ENTER THE DEPOT", "FREE THE HOSTAGES", "DEFUSE THE BOMBS"}, text("GameCanvas", "menuLines"));
    // Message 2 with -1, -1 is sent to the sprites near these two points, the same call
    // Host.enterDepot uses to clear the yard guard.
    game.call(game.at(544, 100), "onMessage", 2, -1, -1);
    game.call(game.at(590, 410), "onMessage", 2, -1, -1);
    game.resume();
    activate(344, 256);
    dismiss(3);
    assertEquals("YOU ARE IN. FREE DR. KANE", text("GameWorld", "hudText")[0]);
    activate(584, 60);
    // This activation is followed by two banners in state 2, so dismiss runs twice.
    dismiss(2);
    dismiss(2);
    activate(400, 400);
    // The banner is waited for here by hand instead of with dismiss, so its HUD text can be read
    // before fire clears it.
    game.waitUntil("the second objective", () -> world("state") == 3);
    assertEquals("THE SOUTH EAST ROOM IS OPEN.", text("GameWorld", "hudText")[0]);
    game.press(Host.FIRE);
    game.waitUntil("the camera shows the unlocked door", () -> world("state") == 0);
    activate(520, 440);
    dismiss(2);
    activate(600, 460);
    dismiss(3);
    assertEquals("THE DEPOT IS CLEAR.", text("GameWorld", "hudText")[0]);
    game.waitUntil("the win", () -> world("missionPhase") == 1);
    assertEquals(1, ((int[]) game.get("GameWorld", "overrides"))[15]);
    assertEquals(3, ((int[]) game.get("GameWorld", "stats"))[9]);
  }

  @Test
  public void timeRunsDownAndOutAndADeadSquadLoses() throws Exception {
    game = Host.start().play(1, 0);
    // The clock is first seen running between 90 and 0, then cut to 2, so the time-out comes
    // within a few ticks.
    game.waitUntil("the clock runs", () -> world("timeLeft") < 90 && world("timeLeft") > 0);
    game.set("GameWorld", "timeLeft", 2);
    game.waitUntil("time out", () -> world("missionPhase") == -1);
    assertEquals(0, ((int[]) game.get("GameWorld", "overrides"))[17]);
    game.waitUntil("the question", () -> world("stateTimer") <= 0);
    game.press(Host.FIRE);
    game.waitUntil("the level again", () -> game.state() == 17 && world("state") == 3);
    game.press(Host.FIRE);
    killSquad();
    game.waitUntil("the squad's loss", () -> world("missionPhase") == -1);
  }

  @Test
  public void thePauseMenuResumesRestartsTogglesQuitsAndOpensWhenHidden() throws Exception {
    game = Host.start().play(1, 0);
    game.pause();
    // This level's pause menu has two lines, compared with three for the first level.
    assertEquals(2, text("GameCanvas", "menuLines").length);
    game.press(Host.FIRE);
    assertEquals(17, game.state());
    game.pause();
    // Down three times and fire turns sound off; down once more and fire opens the exit dialog,
    // which the next fire closes.
    game.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
    assertEquals(0, game.num("GameCanvas", "soundEnabled"));
    game.press(Host.DOWN, Host.FIRE);
    assertEquals(1, game.num(game.canvas, "showingDialog"));
    game.press(Host.FIRE);
    assertEquals(0, game.num(game.canvas, "showingDialog"));
    game.set("GameWorld", "timeLeft", 50);
    game.press(Host.UP, Host.UP, Host.UP, Host.FIRE);
    game.waitUntil("the level restarted", () -> game.state() == 17 && world("timeLeft") == 90);

    // Showing a Form hides the canvas, and the game opens its pause menu (state 20) by itself; the
    // canvas is then shown again.
    Object display = game.call("javax.microedition.lcdui.Display", "getDisplay", game.get("CMIDlet", "instance"));
    game.call(display, "setCurrent", new javax.microedition.lcdui.Form("call"));
    game.waitUntil("the pause menu when hidden", () -> game.state() == 20);
    game.call(display, "setCurrent", game.canvas);
    game.press(Host.DOWN, Host.DOWN, Host.FIRE);
    assertEquals(35, game.state());
    game.play(1, 0);
    game.pause();
    game.press(Host.UP, Host.FIRE);
    game.quit();
  }

  int[] stats() {
    return (int[]) game.get("GameWorld", "stats");
  }

  // the last objective done (the bay's bomb defused or the corner's exit reached), then past the banners to the statistics
  void win() throws Exception {
    dismiss(3);
    game.waitUntil("the win", () -> world("missionPhase") == 1 && world("stateTimer") <= 0);
    game.press(Host.FIRE);
  }

  @Test
  public void aWinShowsTheReportTakesInitialsAndLeadsOnToTheEnd() throws Exception {
    game = Host.start().play(0, 1);
    activate(340, 60);
    win();
    game.waitUntil("the report", () -> game.state() == 18);
    assertEquals(2, stats()[9]);
    assertEquals(400, stats()[10]);
    int score = stats()[0];
    // The score is expected to be 6000 minus stats[1]; for example, a stats[1] of 1500 would give
    // 4500.
    assertEquals(6000 - stats()[1], score);
    game.press(Host.FIRE);
    assertEquals(19, game.state());
    game.press(Host.UP, Host.RIGHT, Host.DOWN, Host.FIRE);
    assertEquals(4, game.state());
    assertEquals(0, game.num("GameCanvas", "selectedSlot"));
    assertEquals(score, ((int[]) game.get("GameCanvas", "scores"))[10]);
    assertEquals("ZBA", new String(((byte[][]) game.get("GameCanvas", "scoreNames"))[10]));
    // bestChapterIndex is reset to 0 so that the win itself must raise it to 1; after the restart,
    // the record store shows the raised value and the score.
    game.set("GameCanvas", "bestChapterIndex", 0);
    game.press(Host.FIRE);
    assertEquals(15, game.state());
    assertEquals(1, game.num("GameCanvas", "chapterIndex"));
    game = game.restart();
    assertEquals(1, game.num("GameCanvas", "bestChapterIndex"));
    assertEquals(score, ((int[]) game.get("GameCanvas", "scores"))[10]);

    game.play(1, 0);
    game.walkTo(216, 40);
    win();
    game.waitUntil("the end text", () -> game.state() == 21);
    assertEquals("EVERY MISSION IS DONE.", text("GameCanvas", "menuLines")[0]);
    game.press(Host.FIRE, Host.FIRE, Host.FIRE);
    game.waitUntil("the table", () -> game.state() == 4);
    game.press(Host.FIRE);
    assertEquals(35, game.state());
  }

  @Test
  public void aLostLevelRetriesFromTheCheckpointOrGoesBackToTheBriefing() throws Exception {
    // enterDepot clears the yard, opens the entrance and places the squad at (300, 240); walking
    // on to (392, 240) brings up a state 2 banner before the squad is lost.
    game = Host.start().enterDepot(300, 240);
    game.walkTo(392, 240);
    dismiss(2);
    killSquad();
    game.waitUntil("the question", () -> world("missionPhase") == -1 && world("stateTimer") <= 0);
    game.press(Host.FIRE);
    game.waitUntil("the level from its checkpoint", () -> game.state() == 17 && world("retryCount") == 1);
    assertEquals(-2000, stats()[0]);
    Object head = game.get("Unit", "head");
    assertTrue(game.call(head, "isNear", 392, 248, 12).equals(true));
    assertEquals(3, game.num("Unit", "liveCount"));

    killSquad();
    game.waitUntil("the question", () -> world("missionPhase") == -1 && world("stateTimer") <= 0);
    // The left soft key at the same question leads to the briefing, state 15, instead of a retry.
    game.press(Host.SOFT_LEFT);
    assertEquals(15, game.state());
  }
}
