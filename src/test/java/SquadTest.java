/*
 * Plays the first level through the Host to check squad movement, the camera, the minimap, the
 * HUD, draw order and combat, pressing keys and moving the cursor as a player would. Every test
 * starts a fresh host, and @After stops it. A few steps pause the game to set flags or apply
 * damage directly, then read back the fields or screen pixels that result. The aimAt helper is
 * called on every poll of a wait, so the cursor keeps tracking a moving enemy.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

// Squad control and combat in the first level, run through the host as a player runs them
public class SquadTest {
  Host game;

  @After
  public void end() throws Exception {
    game.stop();
  }

  // the yard's enemies, removed the way a checkpoint removes enemies already dealt with
  void quietYard() throws Exception {
    // Pauses around the call so that no frame runs while the enemies are removed.
    game.pause();
    game.call(game.at(120, 330), "onMessage", 2, -1, -1);
    game.resume();
  }

  @Test
  public void theSquadMovesInFormationWithTheCameraMapAndHud() throws Exception {
    game = Host.start().play(0, 0);
    quietYard();
    Object cursor = game.get("Unit", "player");
    int x = game.num(cursor, "posX");
    // Two right presses move the cursor at least 10 px.
    game.press(Host.RIGHT, Host.RIGHT);
    assertTrue(game.num(cursor, "posX") >= x + 10);
    int cameraY = game.num("GameWorld", "viewY");
    List<Object> squad = game.squad();
    assertEquals(3, squad.size());
    Object head = squad.get(0);
    // Two orders in turn: each waits until every unit reports moveState 3, then requires the head
    // within 6 px of the target point.
    for (int[] to : new int[][] {{160, 350}, {170, 260}}) {
      game.cursorTo(to[0], to[1]);
      game.press(Host.FIRE);
      game.waitUntil("the squad stands in formation", () -> {
        for (Object u : squad) {
          if (game.num(u, "moveState") != 3) {
            return false;
          }
        }
        return true;
      });
      assertTrue(Math.abs(game.num(head, "posX") - to[0]) <= 6 && Math.abs(game.num(head, "posY") - to[1]) <= 6);
    }
    // Units 1 and 2 must stand within 12 px of their own waypoint and within 40 px of the head.
    for (Object u : squad.subList(1, 3)) {
      short[] place = (short[]) game.get(u, "waypoint");
      assertTrue(game.call(u, "isNear", (int) place[0], (int) place[1], 12).equals(true));
      assertTrue(game.call(u, "isNear", game.num(head, "posX"), game.num(head, "posY"), 40).equals(true));
    }
    // Moving from y 350 to y 260 scrolls the view up by more than 40 px.
    assertTrue(game.num("GameWorld", "viewY") < cameraY - 40);
    // the minimap shows the leader as a green dot, the bar its gauges
    game.waitUntil("the leader's dot on the minimap", () -> game.pixel(
        (game.num(head, "posX") - game.num("GameCanvas", "cameraX") - 88 >> 4) + 18,
        (game.num(head, "posY") - game.num("GameCanvas", "cameraY") - 93 >> 4) + 192) == 0x00ff00);
    // The leader's gauge in the HUD bar, drawn in green.
    assertEquals(0x40b040, game.pixel(92, 186 + 17));
    // the view draws the back layer, then the rest by depth, then the front layer
    game.pause();
    Object back = squad.get(2), front = squad.get(1);
    // Flag 64 puts unit 2 in the back layer and flag 128 puts unit 1 in the front layer;
    // buildSortedList then orders them.
    game.set(back, "flags", game.num(back, "flags") | 64);
    game.set(front, "flags", game.num(front, "flags") | 128);
    game.call("GameWorld", "buildSortedList");
    List<Object> drawn = new ArrayList<Object>();
    // Walks the sorted list from sortHead through sortNext until a negative index ends it.
    for (int s = game.num("GameWorld", "sortHead"); s >= 0; s = ((short[]) game.get("GameWorld", "sortNext"))[s]) {
      drawn.add(((Object[]) game.get("GameWorld", "sortedSprites"))[s]);
    }
    assertTrue(drawn.indexOf(back) >= 0 && drawn.indexOf(back) < drawn.indexOf(head));
    assertEquals(front, drawn.get(drawn.size() - 1));
  }

  boolean dead(Object enemy) {
    return game.num(enemy, "hitPoints") <= 0;
  }

  // keeps the cursor on a moving enemy's body, the view following in scope mode
  void aimAt(Object enemy) {
    // Clamps the aim to 2 px inside viewBounds and aims 20 px above posY, at the body, so the
    // cursor never leaves the view.
    short[] view = (short[]) game.get("GameWorld", "viewBounds");
    int x = Math.max(view[0] + 2, Math.min(view[2] - 2, game.num(enemy, "posX")));
    int y = Math.max(view[1] + 2, Math.min(view[3] - 2, game.num(enemy, "posY") - 20));
    game.cursorTo(x, y);
  }

  @Test
  public void takedownShootingAndScopeKillEnemies() throws Exception {
    game = Host.start().play(0, 0);
    Object sleeper = game.at(150, 400), guard = game.at(120, 330), walker = game.at(60, 150);
    // Key '0' switches the mode to 1; after the takedown the mode is back to 0 and stats[3] counts
    // 1.
    game.press('0');
    assertEquals(1, game.num("Unit", "mode"));
    game.cursorTo(150, 390);
    game.waitUntil("the cursor on the sleeper", () -> game.get("Unit", "target") == sleeper);
    game.press(Host.FIRE);
    game.waitUntil("the takedown", () -> dead(sleeper));
    assertEquals(1, ((int[]) game.get("GameWorld", "stats"))[3]);
    assertEquals(0, game.num("Unit", "mode"));

    game.cursorTo(120, 312);
    game.waitUntil("the cursor on the guard", () -> game.get("Unit", "target") == guard);
    // Fire is held rather than pressed, so shooting continues until the guard is dead; a wound
    // must also add to eventCount.
    game.hold(Host.FIRE);
    game.waitUntil("a wound", () -> game.num(guard, "hitPoints") < 100 && game.num("GameWorld", "eventCount") > 0);
    game.waitUntil("the guard dies", () -> dead(guard));
    game.release(Host.FIRE);
    // State 65 is the death animation, played from deathAnimSet.
    game.waitUntil("its death animation", () -> game.num(guard, "state") == 65);
    assertEquals(game.num("GameWorld", "deathAnimSet"), game.num(guard, "animSet"));

    // Key '*' switches to the scope, mode 2, whose vignette turns the corner pixel black; a second
    // press returns to mode 0.
    game.press('*');
    assertEquals(2, game.num("Unit", "mode"));
    game.waitUntil("the scope's vignette", () -> game.pixel(0, 0) == 0);
    game.hold(Host.FIRE);
    game.waitUntil("the walker shot from afar", () -> {
      aimAt(walker);
      return dead(walker);
    });
    game.release(Host.FIRE);
    // By now stats[2] is 3: the sleeper, the guard and the walker.
    assertEquals(3, ((int[]) game.get("GameWorld", "stats"))[2]);
    game.press('*');
    assertEquals(0, game.num("Unit", "mode"));
  }

  @Test
  public void grenadesExplodeStunAndWoundsShow() throws Exception {
    game = Host.start().play(0, 0);
    Object guard = game.at(120, 330), sleeper = game.at(150, 400);
    assertEquals(6, game.num("Unit", "frags"));
    assertEquals(3, game.num("Unit", "flashbangs"));
    game.cursorTo(120, 318);
    // Key '3' throws a frag at the cursor, taking frags from 6 to 5; the guard's death counts 1 in
    // stats[2].
    game.press('3');
    assertEquals(5, game.num("Unit", "frags"));
    game.waitUntil("the frag kills the guard", () -> dead(guard));
    assertEquals(1, ((int[]) game.get("GameWorld", "stats"))[2]);
    // Waits for play to resume and the pending blast to clear before the next throw.
    game.waitUntil("the frag's smoke to clear", () -> game.num("GameWorld", "state") == 0 && game.get("GameWorld", "pendingBlast") == null);

    game.cursorTo(150, 380);
    // Key '1' throws a flashbang, taking flashbangs from 3 to 2; overrides[2] carries the flash,
    // and the sleeper ends up stunned but alive.
    game.press('1');
    assertEquals(2, game.num("Unit", "flashbangs"));
    game.waitUntil("the white flash", () -> ((int[]) game.get("GameWorld", "overrides"))[2] > 0);
    game.waitUntil("the sleeper stunned", () -> game.num(sleeper, "recoilTimer") > 0);
    assertFalse(dead(sleeper));

    game.pause();
    List<Object> squad = game.squad();
    // 30 damage to the head leaves 170 hp; afterwards bits 8 to 11 of the first pixel must reach
    // at least 8, the red tint.
    game.call(squad.get(0), "applyDamage", sleeper, 30);
    assertEquals(170, game.num(squad.get(0), "hp"));
    game.waitUntil("the view tinted red", () -> (((short[]) game.get("GameCanvas", "pixels"))[0] >> 8 & 0xf) >= 8);
    // 200 damage kills unit 2, leaving liveCount at 2.
    game.call(squad.get(2), "applyDamage", sleeper, 200);
    assertEquals(2, game.num("Unit", "liveCount"));
    game.resume();
    // Gauges sit 23 px apart from x 91, so the third unit's gauge starts at 91 + 46; it turns dark
    // red while the first stays green.
    game.waitUntil("a dead gauge for the third unit", () -> game.pixel(91 + 2 * 23 + 2, 186 + 10) == 0x802020);
    assertEquals(0x40b040 & 0xffffff, game.pixel(91 + 2, 186 + 17));
  }
}
