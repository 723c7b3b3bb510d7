/**
 * Game-wide flags outside the canvas; destroyApp clears the pending dialog stamp.
 */
public class GameState {

  static long dialogPending = 0L;
}
