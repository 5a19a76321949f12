import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Background loop that starts the queued MIDI track
class BClosure
  implements Runnable
{

  public void run() {
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    do {
      try {
        for(;;) {
          if(GameCanvas.getPendingMusic() >= 0) {
            int think = GameCanvas.getPendingMusic();
            GameCanvas.setPendingMusic(-1);
            if(GameCanvas.getSoundHolder()[0] == null && GameCanvas.getCurrentMusic() != think) {
              java.io.ByteArrayInputStream old = new ByteArrayInputStream(GameCanvas.getSoundData()[think]);
              GameCanvas.getSoundHolder()[0] = Manager.createPlayer(old, "audio/midi");
              ((Player)GameCanvas.getSoundHolder()[0]).addPlayerListener(new PlayerListener() {

                public synchronized void playerUpdate(Player go, String goc, Object little) {
                  if(goc == PlayerListener.END_OF_MEDIA) {
                    GameCanvas.setCurrentMusic(-1);
                    GameCanvas.getSoundHolder()[0] = null;
                    go.close();
                  } else
                    if(goc == PlayerListener.STOPPED) {
                      GameCanvas.setCurrentMusic(-1);
                      GameCanvas.getSoundHolder()[0] = null;
                      go.close();
                    }
                }

              });
              ((Player)GameCanvas.getSoundHolder()[0]).setLoopCount(1);
              GameCanvas.setCurrentMusic(think);
              ((Player)GameCanvas.getSoundHolder()[0]).realize();
              ((Player)GameCanvas.getSoundHolder()[0]).prefetch();
              ((Player)GameCanvas.getSoundHolder()[0]).start();
            } else
              if(GameCanvas.getSoundHolder()[0] != null) {
                ((Player)GameCanvas.getSoundHolder()[0]).prefetch();
                ((Player)GameCanvas.getSoundHolder()[0]).start();
              }
          }
          Thread.sleep(100L);
          Thread.yield();
        }
      }
      catch(Exception ex) {
      }
    } while(true);
  }

}
