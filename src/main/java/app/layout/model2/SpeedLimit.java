/*
 * An immutable pair of forward and backward speed limits. UNLIMITED is the shared all-zero
 * instance, and both factories return it for zero input. The three limit methods only tighten a
 * direction: a positive new value replaces the current one when that direction is unlimited or the
 * new value is lower. Each method returns the current instance when nothing changes.
 */
package app.layout.model2;

/**
 * Speed limit per travel direction; a value of 0 means no limit in that direction.
 */
public final class SpeedLimit {
    
    public static final SpeedLimit UNLIMITED = new SpeedLimit(0.0f, 0.0f);
    
    private final float forward;
    private final float backward;
    
    private SpeedLimit(float forward, float backward) {
        this.forward = forward;
        this.backward = backward;
    }
    
    /**
     * A single value applies to both directions, and 0 yields UNLIMITED.
     */
    public static SpeedLimit of(float value) {
        if (value == 0.0f) {
            return UNLIMITED;
        }
        return new SpeedLimit(value, value);
    }
    
    public static SpeedLimit of(float forward, float backward) {
        if ((forward == 0.0f) && (backward == 0.0f)) {
            return UNLIMITED;
        }
        return new SpeedLimit(forward, backward);
    }

    public float forDirection(Direction direction) {
        return direction.isBackward() ? backward : forward;
    }
    
    public float getBackward() {
        return backward;
    }

    public float getForward() {
        return forward;
    }

    @Override
    public boolean equals(Object obj) {
        var result = true;
        if (this != obj) {
            result = false;
            if (obj == null) {
            } else if (SpeedLimit.class != obj.getClass()) {
            } else {
                var limit = (SpeedLimit)obj;
                if (forward != limit.forward) {
                } else if (backward != limit.backward) {
                } else {
                    result = true;
                }
            }
        }
        return result;
    }
    
    public boolean isLimited() {
        // Works by identity. The factories return UNLIMITED for an all-zero pair, and none of the
        // methods here builds a new all-zero pair.
        return this != UNLIMITED;
    }
    
    public boolean isAsymmetric() {
        return forward != backward;
    }
    
    /**
     * Starting from UNLIMITED, the value is applied to both directions. Otherwise a nonzero value
     * updates each direction that is unlimited or higher: (0, 40) with 30 becomes (30, 30), and
     * (20, 40) with 30 becomes (20, 30). A value of 0 leaves the limit unchanged.
     */
    public SpeedLimit limitForward(float value) {
        if (this == UNLIMITED) {
            return of(value);
        }
        if (value != 0.0f) {
            var updateForward = (forward == 0.0f) || (value < forward);
            var updateBackward = (backward == 0.0f) || (value < backward);
            if (updateForward) {
                return new SpeedLimit(value, updateBackward ? value : backward);
            }
            if (updateBackward) {
                return new SpeedLimit(forward, value);
            }
        }
        return this;
    }
    
    @Override
    public int hashCode() {
        return 31*(31 + Float.floatToIntBits(forward)) + Float.floatToIntBits(backward);
    }

    /**
     * Starting from UNLIMITED, the arguments are taken as they are. Otherwise each direction is
     * only considered for a positive argument: (50, 0) with (60, 30) keeps 50 because 60 is not
     * lower, and takes 30 for the unlimited backward, giving (50, 30).
     */
    public SpeedLimit limit(float forwardLimit, float backwardLimit) {
        if (this == UNLIMITED) {
            return of(forwardLimit, backwardLimit);
        }
        if ((forwardLimit != 0.0f) || (backwardLimit != 0.0f)) {
            var updateForward = (forwardLimit > 0.0f) && ((forward == 0.0f) || (forwardLimit < forward));
            var updateBackward = (backwardLimit > 0.0f) && ((backward == 0.0f) || (backwardLimit < backward));
            if (updateForward) {
                return new SpeedLimit(forwardLimit, updateBackward ? backwardLimit : backward);
            }
            if (updateBackward) {
                return new SpeedLimit(forward, backwardLimit);
            }
        }
        return this;
    }

    /**
     * Starting from UNLIMITED, the other instance itself is returned. When both directions
     * tighten, the other instance is returned as well. Otherwise only the tightened direction is
     * replaced: (20, 40) with (30, 30) gives (20, 30).
     */
    public SpeedLimit limitWith(SpeedLimit other) {
        if (this == UNLIMITED) {
            return other;
        }
        if (other.isLimited()) {
            var forwardLimit = other.forward;
            var backwardLimit = other.backward;
            var updateForward = (forwardLimit > 0.0f) && ((forward == 0.0f) || (forwardLimit < forward));
            var updateBackward = (backwardLimit > 0.0f) && ((backward == 0.0f) || (backwardLimit < backward));
            if (updateForward) {
                return updateBackward ? other : new SpeedLimit(forwardLimit, backward);
            }
            if (updateBackward) {
                return new SpeedLimit(forward, backwardLimit);
            }
        }
        return this;
    }
    
    public SpeedLimit reversed() {
        // Equal directions already read the same in reverse, so the current instance is kept.
        if (forward == backward) {
            return this;
        }
        return new SpeedLimit(backward, forward);
    }
    
    @Override
    public String toString() {
        return "Speed limit forward=" + forward + ", backward=" + backward;
    }
}
