/*
 * Plays the first level through the Host, aiming the cursor and pressing keys as a player would,
 * and checks how the mission objects respond through their timer, flags and counters and through
 * GameWorld and GameCanvas state. Shared helpers clear enemies by sending message 2 to a sprite,
 * open a door directly with activate(true), issue an order once the cursor's target is confirmed,
 * and wait for a given message box before dismissing it. Moves by teleport happen between pause
 * and resume. The tests read GameWorld state 0 as play, 1 as the wheel, 2 as a message box and 3
 * as an objective banner.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// The first level's mission objects: doors, the breach wheel, hostages, bombs, pickup, recruit,
// trigger areas, the covered room and the checkpoints
public class MissionTest {
  Host game;

  @After
  public void end() throws Exception {
    game.stop();
  }

  // into the first level with the enemies of the yard (and, with rooms, of room A) gone
  void quietDepot(boolean rooms) throws Exception {
    game = Host.start().play(0, 0);
    game.pause();
    // Message 2 removes the enemies at the yard guard's position, or at the room guard's when
    // rooms is true, the same way a checkpoint removes them.
    game.call(game.at(rooms ? 544 : 120, rooms ? 100 : 330), "onMessage", 2, -1, -1);
  }

  // an order on the sprite under the cursor, done when the squad has carried it out
  void order(Object target, int x, int y) throws Exception {
    // Fire is pressed only once Unit.target is the wanted sprite, so the order lands on it. The
    // method returns right after the press, and callers wait for the result themselves.
    game.cursorTo(x, y);
    game.waitUntil("the cursor on it", () -> game.get("Unit", "target") == target);
    game.press(Host.FIRE);
  }

  @Test
  public void doorsOpenByOrderThroughTheWheelAndOnceUnlocked() throws Exception {
    quietDepot(false);
    game.teleport(290, 256);
    game.resume();
    Object door1 = game.at(344, 256), door2 = game.at(560, 192), door3 = game.at(560, 304);
    // With no grenades, the order on door1 opens it with no wheel key pressed; door2 below, with
    // flashbangs, brings the wheel up instead.
    game.set("Unit", "frags", 0);
    game.set("Unit", "flashbangs", 0);
    order(door1, 344, 240);
    game.waitUntil("the door opened", () -> game.num(door1, "timer") == 1);
    // Once door1 is open, tile flag 16 at the doorway reads 0.
    assertEquals(0, ((Number) game.call("GameWorld", "getTileFlags", 344, 240, true, 16)).intValue());
    game.waitUntil("the objective banner", () -> game.num("GameWorld", "state") == 3);
    game.press(Host.FIRE);

    game.set("Unit", "flashbangs", 2);
    game.pause();
    game.teleport(560, 250);
    game.resume();
    order(door2, 560, 184);
    assertEquals(1, game.num("GameWorld", "state"));
    // Left on the wheel throws a flashbang, which spends one of the two and opens the door.
    game.press(Host.LEFT);
    game.waitUntil("the flashbang thrown in and the door open", () -> game.num(door2, "timer") == 1);
    assertEquals(1, game.num("Unit", "flashbangs"));
    Object cover = game.at(560, 96);
    // The sprite at (560, 96) is the room's cover; it stays out of visibleSprites after the
    // breach.
    assertFalse(((Vector<?>) game.get("GameWorld", "visibleSprites")).contains(cover));
    Object roomGuard = game.at(544, 100);
    game.waitUntil("the room's guard stunned", () -> game.num(roomGuard, "recoilTimer") > 0);

    game.pause();
    game.call(roomGuard, "onMessage", 2, -1, -1);
    game.teleport(560, 244);
    game.resume();
    order(door3, 560, 296);
    // Ordering the locked door3 shows message 24 in messageIds[1] and leaves it shut; message 3 to
    // the door unlocks it for the second order.
    assertEquals(24, ((short[]) game.get("GameCanvas", "messageIds"))[1]);
    assertEquals(0, game.num(door3, "timer"));
    game.pause();
    game.call(door3, "onMessage", 3, -1, -1);
    game.resume();
    game.set("Unit", "flashbangs", 0);
    order(door3, 560, 296);
    game.waitUntil("the unlocked door open", () -> game.num(door3, "timer") == 1);
  }

  int box() {
    // Slot 4 of messageIds holds the id of the box currently shown.
    return ((short[]) game.get("GameCanvas", "messageIds"))[4];
  }

  // the box message shown, then dismissed
  void boxShows(int message) throws Exception {
    // Both conditions are needed: a box must be up (state 2) and it must be this message, not an
    // earlier one.
    game.waitUntil("box message " + message, () -> game.num("GameWorld", "state") == 2 && box() == message);
    game.press(Host.FIRE);
  }

  void open(Object door) throws Exception {
    // Opens the door directly, with no squad order and no wheel.
    game.call(door, "activate", true);
  }

  @Test
  public void hostagesAreRescuedBombsDefusedGrenadesFoundAndARecruitJoins() throws Exception {
    quietDepot(true);
    open(game.at(344, 256));
    open(game.at(560, 192));
    game.resume();
    game.waitUntil("the first objective's banner", () -> game.num("GameWorld", "state") == 3);
    game.press(Host.FIRE);
    // The pickup at (40, 340) shows box 14 and raises frags to 8, from the 6 a level starts with
    // in SquadTest.
    order(game.at(40, 340), 40, 336);
    boxShows(14);
    assertEquals(8, game.num("Unit", "frags"));

    Object hostage1 = game.at(584, 60), bomb1 = game.at(400, 400);
    game.pause();
    game.teleport(560, 130);
    game.resume();
    order(hostage1, 584, 50);
    // A rescue shows box 12, then box 16; the rescue is counted in Sprite.hostageCount and in
    // stats[8].
    boxShows(12);
    boxShows(16);
    assertEquals(1, game.num("Sprite", "hostageCount"));
    assertEquals(1, ((int[]) game.get("GameWorld", "stats"))[8]);

    game.pause();
    game.teleport(400, 330);
    game.resume();
    // Defusing the bomb sets its timer to 1, counts it in bombCount, brings up the second banner
    // and arms door3 with flag 16.
    order(bomb1, 400, 395);
    game.waitUntil("the second objective's banner", () -> game.num("GameWorld", "state") == 3);
    assertEquals(1, game.num(bomb1, "timer"));
    assertEquals(1, game.num("Sprite", "bombCount"));
    Object door3 = game.at(560, 304);
    assertEquals(16, game.num(door3, "flags") & 16);
    game.press(Host.FIRE);

    game.waitUntil("play", () -> game.num("GameWorld", "state") == 0);
    // Fire at the recruit shows box 20, and the squad grows to four live units.
    game.cursorTo(420, 450);
    game.press(Host.FIRE);
    boxShows(20);
    assertEquals(4, game.num("Unit", "liveCount"));

    game.pause();
    // Clears the enemies near (590, 410) and opens door3 so the last hostage can be reached;
    // rescuing it shows box 28 and brings hostageCount back to 0.
    game.call(game.at(590, 410), "onMessage", 2, -1, -1);
    open(door3);
    game.teleport(530, 380);
    game.resume();
    order(game.at(520, 440), 520, 430);
    boxShows(28);
    assertEquals(0, game.num("Sprite", "hostageCount"));
  }

  @Test
  public void aKilledHostageOrABombSetOffFailsTheMission() throws Exception {
    game = Host.start().play(0, 0);
    Object hostage1 = game.at(584, 60);
    game.pause();
    // Walking in with the room's guard still present gets hostage1 killed: its timer becomes -1,
    // the phase becomes -1 and overrides[15] reads 2.
    open(game.at(560, 192));
    game.teleport(560, 240);
    game.resume();
    game.waitUntil("the mission failed", () -> game.num("GameWorld", "missionPhase") == -1);
    assertEquals(-1, game.num(hostage1, "timer"));
    assertEquals(2, ((int[]) game.get("GameWorld", "overrides"))[15]);

    // Fire is pressed only once stateTimer has run out; it restarts the level, which then shows
    // its banner, state 3.
    game.waitUntil("the question", () -> game.num("GameWorld", "stateTimer") <= 0);
    game.press(Host.FIRE);
    game.waitUntil("the level again", () -> game.state() == 17 && game.num("GameWorld", "state") == 3);
    game.press(Host.FIRE);
    Object door3 = game.at(560, 304), bomb2 = game.at(600, 460);
    game.pause();
    // With door3 unlocked and opened, walking to (560, 460) sets off bomb2, timer -1, and fails
    // the mission again.
    game.call(door3, "onMessage", 3, -1, -1);
    open(door3);
    game.teleport(560, 460);
    game.resume();
    game.waitUntil("the mission failed", () -> game.num("GameWorld", "missionPhase") == -1);
    assertEquals(-1, game.num(bomb2, "timer"));
  }

  @Test
  public void aTriggerWakesEnemiesAndCheckpointsComeInTurn() throws Exception {
    game = Host.start().enterDepot(300, 240);
    Object checkpoint1 = game.at(392, 248), checkpoint2 = game.at(560, 336);
    // checkpoint2 is not armed (flag 16) until checkpoint1 has been taken.
    assertEquals(0, game.num(checkpoint2, "flags") & 16);
    game.cursorTo(392, 240);
    game.press(Host.FIRE);
    boxShows(15);
    // saveBuffer[0] holds the groupId of the checkpoint saved last.
    assertEquals(game.num(checkpoint1, "groupId"), ((short[]) game.get("GameWorld", "saveBuffer"))[0]);
    game.waitUntil("the second armed", () -> (game.num(checkpoint2, "flags") & 16) == 16);
    game.pause();
    game.call(game.at(590, 410), "onMessage", 2, -1, -1);
    open(game.at(560, 304));
    game.resume();
    game.walkTo(560, 336);
    boxShows(15);
    assertEquals(game.num(checkpoint2, "groupId"), ((short[]) game.get("GameWorld", "saveBuffer"))[0]);

    Object sentry = game.at(396, 60);
    // The sentry at (396, 60) has flag 8 clear until the squad walks into the trigger at (440,
    // 212); then it is set and the sentry's state is no longer 0.
    assertEquals(0, game.num(sentry, "flags") & 8);
    game.waitUntil("play", () -> game.num("GameWorld", "state") == 0);
    game.walkTo(440, 212);
    // State 4 is the camera cut that shows the woken enemies, captioned in hudText[0].
    game.waitUntil("the camera shows the woken enemies", () -> game.num("GameWorld", "state") == 4);
    game.waitUntil("its caption", () -> "ENEMIES ALERTED".equals(((String[]) game.get("GameWorld", "hudText"))[0]));
    assertEquals(8, game.num(sentry, "flags") & 8);
    assertNotEquals(0, game.num(sentry, "state"));
    // a zone a link puts back and takes away again leaves the actors it joined
    game.pause();
    Object zone = game.at(440, 212);
    // actors is the same Vector object the game uses, so it reflects the adds and removes made by
    // these messages.
    java.util.Vector<?> actors = (java.util.Vector<?>) game.get("GameWorld", "activeActors");
    // Message 1 adds the zone to activeActors and message 2 removes it.
    game.call(zone, "onMessage", 1, -1, -1);
    assertTrue(actors.contains(zone));
    game.call(zone, "onMessage", 2, -1, -1);
    assertFalse(actors.contains(zone));
  }
}
