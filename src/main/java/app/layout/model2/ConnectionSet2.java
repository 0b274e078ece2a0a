/*
 * An immutable list of SideConnection entries with a capacity. It offers lookup by position or by
 * step among the entries that cover a side, counting and filtering by side, and a copy-on-change
 * way to detach a node from every entry. DEFAULT holds six entries, steps 0 to 5, all on
 * TrackSide.BOTH and with no node.
 */
package app.layout.model2;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;

import java.util.Iterator;

public final class ConnectionSet2 extends SlotList<SideConnection> {
    public static final ConnectionSet2 DEFAULT;

    private static final ImmutableList<SideConnection> defaultSides;

    static {
        SideConnection[] sides = new SideConnection[6];
        for (int i = 0; i < 6; i++) {
            sides[i] = SideConnection.create(i, TrackSide.BOTH, null);
        }
        defaultSides = ImmutableList.copyOfArray(sides);
        DEFAULT = new ConnectionSet2(6, defaultSides);
    }

    private ConnectionSet2(int capacity, ImmutableList<SideConnection> sides) {
        super(new SideConnection[capacity], sides);
    }

    public static ConnectionSet2 of(int capacity, ImmutableList<SideConnection> sides) {
        return new ConnectionSet2(capacity, sides);
    }

    /**
     * idx counts only entries whose side covers direction. If the first and third entries cover it
     * and the second does not, idx 1 returns the third. Returns null when fewer than idx + 1
     * entries cover it.
     */
    public SideConnection getByIndex(int idx, TrackSide direction) {
        Iterator<SideConnection> iterator = items.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            SideConnection side = iterator.next();
            if (side.getSide().covers(direction)) {
                if (count == idx) {
                    return side;
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Returns the position among covering entries, using the same numbering getByIndex takes, so
     * getByIndex(indexOfStep(s, d), d) returns that entry again. Gives -1 when no covering entry
     * has the step.
     */
    public int indexOfStep(int step, TrackSide side) {
        Iterator<SideConnection> iterator = items.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            SideConnection entry = iterator.next();
            if (entry.getSide().covers(side)) {
                if (entry.getStep() == step) {
                    return count;
                }
                count++;
            }
        }
        return -1;
    }

    /**
     * Matches entries on BOTH or exactly on side, testing that directly here rather than through
     * covers.
     */
    public int countForSide(TrackSide side) {
        return items.countMatching(val -> {
            TrackSide entrySide = val.getSide();
            return entrySide.isBoth() || entrySide == side;
        });
    }

    public ImmutableList<SideConnection> filterBySide(TrackSide side) {
        // Sized in advance by countForSide, which applies the same test as the loop below, so the
        // builder receives exactly that many entries.
        ArrayBuilder<SideConnection> builder = ArrayBuilder.createWithCapacity(countForSide(side));
        items.forEach(val -> {
            TrackSide entrySide = val.getSide();
            if (entrySide.isBoth() || entrySide == side) {
                builder.add(val);
            }
        });
        return builder.build();
    }

    public ConnectionSet2 withNode(Signal3 node) {
        ImmutableList<SideConnection> items = this.items.mapAll(o -> o.detach(node));
        // detach returns an entry unchanged unless it holds node. If mapAll then hands back the
        // same list, nothing changed and this set itself is returned instead of a copy.
        return items == this.items ? this : new ConnectionSet2(capacity(), items);
    }
}
