/*
 * Keeps WorkerLoop.playing in step with the player: stop, error and end-of-media events clear it
 * so the worker may start another sound, while losing or regaining the device stops or restarts
 * the player.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class PlayerStateListener implements PlayerListener {

  public void playerUpdate(Player player, String event, Object data) {
    try {
      if (!event.equals("stopped") && !event.equals("stoppedAtTime") && !event.equals("error") && !event.equals("endOfMedia")) {
        if (event.equals("deviceUnavailable")) {
          player.stop();
          WorkerLoop.playing = false;
        } else if (event.equals("deviceAvailable")) {
          player.start();
          WorkerLoop.playing = true;
        }
      } else {
        player = null;
        WorkerLoop.playing = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
