package in.mellavo.common.network;

/**
 * MainActivity.onResume sets this and its onPause clears it.
 */
public class Launcher {
  // true while MainActivity is resumed
  public static boolean isForeground;
}
