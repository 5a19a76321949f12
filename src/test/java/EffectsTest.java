/*
 * Checks that sounds, the music thread, falling weather dots and the enemy counter respond to
 * play, driving the game through Host and polling its statics. The music test swaps the emulator's
 * platform property before starting the game, and the after method restores the saved value.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import org.microemu.app.util.MIDletSystemProperties;

// Sound effects through the Sound stand-in, the music thread, weather and the enemy counter
public class EffectsTest {
  Host game;
  /**
   * Holds the platform value from before the change; null means the property was never changed.
   */
  String platform;

  @After
  public void end() throws Exception {
    game.stop();
    if (platform != null) {
      MIDletSystemProperties.setProperty("microedition.platform", platform);
    }
  }

  // the sound the game last asked the Sound stand-in to play, while it is still playing
  boolean playing(int sound) throws Exception {
    Object s = ((Object[]) game.get("GameCanvas", "sounds"))[sound];
    // A sound counts as playing only while lastSoundPlayed names this index and its sound object's
    // getState() returns 0.
    return game.num("GameCanvas", "lastSoundPlayed") == sound && game.call(s, "getState").equals(0);
  }

  void waitForSound(int sound) throws Exception {
    // Polls every 10 ms and fails after 20 seconds, naming the sound in the message.
    long end = System.currentTimeMillis() + 20000;
    while (!playing(sound)) {
      assertTrue("sound " + sound, System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  @Test
  public void menuShotExplosionAndDoorSoundsReachTheSoundDevice() throws Exception {
    game = Host.start().toMenu();
    assertEquals(12, ((Object[]) game.get("GameCanvas", "sounds")).length);
    game.press(Host.RIGHT);
    waitForSound(8);
    game.play(0, 0);
    game.cursorTo(120, 312);
    game.hold(Host.FIRE);
    waitForSound(7);
    game.release(Host.FIRE);
    game.press('3');
    waitForSound(5);
    game.pause();
    game.call(game.at(344, 256), "activate", true);
    waitForSound(3);
  }

  @Test
  public void theMusicThreadRunsOnNokiaPhones() throws Exception {
    platform = MIDletSystemProperties.getProperty("microedition.platform");
    MIDletSystemProperties.setProperty("microedition.platform", "Nokia6600");
    game = Host.start();
    assertEquals(3, game.num("GameCanvas", "platform"));
    assertTrue(((Thread) game.get("GameCanvas", "musicThread")).isAlive());
    game.toMenu();
    game.waitUntil("the thread takes the menu music", () -> game.num("GameCanvas", "pendingMusic") == -1);
  }

  @Test
  public void weatherFallsOutdoorsAndTheCounterCountsEnemies() throws Exception {
    game = Host.start().play(0, 0);
    // The array is kept and read again later, so the checks below see the game's writes into that
    // same array.
    int[] dots = (int[]) game.get(game.canvas, "particleY");
    assertEquals(1, ((int[]) game.get("GameWorld", "overrides"))[13]);
    game.waitUntil("the dots fall", () -> game.num(game.canvas, "particlesReady") == 1);
    int y = dots[0];
    game.waitUntil("the dots move", () -> dots[0] != y);
    assertEquals(12, game.num("Sprite", "enemyCount"));
    assertEquals(1, ((int[]) game.get("GameWorld", "overrides"))[18]);
    game.cursorTo(120, 318);
    game.press('3');
    game.waitUntil("one enemy fewer", () -> game.num("Sprite", "enemyCount") == 11);
    game.pause();
    Object head = game.get("Unit", "head");
    // The leader is moved to (400, 240) while paused; after resuming, dots[0] must stay unchanged
    // for 500 ms.
    game.set(head, "posX", 400);
    game.set(head, "posY", 240);
    game.resume();
    game.press(Host.LEFT);
    int still = dots[0];
    Thread.sleep(500);
    assertEquals(still, dots[0]);
  }
}
