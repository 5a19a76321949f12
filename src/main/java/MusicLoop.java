/*
 * Polls every 100 ms on a minimum-priority thread for a track number queued in GameCanvas and
 * plays it as MIDI through a Player kept in slot 0 of the shared sound holder. A new Player is
 * built only when the slot is empty and the track differs from the current one. Otherwise an
 * existing Player is prefetched and started again. The listener clears the slot and current track
 * and closes the player on end of media or stop, so the next request builds a fresh one.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Background loop that starts the queued MIDI track
class MusicLoop
  implements Runnable
{

  public void run() {
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    // An exception during setup ends the inner loop, and this outer loop resumes polling.
    do {
      try {
        for(;;) {
          if(GameCanvas.getPendingMusic() >= 0) {
            int track = GameCanvas.getPendingMusic();
            // The request is cleared before playback, so each queued track is handled once even if
            // setup fails.
            GameCanvas.setPendingMusic(-1);
            if(GameCanvas.getSoundHolder()[0] == null && GameCanvas.getCurrentMusic() != track) {
              ByteArrayInputStream midiStream = new ByteArrayInputStream(GameCanvas.getSoundData()[track]);
              GameCanvas.getSoundHolder()[0] = Manager.createPlayer(midiStream, "audio/midi");
              ((Player)GameCanvas.getSoundHolder()[0]).addPlayerListener(new PlayerListener() {

                public synchronized void playerUpdate(Player player, String event, Object eventData) {
                  if(event == PlayerListener.END_OF_MEDIA) {
                    GameCanvas.setCurrentMusic(-1);
                    GameCanvas.getSoundHolder()[0] = null;
                    player.close();
                  } else
                    if(event == PlayerListener.STOPPED) {
                      GameCanvas.setCurrentMusic(-1);
                      GameCanvas.getSoundHolder()[0] = null;
                      player.close();
                    }
                }

              });
              ((Player)GameCanvas.getSoundHolder()[0]).setLoopCount(1);
              GameCanvas.setCurrentMusic(track);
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
