/*
 * Renders a Drawing on a scaled, pannable view and turns touches and keys into model input. Both
 * paint passes bind the canvas to a ControlLayer, draw, and then reset it. Taps are mapped to
 * model coordinates and sent as a TapAction to the tool found there, and drags pan the view. A key
 * bound in the drawing's grid metrics advances its entry on press; on release, a SignalSource2
 * entry is deactivated. Only one key is tracked at a time, and the view redraws whenever the
 * drawing notifies its listener.
 */
package app.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.board.item.Look;
import app.collect.immutable.KeyCode;
import app.collect.immutable.KeyStroke;
import app.diagram.view.Drawing;
import app.diagram.view.InputHandler;
import app.diagram.view.ItemListener;
import app.layout.model2.ControlCycler;
import app.layout.model2.SignalSource2;
import app.layout.model2.SortableObject;
import app.model.ModifierSet;
import nl.gallafen.train.android.view.ScaledView;

public final class ModelView extends ScaledView {

  private final ControlLayer renderer = new ControlLayer(Look.DARK);
  private final ItemListener modelListener = new ItemListener() {
    @Override public void onDrawing(Drawing drawing) { invalidate(); }
  };
  private final GestureDetector gestureDetector2;

  private Drawing model;
  private SelectionFilter selector;
  private KeyStroke pendingKey;

  public ModelView(Context context) {
    super(context, 800.0F, 600.0F);
    gestureDetector2 = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        handleTap(e, 1, false);
        return true;
      }

      @Override public boolean onDoubleTap(MotionEvent e) {
        handleTap(e, 2, false);
        return true;
      }

      // One TapAction per gesture: a tap, a double tap, or a long press.
      @Override public void onLongPress(MotionEvent e) {
        handleTap(e, 1, true);
      }

      // Returning true here lets the detector receive the rest of the gesture, so it can report
      // taps, long presses and scrolls.
      @Override public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override public boolean onScroll(
          MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The distances are the previous position minus the current one, so negating them makes
        // the content follow the finger.
        getDelegate().pan(-distanceX, -distanceY);
        return true;
      }
    });
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  @Override protected void drawBackground(Canvas canvas) {
    renderer.draw(canvas);
    renderer.fillBackground(getWidth(), getHeight());
    renderer.reset();
  }

  @Override protected void drawForeground(Canvas canvas) {
    if (model != null) {
      renderer.draw(canvas);
      renderer.setScale(getScale());
      renderer.setBackdrop(getDelegate().getVisibleRect());
      model.draw(renderer);
      renderer.reset();
    }
  }

  /**
   * Converts view pixels to model coordinates. The tap is dropped when there is no model or no
   * tool at that point. TapAction carries both points and the current selector.
   */
  void handleTap(MotionEvent e, int clickCount, boolean longTap) {
    requestFocus();
    Drawing model = getModel();
    if (model == null) return;
    app.draw.Point position = new app.draw.Point(e.getX(), e.getY());
    app.draw.Point model2 = getDelegate().toModel(position);
    InputHandler handler = model.findToolAt(model2);
    if (handler != null) {
      handler.handleInput(new TapAction(model2, position, clickCount, longTap, this.selector));
    }
  }

  @Override public boolean isOpaque() { return true; }

  /**
   * Sizes in model cells become pixels; for example, 40 by 30 cells gives 840 by 630.
   */
  public void panBy(int size, int magnify) {
    // one model cell is 21 pixels
    getDelegate().setSize(size * 21, magnify * 21);
  }

  /**
   * Acts only when no key is pending. For example, Shift+A arrives as KEYCODE_A; stripping the
   * 8-character prefix leaves "A", which is parsed and combined with the modifiers. Keys that do
   * not parse or are unbound fall through to the superclass.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (pendingKey == null && getModel() != null) {
      String code = KeyEvent.keyCodeToString(keyCode);
      if (code.startsWith("KEYCODE_")) {
        KeyCode keyCode1 = KeyCode.parse(code.substring(8));
        if (keyCode1 != null) {
          KeyStroke keyStroke = KeyStroke.of(keyCode1,
              ModifierSet.of(event.isShiftPressed(), event.isCtrlPressed(), event.isMetaPressed(),
                  event.isAltPressed(), false));
          SortableObject entry = getModel().getGridMetrics().find(keyStroke);
          if (entry != null) {
            ControlCycler.advanceOther(entry);
            pendingKey = keyStroke;
            return true;
          }
        }
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Releasing any key ends the pending one, not only the same key. The entry is looked up again
   * from the stored stroke.
   */
  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (pendingKey != null) {
      SortableObject entry = getModel().getGridMetrics().find(pendingKey);
      if (entry instanceof SignalSource2) {
        ControlCycler.setActive((SignalSource2) entry, false);
      }
      pendingKey = null;
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // The gesture detector sees an event only when the superclass handler returns true.
    return super.onTouchEvent(event) && gestureDetector2.onTouchEvent(event);
  }

  public Drawing getModel() { return model; }

  public void setLook(Look look) { renderer.setLook(look); }
  public void setSelector(SelectionFilter selector) { this.selector = selector; }

  /**
   * Closes the previous drawing after unregistering from it. A new drawing resizes the view
   * through panBy, and null requests a new layout.
   */
  public void setModel(Drawing model) {
    if (this.model == model) return;
    if (this.model != null) {
      this.model.removeListener(modelListener);
      this.model.close();
    }
    if ((this.model = model) != null) {
      model.addListener(modelListener);
      panBy(model.getWidth(), model.getHeight());
    } else {
      requestLayout();
    }
  }
}
