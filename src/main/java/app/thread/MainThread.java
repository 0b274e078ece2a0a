package app.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs actions on the Android main thread, where views may be touched.
 */
public final class MainThread {
  private static final Handler HANDLER = new Handler(Looper.getMainLooper());

  private MainThread() {
  }

  /**
   * Queues the action on the main looper, also when called on the main thread.
   */
  public static void post(Runnable action) {
    HANDLER.post(action);
  }

  /**
   * Runs the action at once when called on the main thread, else queues it there.
   */
  public static void runOnMain(Runnable action) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action.run();
    } else {
      HANDLER.post(action);
    }
  }
}
