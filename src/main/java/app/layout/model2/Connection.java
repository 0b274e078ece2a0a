/*
 * Adds a turntable direction to a Connection2 step and source node. The factories default the
 * direction to NONE and the source to null, and equality combines the inherited connection match
 * with the direction.
 */
package app.layout.model2;

public final class Connection extends Connection2 {

    private final TurntableDirection direction;

    private Connection(int step, TurntableDirection direction, Signal3 source) {
        super(step, source);
        this.direction = direction;
    }

    public static Connection of(int step) {
        return of(step, TurntableDirection.NONE);
    }

    public static Connection of(int step, TurntableDirection direction) {
        return of(step, direction, null);
    }

    public static Connection of(int step, TurntableDirection direction, Signal3 source) {
        return new Connection(step, direction, source);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Connection.class != obj.getClass()) {
            return false;
        }
        Connection other = (Connection) obj;
        if (!matchesConnection(other)) {
            return false;
        }
        if (direction != other.direction) {
            return false;
        }
        return true;
    }

    public TurntableDirection getDirection() {
        return direction;
    }

    public Connection withLink(Signal3 link) {
        // This is an identity check. Only a connection whose node is exactly this link is
        // replaced, by a copy with no source; any other connection returns itself unchanged.
        if (this.node != link)
            return this;
        return new Connection(this.step, this.direction, null);
    }

    @Override
    public String toString() {
        return "Connection: step=" + this.step + ", direction=" + direction;
    }
}
