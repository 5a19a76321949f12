/*
 * Checks squad formation, shot damage and enemy sight on the first level by writing the game's
 * fields and calling its methods through Host. Each test starts on the first level with the pause
 * menu open and stops the game afterwards, so the next test begins a new run.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The rules under squad control and combat, checked on the first level while it is paused
public class CombatRulesTest {
  Host game;
  List<Object> squad;

  @Before
  public void paused() throws Exception {
    game = Host.start().play(0, 0);
    game.pause();
    squad = game.squad();
  }

  @After
  public void end() throws Exception {
    game.stop();
  }

  /**
   * Writes only posX and posY; unlike Host.teleport it leaves the grid, region and overlay fields
   * as they were.
   */
  void place(Object sprite, int x, int y) {
    game.set(sprite, "posX", x);
    game.set(sprite, "posY", y);
  }

  short[] waypoint(int unit) {
    return (short[]) game.get(squad.get(unit), "waypoint");
  }

  @Test
  public void followersTakeTheirPlacesBehindTheLeader() throws Exception {
    // With the leader at (160, 350), the expected places sit 12 px to each side and 24 px below
    // it: (172, 374) and (148, 374).
    Object head = squad.get(0);
    place(head, 160, 350);
    game.set(head, "direction", 0);
    game.set("Unit", "facing", 0);
    game.call(head, "layoutFollowers");
    assertArrayEquals(new short[] {172, 374}, java.util.Arrays.copyOf(waypoint(1), 2));
    assertArrayEquals(new short[] {148, 374}, java.util.Arrays.copyOf(waypoint(2), 2));
    assertEquals(2, game.num(squad.get(2), "moveState"));
    // a place in the wall falls back to the spot behind the leader
    place(head, 24, 350);
    game.call(head, "layoutFollowers");
    // At x 24 the second follower's side place would be x 12; it gets (24, 362) instead, 12 px
    // straight below the leader.
    assertArrayEquals(new short[] {24, 362}, java.util.Arrays.copyOf(waypoint(2), 2));
    // two: the follower straight behind
    game.call(squad.get(2), "applyDamage", head, 200);
    game.set("Unit", "facing", 2);
    place(head, 160, 350);
    game.call(head, "layoutFollowers");
    assertArrayEquals(new short[] {148, 362}, java.util.Arrays.copyOf(waypoint(1), 2));
  }

  // a shot of the given cursor type on the given frame
  int shoot(Object unit, int cursorType, int phase, Object enemy) throws Exception {
    // Damage is hit points before minus after, so a refused or missed shot reads 0; timer,
    // cursorType and frameCounter are rewritten on each call so no shot inherits the previous
    // one's values.
    int before = game.num(enemy, "hitPoints");
    game.set(unit, "timer", 8);
    game.set("Unit", "cursorType", cursorType);
    game.set("GameCanvas", "frameCounter", phase);
    game.call(unit, "attack", enemy);
    return before - game.num(enemy, "hitPoints");
  }

  @Test
  public void damageFollowsTheCursorTypeAndArmour() throws Exception {
    Object head = squad.get(0), walker = game.at(60, 150), guard = game.at(120, 330);
    assertEquals(0, shoot(head, 0, 0, walker));
    assertEquals(0, ((short[]) game.get("GameCanvas", "messageIds"))[1]);
    // Type 1 hits for 34 on frame 0 but not on frame 1, and type 2 on frame 3 but not on frame 0.
    assertEquals(0, shoot(head, 1, 1, walker));
    assertEquals(34, shoot(head, 1, 0, walker));
    assertEquals(0, shoot(head, 2, 0, walker));
    assertEquals(34, shoot(head, 2, 3, walker));
    assertEquals(0, shoot(squad.get(1), 4, 0, guard));
    assertEquals(100, shoot(head, 4, 0, guard));
    assertEquals(1, ((int[]) game.get("GameWorld", "stats"))[3]);
    assertEquals(100, shoot(head, 3, 0, walker));
    assertEquals(1, ((int[]) game.get("GameWorld", "stats"))[4]);
    // an unalerted enemy takes double, an armoured one a quarter
    Object sleeper = game.at(150, 400), armoured = game.at(604, 130);
    // 17 is 68 / 4 and 8 is 34 / 4 rounded down, so the first shot is scored as on an unalerted
    // enemy and the second is not.
    assertEquals(68, shoot(head, 2, 1, sleeper));
    assertEquals(17, shoot(head, 2, 1, armoured));
    assertEquals(8, shoot(head, 2, 1, armoured));
    // a blow knocks the enemy back, and it holds its new place on the map
    int x = game.num(armoured, "posX");
    game.call(armoured, "applyDamage", head, 0x200 | 10);
    assertNotEquals(x, game.num(armoured, "posX"));
    assertEquals(8, ((Number) game.call("GameWorld", "getTileFlags", game.num(armoured, "posX"), game.num(armoured, "posY"), true, 8)).intValue());
  }

  // one tick of an enemy's own update with the squad placed around it
  Object seen(Object enemy, int... places) throws Exception {
    // Places are x, y pairs by squad index, and units without a pair go to (40, 480); state 0 and
    // targetIndex -1 clear any earlier pick, and the unit returned is the one whose groupId equals
    // the new targetIndex.
    game.set(enemy, "state", 0);
    game.set(enemy, "targetIndex", -1);
    for (int k = 0; k < squad.size(); k++) {
      place(squad.get(k), k * 2 < places.length ? places[k * 2] : 40, k * 2 < places.length ? places[k * 2 + 1] : 480);
    }
    game.call(enemy, "advanceAnim");
    int target = game.num(enemy, "targetIndex");
    for (Object u : squad) {
      if (game.num(u, "groupId") == target) {
        return u;
      }
    }
    return null;
  }

  @Test
  public void enemiesSeeInTheirRangeConeAndLineOfSightAndTakeTheNearest() throws Exception {
    Object guard = game.at(120, 330), sniper = game.at(300, 40), bomber = game.at(290, 250);
    // The guard near (120, 330) sees a unit at y 160 but not one farther north at y 145, nor one
    // just south at y 360, so its sight has both reach and direction.
    assertEquals(squad.get(0), seen(guard, 120, 160));
    assertNull(seen(guard, 120, 145));
    assertNull(seen(guard, 120, 360));
    assertEquals(squad.get(0), seen(sniper, 300, 280));
    assertNull(seen(sniper, 300, 360));
    assertNull(seen(bomber, 360, 400));
    assertEquals(squad.get(0), seen(bomber, 320, 400));
    // Of two units in view, the guard picks the second, which is 80 px away against 130 px for the
    // leader.
    assertEquals(squad.get(1), seen(guard, 120, 200, 120, 250));
  }
}
