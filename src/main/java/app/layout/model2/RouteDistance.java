/*
 * Immutable pair of a LightState and a time in seconds, compared by value.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;
import app.collect.immutable.NumberHashes;

public final class RouteDistance {

    private final LightState kind;
    private final float seconds;

    public RouteDistance(LightState kind, float seconds) {
        this.kind = kind;
        this.seconds = seconds;
    }

    public float getSeconds() {
        return seconds;
    }

    public LightState getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (RouteDistance.class != other.getClass()) {
            return false;
        }
        RouteDistance rhs = (RouteDistance) other;
        // kind is compared by identity and seconds through Comparisons.equalFloats; hashCode XORs
        // the kind hash with NumberHashes.hashFloat.
        return (kind == rhs.kind) && Comparisons.equalFloats(seconds, rhs.seconds);
    }

    @Override
    public int hashCode() {
        return kind.hashCode() ^ NumberHashes.hashFloat(seconds);
    }

    @Override
    public String toString() {
        // For example, "To X in 2.5 s".
        return "To " + kind + " in " + seconds + " s";
    }
}
