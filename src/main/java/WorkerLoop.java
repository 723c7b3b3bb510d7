/**
 * Polls static request flags and runs sound work off the UI thread; sound loading outranks
 * playback, which outranks stopping.
 */
public class WorkerLoop implements Runnable {

  static volatile boolean loadPending = false;
  static volatile boolean pendingStart = false;
  static volatile boolean stopPending = false;
  static boolean paused = false;
  static volatile int pendingSound = 0;
  static volatile int activeSlot = 0;
  static volatile int activeOffset = 0;
  static volatile boolean running = true;
  static volatile boolean playing = false;

  public void run() {
    while (this.running) {
      if (this.loadPending) {
        GameCanvas.loadSounds();
        this.loadPending = false;
      } else if (this.pendingStart) {
        // Only one sound plays at a time; a start request arriving while playing is discarded
        // along with its sound.
        if (this.playing) {
          // already playing: drop the request without yielding
          this.pendingSound = 0;
          this.pendingStart = false;
          continue;
        } else {
          GameCanvas.playSound(this.pendingSound);
          this.playing = true;
          this.pendingStart = false;
        }
      } else if (this.stopPending) {
        GameCanvas.stopSound(this.activeSlot, this.activeOffset);
      }

      // Yielding each pass keeps this busy loop from starving the canvas thread.
      Thread.yield();
    }

  }
}
