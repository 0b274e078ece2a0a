/*
 * Immutable 2D point with public final coordinates, equality by exact double comparison, and a
 * hash that combines both coordinates through NumberHashes.
 */
package app.draw;

import app.collect.immutable.NumberHashes;

public final class Point {
    
    public static final Point ORIGIN = new Point(0, 0);

    public final double x, y;
    
    public Point(double x, double y) {
        super();
        this.x = x;
        this.y = y;
    }
    
    /**
     * Uses ==, so a NaN coordinate never matches and 0.0 matches -0.0.
     */
    public boolean equalsValue(Point e) {
        return x == e.x && y == e.y;
    }
    
    public final double getX() {
        return x;
    }
    
    public final double getY() {
        return y;
    }
    
    @Override
    public final boolean equals(Object obj) {
        return (this == obj) || ((obj != null) && (obj.getClass() == Point.class) && equalsValue((Point)obj));
    }
    
    @Override
    public final int hashCode() {
        int result = 1;
        result = 31 * result + NumberHashes.hashDouble(x);
        result = 31 * result + NumberHashes.hashDouble(y);
        return result;
    }
    
    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
