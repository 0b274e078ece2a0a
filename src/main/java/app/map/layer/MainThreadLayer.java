package app.map.layer;

import app.diagram.view.DelayedRunner;
import app.diagram.view.Drawing;
import app.layout.model2.LayoutEditor;
import app.thread.MainThread;

/**
 * Runs the delayed actions of DelayedRunner on the main thread.
 */
public final class MainThreadLayer extends DelayedRunner {

  public MainThreadLayer(Drawing drawing, LayoutEditor layout) {
    super(drawing, layout);
  }

  /**
   * Every posted action goes to MainThread.post, whatever thread calls defer.
   */
  @Override public void defer(Runnable action) {
    MainThread.post(action);
  }
}
