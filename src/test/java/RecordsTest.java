/*
 * Checks what the menus depend on, with no level played: GameCanvas flags and score tables saved
 * and then read back by a restarted host, rank insertion into the scores table, and the cheat
 * key-sequence tracker. Each test starts its own host, and @After stops it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// What the menus rest on: saved flags and scores, the score table's ranks, the key-sequence cheat
public class RecordsTest {
  Host game;

  @After
  public void end() throws Exception {
    game.stop();
  }

  @Test
  public void flagsAndScoresAreReadBackAfterARestart() throws Exception {
    game = Host.start();
    game.set("GameCanvas", "bestSubIndex", 1);
    game.set("GameCanvas", "bestChapterIndex", 1);
    game.set("GameCanvas", "fullGameUnlocked", true);
    game.set("GameCanvas", "soundEnabled", false);
    game.call("GameCanvas", "saveFlags");
    // A score of 5000 with arguments 1, 0 ranks first and is stored at scores[20]; the entry that
    // was there moves down to scores[21], which holds 1000.
    assertEquals(0, ((Number) game.call(game.canvas, "insertScore", 5000, 1, 0)).intValue());
    // Names the rank 0 entry of the same table; the name is read back from scoreNames[20].
    game.call(game.canvas, "setScoreName", 1, 0, 0, "BOB".getBytes());
    game.call(game.canvas, "saveScores");
    // restart returns a new host, which must load the flags and scores from storage.
    game = game.restart();
    assertEquals(1, game.num("GameCanvas", "bestSubIndex"));
    assertEquals(1, game.num("GameCanvas", "bestChapterIndex"));
    assertEquals(1, game.num("GameCanvas", "fullGameUnlocked"));
    assertEquals(0, game.num("GameCanvas", "soundEnabled"));
    int[] scores = (int[]) game.get("GameCanvas", "scores");
    assertEquals(5000, scores[20]);
    assertEquals(1000, scores[21]);
    assertEquals("BOB", new String(((byte[][]) game.get("GameCanvas", "scoreNames"))[20]));
  }

  @Test
  public void scoresRankDescendingWithTiesAbove() throws Exception {
    game = Host.start();
    // Inserted with arguments 0, 1, the entries land from scores[10]. 3000 and 2000 take ranks 0
    // and 1, and 1000 takes rank 2, above the 1000 already in the table, which shifts down. 999
    // ranks below every entry and returns -1.
    int[] ranks = {3000, 2000, 1000, 999};
    int[] expected = {0, 1, 2, -1};
    for (int k = 0; k < ranks.length; k++) {
      assertEquals(expected[k], ((Number) game.call(game.canvas, "insertScore", ranks[k], 0, 1)).intValue());
    }
    int[] scores = (int[]) game.get("GameCanvas", "scores");
    assertArrayEquals(new int[] {3000, 2000, 1000, 1000}, java.util.Arrays.copyOfRange(scores, 10, 14));
    // The table ends at scores[19], which still holds 1000, and scores[0], outside this table, is
    // untouched.
    assertEquals(1000, scores[19]);
    assertEquals(1000, scores[0]);
  }

  @Test
  public void aWrongKeyRestartsTheCheat() throws Exception {
    game = Host.start();
    game.set("GameCanvas", "fullGameUnlocked", false);
    // The array is read once and stays live, so later updateCheats calls show up in it.
    int[][] progress = (int[][]) game.get(game.canvas, "cheatProgress");
    for (int key : new int[] {1, 1, 2}) {
      game.call(game.canvas, "updateCheats", key);
    }
    // After keys 1, 1, 2, sequence 3's entry reads 4; the wrong key 4 sets it back to 1 without
    // unlocking, and the full eight-key sequence then unlocks the game.
    assertEquals(4, progress[3][0]);
    game.call(game.canvas, "updateCheats", 4);
    assertEquals(1, progress[3][0]);
    assertEquals(0, game.num("GameCanvas", "fullGameUnlocked"));
    for (int key : new int[] {1, 1, 2, 2, 4, 8, 4, 8}) {
      game.call(game.canvas, "updateCheats", key);
    }
    assertEquals(1, game.num("GameCanvas", "fullGameUnlocked"));
  }
}
