/*
 * Creates the canvas and worker loop once, shows the canvas and starts each on its own thread;
 * destroying the app clears the worker's running flag so its loop exits, then releases the
 * display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

  public static GameMidlet game = null;
  public static GameCanvas screen = null;
  public static WorkerLoop worker = null;

  public static long stamp = 826366246;

  public GameMidlet() {
    this.game = this;
  }

  public void startApp() {
    // startApp runs again after a pause, so this check keeps extra canvases and threads from being
    // created.
    if (this.screen == null) {
      this.screen = new GameCanvas();
      this.worker = new WorkerLoop();
      Display.getDisplay(this).setCurrent(this.screen);
      new Thread(this.screen).start();
      new Thread(this.worker).start();
    }
  }

  public void pauseApp() {
    this.notifyPaused();
  }

  public void destroyApp(boolean abnormal) {
    WorkerLoop.running = false;
    GameState.dialogPending = 0L;
    Display.getDisplay(this).setCurrent(null);
    this.notifyDestroyed();
    this.game = null;
  }
}
