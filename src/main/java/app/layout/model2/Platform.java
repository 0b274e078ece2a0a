/*
 * An immutable platform placed along a track, described by a start, a length, an optional center
 * and a side. A zero length always collapses to the shared EMPTY instance, and a NaN center means
 * the platform has no explicit center. `getMiddle` turns the center into an offset, counting a
 * negative center back from the end. Equality treats two NaN centers as equal.
 */
package app.layout.model2;

public final class Platform {
    
    public static final Platform EMPTY = new Platform(0.0f, 0.0f, Float.NaN, Side.NONE);
    
    private final float start;
    private final float length;
    private final float center;
    private final Side side;
    
    private Platform(float start, float length, float center, Side side) {
        this.start = start;
        this.length = length;
        this.center = center;
        this.side = side;
    }

    public static Platform of(float start, float length) {
        // Only a length of exactly zero maps to EMPTY, and the start is discarded in that case, so
        // of(5, 0) equals of(0, 0). A negative length still produces an instance.
        if (length == 0.0f) {
            return EMPTY;
        }
        // The two-argument form has a NaN center and Side.NONE.
        return of(start, length, Float.NaN, Side.NONE);
    }
    
    public static Platform of(float start, float length, float center, Side side) {
        if (length == 0.0f) {
            return EMPTY;
        }
        return new Platform(start, length, center, side);
    }

    public float getCenter() {
        return center;
    }
    
    public float getEnd() {
        return start + length;
    }
    
    public float getLength() {
        return length;
    }
    
    @Override
    public boolean equals(Object obj) {
        var result = true;
        if (this != obj) {
            result = false;
            if (obj == null) {
            } else if (Platform.class != obj.getClass()) {
            } else {
                var platform = (Platform)obj;
                // A NaN center counts as equal to another NaN center. Without that special case,
                // != would make a platform with no center unequal to an identical copy of itself.
                if (start != platform.start) {
                } else if (length != platform.length) {
                } else if (Float.isNaN(center) ? !Float.isNaN(platform.center) : (center != platform.center)) {
                } else if (side != platform.side) {
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    public float getMiddle() {
        // With a NaN center the result is half the length: a length of 10 gives 5. A negative
        // center is counted from the end: a center of -2 with a length of 10 gives 8. A center of
        // 0 or more is returned unchanged.
        return Float.isNaN(center) ? (length/2.0f) : ((center < 0.0f) ? (center + length) : center);
    }

    public Side getSide() {
        return side;
    }
    
    public float getStart() {
        return start;
    }
    
    @Override
    public int hashCode() {
        // floatToIntBits maps every NaN to one bit pattern, so two platforms with NaN centers hash
        // alike, in line with equals.
        return (31*((31*(31 + Float.floatToIntBits(start)) + Float.floatToIntBits(length)) + Float.floatToIntBits(center))) + side.hashCode();
    }
    
    public boolean hasLength() {
        // Strictly positive, so a negative length reports false here even though it is not EMPTY.
        return length > 0.0f;
    }
    
    @Override
    public String toString() {
        // Zero-length platforms print a fixed text and skip the field details.
        if (length == 0.0f) {
            return "No platform";
        }
        var result = "Platform start=" + start + ", length=" + length;
        if (Float.isNaN(center)) {
            result += ", center middle";
        } else {
            result += ", center=" + center + ", side=" + side;
        }
        return result;
    }
}
