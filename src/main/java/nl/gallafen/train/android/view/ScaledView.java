/*
 * Base view that draws content at an adjustable scale and pan offset, with pinch zoom. An
 * anonymous PannableViewport supplies the view's size and current scale, and calls back to redraw
 * or to change the scale. Pinch focus and factor go to its zoomAt, and the viewport is updated
 * when the pinch ends. Drawing paints the background untransformed, then the foreground after
 * translating by the viewport offset and scaling. Subclasses supply both drawing steps.
 */
package nl.gallafen.train.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.draw.Dimension;
import app.diagram.view.PannableViewport;

public abstract class ScaledView extends View {
    private final PannableViewport delegate;
    private final ScaleGestureDetector gestureDetector;
    /**
     * Starts at 2, so content is drawn at twice its size until setScale changes it.
     */
    private double scale = 2;

    protected ScaledView(final Context context, final float pivotX, final float pivotY) {
        super(context);

        delegate = new PannableViewport(pivotX, pivotY) {
            private Dimension bounds = Dimension.ZERO;

            @Override
            protected Dimension getBounds() {
                // Reads the view's current width and height on every call and keeps the result in
                // bounds.
                return bounds = bounds.withSize(ScaledView.this.getWidth(), ScaledView.this.getHeight());
            }

            @Override
            protected final double getScale() {
                return ScaledView.this.getScale();
            }

            @Override
            protected final void onViewChanged() {
                ScaledView.this.invalidate();
            }

            @Override
            protected final void onScaleChanged(final double value) {
                ScaledView.this.setScale(value);
            }
        };

        gestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    protected abstract void drawBackground(final Canvas canvas);

    protected abstract void drawForeground(final Canvas canvas);

    public final PannableViewport getDelegate() {
        return delegate;
    }

    public final double getScale() {
        return scale;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final float scale = (float) getScale();

        // save and restore undo the translate and scale, so drawing done after onDraw on the same
        // canvas is unaffected.
        canvas.save();
        drawBackground(canvas);

        // The translation comes before the scale, so the offset is applied in screen pixels and is
        // not multiplied by the scale.
        canvas.translate((float) delegate.getOffsetX(), (float) delegate.getOffsetY());
        canvas.scale(scale, scale);
        drawForeground(canvas);

        canvas.restore();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With no parent constraint, the size is the viewport's extent times the scale, truncated
        // to int; for example, width 150 at scale 2 gives 300. Otherwise the size from the spec is
        // used for both EXACTLY and AT_MOST.
        final int width = widthMode == MeasureSpec.UNSPECIFIED ? (int) (delegate.getWidth() * getScale()) :
                MeasureSpec.getSize(widthMeasureSpec);
        final int height = heightMode == MeasureSpec.UNSPECIFIED ? (int) (delegate.getHeight() * getScale()) :
                MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Because of short-circuiting, the gesture detector sees an event only when the base view
        // does not handle it.
        return super.onTouchEvent(event) || gestureDetector.onTouchEvent(event);
    }

    public final void setScale(final double scale) {
        // Equal values skip the reset, so a callback that repeats the current scale does not reset
        // the viewport.
        if (this.scale != scale) {
            this.scale = scale;

            delegate.reset();
        }
    }

    private final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            getDelegate().zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            // Returning true lets the detector go on to deliver onScale calls for this gesture.
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            // The viewport is updated once the pinch ends, not after every step of the zoom.
            getDelegate().update();
        }
    }
}
