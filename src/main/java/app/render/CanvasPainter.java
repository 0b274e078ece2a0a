/*
 * Implements BaseGraphics on an Android Canvas that is supplied through setCanvas and must be set
 * before any draw call. One reused Paint carries the color, font and stroke. Each drawing method
 * switches it to fill or stroke style first, and the setters skip the Paint update when the value
 * equals the current one. Shapes, curves and the incremental beginPath, moveTo, lineTo, fill and
 * stroke calls share one Path. Transforms and save set flags that tell reset and restore whether a
 * canvas restore is needed.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;

import app.draw.BaseGraphics;
import app.draw.Color2;
import app.draw.Font;
import app.draw.Stroke;

public final class CanvasPainter extends BaseGraphics {
    /**
     * Shared with textMetrics, so changing its text size or typeface also changes measured text.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TypefaceCache typefaceCache;
    /**
     * Scratch rectangle overwritten by each rectangle, oval, arc and image call.
     */
    private final RectF bounds = new RectF();
    /**
     * Single path shared by the path-building methods and by drawCubic and drawQuadratic, which
     * reset it.
     */
    private final Path path = new Path();
    private final PaintTextMetrics textMetrics = new PaintTextMetrics(paint);
    private Canvas canvas;
    /**
     * Set by rotate, translate and flipHorizontally; restore calls canvas.restore only when this
     * is true.
     */
    private boolean transformed;
    /**
     * True while a canvas save taken by save is outstanding; it keeps save from pushing a second
     * level.
     */
    private boolean saved;

    public CanvasPainter() {
        this(new TypefaceCache());
    }

    public CanvasPainter(TypefaceCache typefaces) {
        typefaceCache = typefaces;
    }

    private void useFillStyle() {
        paint.setStyle(Paint.Style.FILL);
    }

    private void useStrokeStyle() {
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void setStroke(Stroke stroke) {
        // The comparison goes through Stroke.sameStroke, so an equal but distinct stroke object
        // also skips every Paint update.
        if (Stroke.sameStroke(this.stroke, stroke)) return;

        paint.setStrokeWidth((float) stroke.getWidth());
        switch (stroke.getStyle()) {
        case SOLID:
            paint.setPathEffect(null);
            break;

        case DASHED:
            paint.setPathEffect(dashEffect);
            break;

        case DOTTED:
            paint.setPathEffect(dotEffect);
            break;
        }

        switch (stroke.getJoin()) {
        case MITER:
            paint.setStrokeJoin(Paint.Join.MITER);
            // The miter limit applies only to the miter join, so it is set in this case alone.
            paint.setStrokeMiter((float) stroke.getMiterLimit());
            break;

        case BEVEL:
            paint.setStrokeJoin(Paint.Join.BEVEL);
            break;

        case ROUND:
            paint.setStrokeJoin(Paint.Join.ROUND);
            break;
        }

        switch (stroke.getCap()) {
        case BUTT:
            paint.setStrokeCap(Paint.Cap.BUTT);
            break;

        case ROUND:
            paint.setStrokeCap(Paint.Cap.ROUND);
            break;

        case SQUARE:
            paint.setStrokeCap(Paint.Cap.SQUARE);
            break;
        }

        // Recorded last, after the Paint reflects it, so the next call compares against the stroke
        // actually applied.
        this.stroke = stroke;
    }

    @Override
    public final void drawRoundRect(double x, double y, double width, double height, double arc) {
        float r = (float) (arc * 0.5);
        useStrokeStyle();
        bounds.set((float) x, (float) y, (float) (x + width), (float) (y + height));
        canvas.drawRoundRect(bounds, r, r, paint);
    }

    @Override
    public final void drawCubic(double x1, double y1, double x2, double y2,
                                double x3, double y3, double x4, double y4) {
        useStrokeStyle();
        // Resetting the shared path discards any path under construction from beginPath and
        // moveTo.
        path.reset();
        path.moveTo((float) x1, (float) y1);
        path.cubicTo((float) x2, (float) y2, (float) x3, (float) y3, (float) x4, (float) y4);
        canvas.drawPath(path, paint);
    }

    @Override
    public void rotate(double turns) {
        // A NaN angle is ignored and zero turns skip the canvas call, so transformed is set only
        // when the canvas really rotates; for example 0.25 turns becomes 90 degrees.
        if (Double.isNaN(turns)) return;

        // angle is given in full turns
        if (turns != 0.0) {
            canvas.rotate((float) (turns * 360.0));
            transformed = true;
        }
    }

    @Override
    public final void drawLine(double x1, double y1, double x2, double y2) {
        useStrokeStyle();
        canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2, paint);
    }

    @Override
    public final void fillRect(double x, double y, double width, double height) {
        useFillStyle();
        bounds.set((float) x, (float) y, (float) (x + width), (float) (y + height));
        canvas.drawRect(bounds, paint);
    }

    @Override
    public final void fillOval(double x, double y, double width, double height) {
        useFillStyle();
        bounds.set((float) x, (float) y, (float) (x + width), (float) (y + height));
        canvas.drawOval(bounds, paint);
    }

    @Override
    public void drawImage(double x, double y, double width, double height,
                          Object image, boolean fit) {
        if (image instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) image;
            if (fit) {
                // keep the bitmap's aspect ratio and center it in the target box
                double ratio = bitmap.getWidth() / (double) bitmap.getHeight();
                // A box wider than the image is fitted by height and centered horizontally: a 200
                // by 100 bitmap has ratio 2, and in a 300 by 100 box 3 > 2 gives dw 200 and moves
                // x right by 50.
                if (width / height > ratio) {
                    double dw = ratio * height;
                    x += 0.5 * (width - dw);
                    bounds.set((float) x, (float) y, (float) (x + dw), (float) (y + height));
                } else {
                    // Otherwise the image is fitted by width: in a 100 by 100 box the same bitmap
                    // gets dh 50 and moves down by 25.
                    double dh = width / ratio;
                    y += 0.5 * (height - dh);
                    bounds.set((float) x, (float) y, (float) (x + width), (float) (y + dh));
                }
            } else {
                bounds.set((float) x, (float) y, (float) (x + width), (float) (y + height));
            }

            canvas.drawBitmap(bitmap, null, bounds, null);
        } else {
            // Anything that is not a Bitmap goes to the inherited drawCross with the original box.
            drawCross(x, y, width, height);
        }
    }

    @Override
    public final void save() {
        // Saves at most once. reset or restore pops this save and clears the flag.
        if (!saved) {
            canvas.save();
            saved = true;
        }
    }

    @Override
    public final void drawString(String text, double x, double y) {
        useFillStyle();
        // Canvas draws text at a baseline, so y is treated as the top of the text and moved down
        // by the ascent; an ascent of 12 at y 10 puts the baseline at 22.
        canvas.drawText(text, (float) x, (float) (y + textMetrics.getAscent()), paint);
    }

    @Override
    public final void drawOval(double x, double y, double width, double height) {
        useStrokeStyle();
        bounds.set((float) x, (float) y, (float) (x + width), (float) (y + height));
        canvas.drawOval(bounds, paint);
    }

    @Override
    public final void fillArc(double x, double y, double radius,
                              double startTurns, double sweepTurns) {
        useFillStyle();
        bounds.set((float) (x - radius), (float) (y - radius),
                   (float) (x + radius), (float) (y + radius));
        // Start and sweep are given in turns and converted to degrees; with useCenter false, the
        // filled region is bounded by the arc and the chord between its ends.
        canvas.drawArc(bounds, (float) (startTurns * 360.0), (float) (sweepTurns * 360.0),
                       false, paint);
    }

    @Override
    public final void fillCircle(double x, double y, double radius) {
        useFillStyle();
        canvas.drawCircle((float) x, (float) y, (float) radius, paint);
    }

    @Override
    public final void fillRoundRect(double x, double y, double width, double height,
                                    double arc) {
        // Halves arc, treating it as a corner diameter. For example, 10 gives corner radii of
        // 5.
        float r = (float) (arc * 0.5);
        useFillStyle();
        bounds.set((float) x, (float) y, (float) (x + width), (float) (y + height));
        canvas.drawRoundRect(bounds, r, r, paint);
    }

    @Override
    public final void drawRect(double x, double y, double width, double height) {
        useStrokeStyle();
        bounds.set((float) x, (float) y, (float) (x + width), (float) (y + height));
        canvas.drawRect(bounds, paint);
    }

    @Override
    public final void fillPie(double x, double y, double radius,
                                    double startTurns, double sweepTurns) {
        useFillStyle();
        bounds.set((float) (x - radius), (float) (y - radius),
                   (float) (x + radius), (float) (y + radius));
        // With useCenter true the ends of the arc are joined to the center, filling a wedge; for
        // example start 0 and sweep 0.25 fill a quarter circle.
        canvas.drawArc(bounds, (float) (startTurns * 360.0), (float) (sweepTurns * 360.0),
                       true, paint);
    }

    @Override
    public final void drawQuadratic(double x1, double y1, double x2, double y2, double x3, double y3) {
        useStrokeStyle();
        path.reset();
        path.moveTo((float) x1, (float) y1);
        path.quadTo((float) x2, (float) y2, (float) x3, (float) y3);
        canvas.drawPath(path, paint);
    }

    @Override
    public final void flipHorizontally() {
        // Mirrors about the current x origin and counts as a transform for restore.
        canvas.scale(-1f, 1f);
        transformed = true;
    }

    @Override
    public final void closePath() {
        path.close();
    }

    @Override
    public final void lineTo(double x, double y) {
        path.lineTo((float) x, (float) y);
    }

    @Override
    public final void quadTo(double x1, double y1, double x2, double y2) {
        path.quadTo((float) x1, (float) y1, (float) x2, (float) y2);
    }

    @Override
    public final void stroke() {
        useStrokeStyle();
        // stroke and fill do not reset the path, so it can be stroked and then filled; it stays
        // until beginPath, reset or a curve helper clears it.
        canvas.drawPath(path, paint);
    }

    @Override
    public final void fill() {
        useFillStyle();
        canvas.drawPath(path, paint);
    }

    @Override
    public final void beginPath() {
        path.reset();
    }

    @Override
    public final void moveTo(double x, double y) {
        path.moveTo((float) x, (float) y);
    }

    @Override
    public PaintTextMetrics createText(String text) {
        // Returns the one shared metrics object, so each call replaces the text seen through
        // references returned earlier.
        textMetrics.setText(text);
        return textMetrics;
    }

    public final void setCanvas(Canvas canvas) {
        // Must be called before drawing; reset and restore also act on this canvas.
        this.canvas = canvas;
    }

    @Override
    public void reset() {
        // Resets per-draw state: pops any save from save, marks font metrics stale, empties the
        // path and clears the inherited state.
        if (saved) {
            canvas.restore();
            saved = false;
        }
        // Metrics are marked stale so the next ascent or height read fetches them from the Paint
        // again.
        textMetrics.invalidate();
        path.reset();
        clearState();
    }

    @Override
    public final void translate(double dx, double dy) {
        if (dx != 0.0 || dy != 0.0) {
            // Zero offsets skip the canvas call and leave transformed unchanged.
            canvas.translate((float) dx, (float) dy);
            transformed = true;
        }
    }

    @Override
    public final void restore() {
        // A single canvas restore pops the save taken by save, so saved is cleared along with
        // transformed.
        if (transformed) {
            canvas.restore();
            transformed = false;
            saved = false;
        }
    }

    @Override
    public final void setFont(app.draw.Font font) {
        if (!app.draw.Font.sameFont(this.font, font)) {
            // The font size becomes the text size, and the typeface comes from the cache, so
            // repeated fonts reuse one Typeface.
            paint.setTextSize(font.getSize());
            paint.setTypeface(typefaceCache.getTypeface(font));
            this.font = font;
            // A new text size or typeface changes ascent and descent, so cached metrics must be
            // fetched again.
            textMetrics.invalidate();
        }
    }

    @Override
    public final void drawCircle(double x, double y, double radius) {
        useStrokeStyle();
        canvas.drawCircle((float) x, (float) y, (float) radius, paint);
    }

    @Override
    public final void setColor(Color2 color) {
        if (!Color2.areEqual(this.color, color)) {
            paint.setColor(color.getArgb());
            this.color = color;
        }
    }

    /**
     * On and off lengths in drawing units for dashed (2 on, 4 off) and dotted (2 on, 2 off)
     * strokes, held in effects shared by all instances.
     */
    private static final float[] dashPattern = { 2f, 4f };
    private static final float[] dotPattern = { 2f, 2f };
    private static final PathEffect dashEffect = new DashPathEffect(dashPattern, 0f);
    private static final PathEffect dotEffect = new DashPathEffect(dotPattern, 0f);
}
