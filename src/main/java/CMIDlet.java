/*
 * MIDlet entry point: keeps a static reference to itself and creates and starts one shared
 * GameCanvas engine.
 */
import javax.microedition.midlet.MIDlet;

// This is the main game-MIDlet
public class CMIDlet extends MIDlet {

  public static CMIDlet instance;
  public static GameCanvas engine;

  public static long buildKey=2306975519462457345L;
  
  public CMIDlet() {
    instance = this;
  }

  public void startApp() {
    // startApp runs again after a pause, and this check keeps the existing engine instead of
    // starting a second game.
    if(engine == null) {
      engine = new GameCanvas();
      engine.startGame();
    }
  }

  public void pauseApp() {
    engine.hidden = false;
    notifyPaused();
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

}
