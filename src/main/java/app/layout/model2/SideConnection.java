/*
 * A Connection2 that adds the lane side it applies to. Instances are immutable and made only
 * through create; detach yields a copy without the node.
 */
package app.layout.model2;

public final class SideConnection extends Connection2 {
    private final TrackSide side;

    private SideConnection(int step, TrackSide side, Signal3 node) {
        super(step, node);
        this.side = side;
    }

    public static SideConnection create(int step, TrackSide side, Signal3 node) {
        return new SideConnection(step, side, node);
    }

    public TrackSide getSide() {
        return side;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        }
        else if (o == null) {
            result = false;
        }
        else if (SideConnection.class != o.getClass()) {
            result = false;
        }
        else {
            SideConnection other = (SideConnection) o;
            // Equal when step, node identity and side all match.
            result = matchesConnection(other) && side == other.side;
        }
        return result;
    }

    public SideConnection detach(Signal3 node) {
        // Only an entry holding this exact node is replaced. Others return themselves, which lets
        // ConnectionSet2.withNode see that nothing changed.
        if (this.node != node) {
            return this;
        }
        return new SideConnection(step, side, null);
    }

    @Override
    public String toString() {
        return "Connection: step=" + step + ", side=" + side;
    }
}
