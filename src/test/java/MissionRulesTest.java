/*
 * Drives a running game through the Host harness to check the rules under the mission flow,
 * reading and writing GameWorld and Unit fields by name and calling their methods. Each test
 * builds its own host in the shared game field, and the @After method stops it. Most tests pause
 * first, so that field writes and direct calls such as updateMission and saveSnapshot happen while
 * the game loop is not changing state. The restart and wheel helpers drive the real menus and the
 * breach wheel through key presses, and then read back the fields those choices leave.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// The rules under the mission flow: objective chain, checkpoints, time limit, breach wheel
public class MissionRulesTest {
  /**
   * Set by each test and shared with the helpers; end() expects every test to have assigned it.
   */
  Host game;

  @After
  public void end() throws Exception {
    // JUnit runs this after a failing test as well, so a broken test still shuts its host down
    // before the next one starts.
    game.stop();
  }

  int world(String field) {
    return game.num("GameWorld", field);
  }

  Object lead() {
    return game.get("GameWorld", "leadSprite");
  }

  /**
   * Sets turnPending before the call; the step later in the chain test calls updateMission without
   * it and expects only the lead to move.
   */
  void evaluate() throws Exception {
    game.set("GameWorld", "turnPending", true);
    game.call("GameWorld", "updateMission");
  }

  @Test
  public void theChainWaitsOnPendingMembersPassesOnAndFailsOnALoss() throws Exception {
    game = Host.start().play(0, 0);
    Object door1 = game.at(344, 256);
    // Waits for phase 0 with the lead moved off rootSprite, meaning the chain has reached a real
    // objective.
    game.waitUntil("the first objective", () -> world("missionPhase") == 0 && lead() != game.get("GameWorld", "rootSprite"));
    game.pause();
    // goal3 is the objective linked after goal2 through nextInCell.
    Object goal2 = lead(), goal3 = game.get(goal2, "nextInCell");
    // door1 is still shut, so this pass must keep phase 0 and leave the lead on goal2: a pending
    // member holds the chain.
    evaluate();
    assertEquals(0, world("missionPhase"));
    assertSame(goal2, lead());
    // A timer of 1 is what an open door shows elsewhere in these tests; with it the objective
    // passes, giving phase 2 and state 3, the banner.
    game.set(door1, "timer", 1);
    evaluate();
    assertEquals(2, world("missionPhase"));
    assertEquals(3, world("state"));
    // an objective with nothing to check is passed over
    game.stats(goal3)[6] = -1;
    // No turnPending here: with goal3's stats[6] set to -1 the lead still moves on to the next
    // link, and the phase stays 0.
    game.call("GameWorld", "updateMission");
    assertSame(game.get(goal3, "nextInCell"), lead());
    assertEquals(0, world("missionPhase"));
    // The object at (520, 440) is the hostage that MissionTest rescues last; a timer of -1 is read
    // as a loss, giving phase -1 and state 5.
    game.set(game.at(520, 440), "timer", -1);
    evaluate();
    assertEquals(-1, world("missionPhase"));
    assertEquals(5, world("state"));
  }

  // the pause menu's restart, from the paused game
  void restart() throws Exception {
    // Down, then fire, in the pause menu; state 17 is the level running again after the restart.
    game.press(Host.DOWN, Host.FIRE);
    game.waitUntil("the level from its checkpoint", () -> game.state() == 17);
  }

  @Test
  public void aCheckpointRestoresTheSquadDisarmsRemovesAndCharges() throws Exception {
    game = Host.start().play(0, 0);
    game.pause();
    // 200 damage kills the third unit, which the slot checks after the restart rely on.
    game.call(game.squad().get(2), "applyDamage", null, 200);
    ((int[]) game.get("GameWorld", "stats"))[0] = 500;
    // Saves with the groupId of the checkpoint at (560, 336), and the head is expected back near
    // that point after the restart.
    game.call("GameWorld", "saveSnapshot", game.num(game.at(560, 336), "groupId"));
    restart();
    Object checkpoint1 = game.at(392, 248), roomGuard = game.at(544, 100);
    assertEquals(-1500, ((int[]) game.get("GameWorld", "stats"))[0]);
    // Flag 16 marks an armed checkpoint; restoring clears it on checkpoint1.
    assertEquals(0, game.num(checkpoint1, "flags") & 16);
    // Enemies already dealt with, the room guard and the yard guard at (120, 330), stay out of
    // activeActors.
    assertFalse(((Vector<?>) game.get("GameWorld", "activeActors")).contains(roomGuard));
    assertFalse(((Vector<?>) game.get("GameWorld", "activeActors")).contains(game.at(120, 330)));
    assertEquals(2, game.num("Unit", "liveCount"));
    // The low 11 bits of each slot entry index sprites, and 0x800 marks the dead unit, which comes
    // back with hp 0.
    short[] slots = (short[]) game.get("Unit", "slotFlags");
    Object[] sprites = (Object[]) game.get("GameWorld", "sprites");
    assertEquals(0x800, slots[2] & 0x800);
    assertEquals(0, game.num(sprites[slots[2] & 0x7ff], "hp"));
    // each unit put back has its own slot again, in the saved order, and the count goes on after them
    for (int k = 0; k < 3; k++) {
      assertEquals(k, game.num(sprites[slots[k] & 0x7ff], "slotIndex"));
    }
    // Three slots restored, so the next slot handed out is 3.
    assertEquals(3, game.num("Unit", "nextSlot"));
    assertTrue(game.call(game.get("Unit", "head"), "isNear", 560, 336, 12).equals(true));
    // The hostage at (584, 60) is no longer in the tracked list after the restore.
    assertFalse(((Vector<?>) game.get("Sprite", "trackedList")).contains(game.at(584, 60)));
    // Both doors must reach timer 1 together, a sum of 2, before the second restart.
    game.waitUntil("the doors open again", () -> game.num(game.at(344, 256), "timer") + game.num(game.at(560, 304), "timer") == 2);
    ((int[]) game.get("GameWorld", "savedStats"))[0] = -9000;
    game.pause();
    restart();
    assertEquals(-10000, ((int[]) game.get("GameWorld", "stats"))[0]);
  }

  @Test
  public void theClockStandsWhileTheGameIsFrozenAndZeroNeverRunsOut() throws Exception {
    // Starts a level other than the first one used in the other tests.
    game = Host.start().play(1, 0);
    game.set("GameWorld", "timeLeft", 3);
    int seconds = ((int[]) game.get("GameWorld", "stats"))[1];
    // Opens a message box, state 2, which freezes play; for 1.5 s neither timeLeft nor the seconds
    // tally in stats[1] may change.
    game.call("GameCanvas", "showMessage", 14, 4, 40);
    game.waitUntil("the box", () -> world("state") == 2);
    Thread.sleep(1500);
    assertEquals(3, world("timeLeft"));
    assertEquals(seconds, ((int[]) game.get("GameWorld", "stats"))[1]);
    // After the box is dismissed, a timeLeft of 0 must stay 0 for over 2 s without ending the
    // mission, so phase stays 0.
    game.set("GameWorld", "timeLeft", 0);
    game.press(Host.FIRE);
    Thread.sleep(2200);
    assertEquals(0, world("timeLeft"));
    assertEquals(0, world("missionPhase"));
  }

  // the breach wheel: its choices by the grenades the squad has
  int wheel(int frags, int flashbangs, int key) throws Exception {
    // Sets both grenade counts, waits for play (state 0), opens the wheel with fire (state 1),
    // picks with the key, and returns the focus sprite's animState.
    game.set("Unit", "frags", frags);
    game.set("Unit", "flashbangs", flashbangs);
    game.waitUntil("play", () -> world("state") == 0);
    game.press(Host.FIRE);
    assertEquals(1, world("state"));
    game.press(key);
    return game.num(game.get("GameWorld", "focusSprite"), "animState");
  }

  @Test
  public void theWheelOffersOpenFlashAndFragByTheGrenadesAtHand() throws Exception {
    game = Host.start().enterDepot(560, 260);
    Object door2 = game.at(560, 192), head = game.get("Unit", "head");
    game.cursorTo(560, 184);
    game.waitUntil("the cursor on the door", () -> game.get("Unit", "target") == door2);
    // Each row holds frags, flashbangs, key, expected animState and expected commandFlags. Up
    // opens (1, 66), left throws a flashbang (2, 70) and right a frag (3, 74). With frags at 0,
    // left gives 7; with flashbangs at 0, right gives 11; the flags are unchanged in both cases.
    int[][] cases = {{2, 2, Host.UP, 1, 66}, {2, 2, Host.LEFT, 2, 70}, {2, 2, Host.RIGHT, 3, 74},
      {0, 2, Host.LEFT, 7, 70}, {2, 0, Host.RIGHT, 11, 74}};
    for (int[] c : cases) {
      assertEquals(c[3], wheel(c[0], c[1], c[2]));
      assertEquals(c[4], game.num(head, "commandFlags"));
      // Down gives 4 and leaves no unit selected, so each loop pass starts from a clean wheel.
      assertEquals(4, wheel(2, 2, Host.DOWN));
      assertNull(game.get("Unit", "selected"));
    }
    // Right with no frags gives 5 and keeps the wheel up, so the following Down gives 8.
    assertEquals(5, wheel(0, 2, Host.RIGHT));
    game.press(Host.DOWN);
    assertEquals(8, game.num(game.get("GameWorld", "focusSprite"), "animState"));
    // Left with no flashbangs gives 9; the wheel stays in state 1 and door2 stays shut, with timer
    // 0.
    assertEquals(9, wheel(2, 0, Host.LEFT));
    assertEquals(1, world("state"));
    assertEquals(0, game.num(door2, "timer"));
  }
}
