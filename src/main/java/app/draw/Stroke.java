/*
 * Immutable line stroke made of a width, a line style, a cap, a join and a miter limit. Three
 * shared presets act as bases. The factories return a preset itself when the requested values
 * already match it, and otherwise build a new instance that copies the preset's other fields.
 * Equality compares all five fields, while the cached hash leaves out the miter limit, so equal
 * strokes still hash equally.
 */
package app.draw;

import app.collect.immutable.NumberHashes;

/**
 * An immutable line stroke specification.
 *
 */
public final class Stroke {
    
    /**
     * Defines the styles used for lines.
     */
    public static enum LineStyle { SOLID, DOTTED, DASHED }
    /**
     * Defines the styles used for end points.
     */
    public static enum Cap { BUTT, ROUND, SQUARE }
    /**
     * Defines the styles used for joins between line segments.
     */
    public static enum Join { MITER, ROUND, BEVEL }
    
    /**
     * create and solid read DEFAULT's fields, and dotted reads DOTTED's. DASHED alone has a miter
     * limit of 1; the others use 10.
     */
    public static final Stroke DEFAULT =        new Stroke(1, LineStyle.SOLID, Cap.BUTT, Join.ROUND, 10);
    public static final Stroke DOTTED =         new Stroke(1, LineStyle.DOTTED, Cap.ROUND, Join.ROUND, 10);
    public static final Stroke DASHED =         new Stroke(1, LineStyle.DASHED, Cap.SQUARE, Join.ROUND, 1);
    
    private final double width;
    private final LineStyle style;
    private final Cap cap;
    private final Join join;
    private final double miterLimit;
    /**
     * Zero marks an uncomputed hash. A stroke whose hash really is 0 recomputes it on each call.
     */
    private int cachedHash;
    
    private Stroke(double width, LineStyle style, Cap cap, Join join, double miterLimit) {
        this.width = width;
        this.style = style;
        this.cap = cap;
        this.join = join;
        this.miterLimit = miterLimit;
    }
    
    /**
     * Returns DEFAULT for width 1 with a solid style, butt cap and round join. Any other
     * combination gets a new stroke with DEFAULT's miter limit of 10. For example, width 2 with
     * solid, butt and round gives a new instance equal to solid(2).
     */
    public static Stroke create(double width, LineStyle style, Cap cap, Join join) {
        if (width == 1 && style == DEFAULT.style && cap == DEFAULT.cap && join == DEFAULT.join) {
            return DEFAULT;
        }
        return new Stroke(width, style, cap, join, DEFAULT.miterLimit);
    }
    
    public static Stroke solid(double width) {
        Stroke base = DEFAULT;
        if (width == base.width) {
            return base;
        }
        return new Stroke(width, base.style, base.cap, base.join, base.miterLimit);
    }
    
    /**
     * Keeps every other field, including the miter limit, and returns this when the width is
     * unchanged.
     */
    public Stroke withWidth(final double newWidth) {
        if (width == newWidth) {
            return this;
        }
        return new Stroke(newWidth, style, cap, join, miterLimit);
    }
    
    /**
     * Keeps DOTTED's style, round cap, round join and miter limit of 10, and changes only the
     * width.
     */
    public static Stroke dotted(double width) {
        Stroke base = DOTTED;
        if (width == base.width) {
            return base;
        }
        return new Stroke(width, base.style, base.cap, base.join, base.miterLimit);
    }
    
    public static boolean sameStroke(Stroke a, Stroke b) {
        return (a == b) || ((a != null) && (b != null) && a.matches(b));
    }
    
    /**
     * Widths and miter limits compare with ==, so a NaN value never matches another stroke.
     */
    public boolean matches(Stroke other) {
        return this.width == other.width
                && this.style == other.style // == allowed because interned
                && this.cap == other.cap // == allowed because interned
                && this.join == other.join // == allowed because interned
                && this.miterLimit == other.miterLimit;
    }
    
    @Override
    public boolean equals(Object obj) {
        return (this == obj) || ((obj != null) && (obj.getClass() == Stroke.class) && matches((Stroke)obj));
    }
    
    public Cap getCap() {
        return cap;
    }
    
    public Join getJoin() {
        return join;
    }
    
    public double getMiterLimit() {
        return miterLimit;
    }
    
    /**
     * Get the width of the stroke
     * @return the stroke width
     */
    public double getWidth() {
        return width;
    }
    
    public LineStyle getStyle() {
        return style;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Stroke" + " " + "width=" + width + ", style=" + style + ", cap=" + cap + ", join=" + join;
    }
    
    @Override
    public int hashCode() {
        if (cachedHash == 0) {
            cachedHash = computeHash();
        }
        return cachedHash;
    }
    
    private int computeHash() {
        int result = 1;
        result = 31 * result + NumberHashes.hashDouble(width);
        result = 31 * result + style.hashCode();
        result = 31 * result + cap.hashCode();
        result = 31 * result + join.hashCode();
        return result;
    }
}
