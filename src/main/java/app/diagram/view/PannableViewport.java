/*
 * Tracks a pan offset for an area of width by height units shown at getScale inside the size
 * getBounds returns. Points map to the model by subtracting the offset and dividing by the scale.
 * pan, setSize and reset drop the cached visible rectangle and call onViewChanged, zoomAt shifts
 * the offset and reports the new scale through onScaleChanged, and update clamps the offset
 * against the bounds.
 */
package app.diagram.view;

import app.collect.immutable.Comparisons;
import app.draw.Bounds;
import app.draw.Dimension;
import app.draw.Point;
import app.draw.ScaleLimits;

public abstract class PannableViewport {

    private static final double MIN_SCALE = ScaleLimits.getMinScale();
    private static final double MAX_SCALE = ScaleLimits.getMaxScale();

    private double width, height;
    /**
     * In the units of the point given to toModel, applied before division by the scale.
     */
    private double offsetX, offsetY;
    /**
     * Cached getVisibleRect result; every change to offset, size or scale resets it to null.
     */
    private Bounds visibleRect;

    public PannableViewport(double w, double h) {
        this.width = w;
        this.height = h;
        this.offsetX = 0.0;
        this.offsetY = 0.0;
        this.visibleRect = null;
    }

    /**
     * Pulls the scaled area back toward the bounds: bounds width 800, width 1000 at scale 1 and
     * offsetX 50 give 1050 > 800, so offsetX becomes max(-200, 0) = 0; with offsetX -300 the right
     * edge 700 falls short of 800, so it becomes min(-200, 0) = -200.
     */
    private boolean clampOffset() {
        Dimension size = getBounds();

        double sX = getScale();
        double sY = sX;

        double boundW = size.getWidth();
        double boundH = size.getHeight();

        double panelW = width * sX;
        double panelH = height * sY;

        double newMinX = offsetX;
        double newMinY = offsetY;

        if (newMinX > +0.0) { // see if out of bounds
            if (newMinX + panelW > boundW) {
                newMinX = Math.max(boundW - panelW, 0.0);
            }
        }
        else if (newMinX < -0.0) {
            if (newMinX + panelW < boundW) {
                newMinX = Math.min(boundW - panelW, 0.0);
            }
        }

        if (newMinY > +0.0) { // see if out of bounds
            if (newMinY + panelH > boundH) {
                newMinY = Math.max(boundH - panelH, 0.0);
            }
        }
        else if (newMinY < -0.0) {
            if (newMinY + panelH < boundH) {
                newMinY = Math.min(boundH - panelH, 0.0);
            }
        }
        // offsets didn't change? Just return.

        if (Comparisons.equalDoubles(offsetX, newMinX)
                && Comparisons.equalDoubles(offsetY, newMinY)) {
            return false;
        }
        this.offsetX = newMinX;
        this.offsetY = newMinY;
        // new offsets invalidate these fields.
        this.visibleRect = null;
        return true;
    }

    /** Call when bounds of {@link #getBounds()} changes. */
    public final void update() {
        if (clampOffset()) {
            onViewChanged();
        }
    }

    /**
     * Example: offsetX 100 and scale 2 map point x 300 to x 100.
     */
    public final Point toModel(Point point) {
        double sclX = getScale(), sclY = sclX;
        return new Point((point.x - offsetX) / sclX, (point.y - offsetY) / sclY);
    }

    public final double getOffsetX() {
        return offsetX;
    }

    public final double getOffsetY() {
        return offsetY;
    }

    public final double getHeight() {
        return height;
    }

    public final double getWidth() {
        return width;
    }

    protected abstract Dimension getBounds();

    protected abstract double getScale();

    /**
     * In model units: starts at minus the offset over the scale, never below 0, and is as wide as
     * the bounds over the scale, but at most width.
     */
    public final Bounds getVisibleRect() {
        if (this.visibleRect == null) {
            Dimension dim = getBounds();

            double sclX = getScale(), sclY = sclX;
            double rectX = Math.max(-this.offsetX / sclX, 0.0),
                    rectY = Math.max(-this.offsetY / sclY, 0.0),
                    rectW = Math.min(dim.getWidth() / sclX, this.width),
                    rectH = Math.min(dim.getHeight() / sclY, this.height);
            this.visibleRect = new Bounds(rectX, rectY, rectW, rectH);
        }
        return this.visibleRect;
    }

    protected abstract void onViewChanged();

    public final void reset() {
        this.visibleRect = null;
        onViewChanged();
    }

    /**
     * Pans without clamping; update does the clamping.
     */
    public final void pan(double dx, double dy) {
        this.offsetX += dx;
        this.offsetY += dy;
        this.visibleRect = null;
        onViewChanged();
    }

    public final void setSize(double w, double h) {
        this.width = w;
        this.height = h;
        this.visibleRect = null;
        onViewChanged();
    }

    protected abstract void onScaleChanged(double newScale);

    /**
     * Keeps posX, posY fixed: its distance from the offset is multiplied by the factor. Example:
     * offsetX 0, posX 100, factor 2 gives offsetX -100, and toModel maps 100 to 100 before and
     * after.
     */
    public final void zoomAt(double posX, double posY, double scaleFactor) {
        double sc0 = getScale(), sc1 = sc0 * scaleFactor;
        // check if zoom factor acceptable
        if (sc1 < MIN_SCALE) {
            sc1 = MIN_SCALE;
            // Recomputed from the clamped scale so the offset shift matches the scale actually
            // applied.
            scaleFactor = sc1 / sc0;
        }
        else if (sc1 > MAX_SCALE) {
            sc1 = MAX_SCALE;
            scaleFactor = sc1 / sc0;
        }
        // Already at a limit, the request changes nothing and fires no callback.
        if (Comparisons.equalDoubles(sc1, sc0)) {
            return; // zoom factor does not change.
        }
        double spreadX = (posX - this.offsetX) * (1.0 - scaleFactor);
        this.offsetX += spreadX;
        double spreadY = (posY - this.offsetY) * (1.0 - scaleFactor);
        this.offsetY += spreadY;
        this.visibleRect = null;
        onScaleChanged(sc1);
    }
}
