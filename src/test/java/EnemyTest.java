/*
 * Lets the first levels run and waits for each kind of enemy to act on its own: spotting and
 * shooting, walking a route, turning, raising an alarm, aiming and exploding. Enemies are woken
 * either by the squad coming into view or through wake, and each wait fails after 30 seconds.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Test;

// The enemies of the first level: guards, walker, sleeper, alarm guard, sniper, bomber
public class EnemyTest {
  Host game;

  @After
  public void end() throws Exception {
    game.stop();
  }

  /**
   * Returns true once any unit's hp falls below the bound; the sniper test passes 101, so hp of
   * 100 or less counts.
   */
  boolean hurt(List<Object> squad, int below) {
    for (Object u : squad) {
      if (game.num(u, "hp") < below) {
        return true;
      }
    }
    return false;
  }

  // woken as its sight, a hit or an explosion wakes it
  Object wake(int x, int y) throws Exception {
    Object enemy = game.at(x, y);
    game.pause();
    // Message 9 carries the enemy's own groupId in both slots and is sent while the pause menu is
    // up.
    game.call(enemy, "onMessage", 9, game.num(enemy, "groupId"), game.num(enemy, "groupId"));
    game.resume();
    return enemy;
  }

  @Test
  public void aGuardSpotsAndShootsAndGunfireWakesTheSleeper() throws Exception {
    game = Host.start().play(0, 0);
    Object guard = game.at(120, 330), sleeper = game.at(150, 400);
    List<Object> squad = game.squad();
    game.cursorTo(100, 270);
    game.press(Host.FIRE);
    game.waitUntil("the guard spots the squad", () -> game.num(guard, "state") != 0);
    assertEquals(11, ((short[]) game.get("GameCanvas", "messageIds"))[0]);
    game.waitUntil("the guard's shots", () -> hurt(squad, 200));
    game.waitUntil("the sleeper woken by gunfire", () -> game.num(sleeper, "state") != 0);
    game.waitUntil("the sleeper runs at the squad", () -> game.num(sleeper, "timer") == 28);
  }

  @Test
  public void theWalkerFollowsItsRoute() throws Exception {
    game = Host.start().play(0, 0);
    Object walker = game.at(60, 150);
    // Each corner is checked in order: goalX and goalY must name it first, then the walker must
    // come within 4 px of it on each axis.
    for (int[] corner : new int[][] {{124, 150}, {124, 198}}) {
      game.waitUntil("the next corner", () -> game.num(walker, "goalX") == corner[0] && game.num(walker, "goalY") == corner[1]);
      game.waitUntil("the walker there", () -> Math.abs(game.num(walker, "posX") - corner[0]) <= 4
          && Math.abs(game.num(walker, "posY") - corner[1]) <= 4);
    }
  }

  @Test
  public void theLookoutTurnsFromSideToSide() throws Exception {
    game = Host.start().play(0, 1);
    Object lookout = game.at(300, 80);
    int facing = game.num(lookout, "direction");
    // This parses as (facing + 2) & 7, which keeps the value in 0 to 7; a facing of 6 gives 0.
    game.waitUntil("the lookout turns", () -> game.num(lookout, "direction") == (facing + 2 & 7));
    game.waitUntil("and back", () -> game.num(lookout, "direction") == facing);
  }

  @Test
  public void theAlarmGuardRunsToItsPointAndRaisesTheAlarm() throws Exception {
    game = Host.start().play(0, 0);
    Object reinforcement = game.at(40, 40);
    // Before the alarm, neither bit of 0x208 is set in the reinforcement's flags; after the alarm,
    // the 8 bit is set.
    assertEquals(0, game.num(reinforcement, "flags") & 0x208);
    Object alarm = wake(280, 140);
    // stats[15] stays at -126 from the wake until the guard reaches its point, then changes to
    // -127.
    assertEquals(-126, game.stats(alarm)[15]);
    game.waitUntil("the countdown", () -> game.num(alarm, "alertTimer") < 50);
    game.waitUntil("the guard at its alarm point", () -> game.num(alarm, "state") == 3);
    assertTrue(game.num(alarm, "posY") < 60);
    assertEquals(-126, game.stats(alarm)[15]);
    game.waitUntil("the alarm", () -> game.stats(alarm)[15] == -127);
    assertEquals(8, game.num(reinforcement, "flags") & 8);
    assertNotEquals(0, game.num(reinforcement, "state"));
    game.waitUntil("the camera shows the reinforcement", () -> game.num("GameWorld", "state") == 4);
  }

  @Test
  public void theSniperMarksItsAimAndHitsHard() throws Exception {
    game = Host.start().play(0, 0);
    List<Object> squad = game.squad();
    wake(300, 40);
    game.waitUntil("aim marks", () -> game.num("Enemy", "aimCount") > 0);
    game.waitUntil("a hit of 100", () -> hurt(squad, 101));
  }

  @Test
  public void theBomberRunsInAndExplodes() throws Exception {
    game = Host.start().play(0, 0);
    Object bomber = wake(290, 250);
    game.waitUntil("the explosion", () -> game.num(bomber, "hitPoints") <= 0);
    assertEquals(0, game.stats(bomber)[14] & 0x104);
    // A liveCount below 3 shows the blast took at least one unit of the squad.
    assertTrue(game.num("Unit", "liveCount") < 3);
  }
}
