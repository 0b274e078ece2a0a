/*
 * Immutable width-and-height pair with public final fields, value equality and a hash built from
 * both doubles through NumberHashes.
 */
package app.draw;

import app.collect.immutable.NumberHashes;

public final class Dimension {
    public static final Dimension ZERO = new Dimension(0, 0);
    
    public final double width, height;

    public Dimension(double width, double height) {
        super();
        this.width = width;
        this.height = height;
    }
    
    /**
     * Compares with ==, so a NaN component never matches here and 0.0 matches -0.0. equals still
     * returns true for the same instance before it reaches this method.
     */
    public boolean equalsValue(Dimension e) {
        return width == e.width && height == e.height;
    }
    
    public final double getHeight() {
        return height;
    }

    public final double getWidth() {
        return width;
    }

    /**
     * Returns this instance when both values already match, so callers may get back the same
     * object.
     */
    public Dimension withSize(double x, double y) {
        if (width == x && height == y) {
            return this;
        }
        return new Dimension(x, y);
    }
    
    @Override
    public final boolean equals(Object obj) {
        return (this == obj) || ((obj != null) && (obj.getClass() == Dimension.class) && equalsValue((Dimension)obj));
    }
    
    @Override
    public final int hashCode() {
        int result = 1;
        result = 31 * result + NumberHashes.hashDouble(width);
        result = 31 * result + NumberHashes.hashDouble(height);
        return result;
    }
    
    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
