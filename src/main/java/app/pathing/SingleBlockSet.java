/*
 * Holds a set of exactly one track connection; BlockSet.of builds one for a single-entry list.
 * Like BlockSet it carries no flows, and the path queries compare the connection's sensor state by
 * reference. Removing that one path gives null, while removing any other point leaves the set as
 * it is.
 */
package app.pathing;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Accessory;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackConnection;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

public final class SingleBlockSet implements PathSet {
    private final TrackConnection block;
    
    public SingleBlockSet(final TrackConnection value) {
        this.block = value;
    }

    @Override
    public void collectFlows(final Collection<? super Accessory> flows) {
        // does not contain
    }

    @Override
    public boolean containsFlow(final Accessory func) {
        return false;
    }

    @Override
    public void collectPaths(final Collection<? super Locomotive4> pts) {
        final Locomotive4 pt = getPoint();
        // A null sensor state adds nothing to the collection.
        if (pt != null) {
            pts.add(pt);
        }
    }

    @Override
    public PathSet removePath(final Locomotive4 pt) {
        return getPoint() == pt ? null : this;
    }

    @Override
    public boolean containsPath(final Locomotive4 pt) {
        return getPoint() == pt;
    }

    @Override
    public PathSet addFlow(final Accessory flow) {
        // changes are ignored
        return this;
    }

    @Override
    public ElementType asView() {
        return ElementType.BLOCK;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() == obj.getClass()) {
            final SingleBlockSet other = (SingleBlockSet) obj;
            // Two sets match when their connections are sameAs each other; hashCode uses the
            // connection's own hashCode.
            return this.block.sameAs(other.block);
        } else {
            return false;
        }
    }

    public Locomotive4 getPoint() {
        return this.block.getSensorState();
    }

    @Override
    public void forEach(final Consumer<? super TrackConnection> block) {
        block.accept(this.block);
    }

    public TrackConnection getBlock() {
        return this.block;
    }

    @Override
    public int hashCode() {
        return this.block.hashCode();
    }

    @Override
    public boolean isEmpty() {
        // There is always exactly one connection, so the set is never empty.
        return false;
    }

    @Override
    public Iterator<TrackConnection> iterator() {
        // This is a one-shot iterator: hasNext is true only before the first next, a second next
        // throws NoSuchElementException, and remove is refused.
        return new Iterator<TrackConnection>() {

            private int consumed = 0;

            @Override
            public TrackConnection next() {
                // The post-increment makes the first call see 0 and return the block, leaving
                // consumed at 1.
                if (consumed++ == 0) {
                    return getBlock();
                } else {
                    throw new NoSuchElementException();
                }
            }

            @Override
            public boolean hasNext() {
                return consumed < 1;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Immutable");
            }
        };
    }

    @Override
    public ImmutableList<TrackConnection> iteratorFor(final WaitMode waiting) {
        // Builds a fresh one-element list on each call; the waiting mode plays no part.
        return ImmutableList.ofSingle(this.block);
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public String toString() {
        return "Block: " + getPoint().getName();
    }

}
