package app.map.layer;

import android.graphics.Canvas;

import app.board.item.Look;
import app.diagram.view.CursorMode;
import app.diagram.view.TrackPainter;
import app.render.CanvasPainter;

/**
 * Paints through a CanvasPainter in CONTROL cursor mode and reports itself as an overlay.
 */
public final class ControlLayer extends TrackPainter<CanvasPainter> {

  public ControlLayer(Look look) {
    super(new CanvasPainter(), CursorMode.CONTROL, look);
  }

  @Override public boolean isOverlay() { return true; }

  /**
   * Only binds the canvas. Call it before each paint pass; callers end the pass with reset().
   */
  public void draw(Canvas canvas) {
    this.graphics.setCanvas(canvas);
  }
}
