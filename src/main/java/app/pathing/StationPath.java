/*
 * Presents a station accessory as a PathSet. Its single flow is the station itself, and its
 * connections are the stations of the group's blocks. It keeps no paths of its own: removePath
 * returns the same instance, while containsPath, size, forEach and the iterators read the
 * station's group each time they are called. Equality compares the station by reference, and
 * hashing delegates to the station.
 */
package app.pathing;

import app.layout.model2.Accessory;
import app.layout.model2.Locomotive4;
import app.layout.model2.StationBlock;
import app.layout.model2.TrackConnection;
import app.collect.immutable.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class StationPath implements PathSet {
    private final Accessory station;
    
    public StationPath(Accessory station) {
        this.station = station;
    }
    
    @Override
    public void collectFlows(Collection<? super Accessory> target) {
        target.add(station);
    }

    @Override
    public boolean containsFlow(Accessory station) {
        return this.station == station;
    }

    @Override
    public void collectPaths(Collection<? super Locomotive4> target) {
        // none
    }

    @Override
    public PathSet removePath(Locomotive4 train) {
        return this;
    }

    @Override
    public boolean containsPath(Locomotive4 train) {
        // Membership is decided by the station's group, not by collected paths.
        return station.getGroup().contains(train);
    }

    @Override
    public PathSet addFlow(Accessory flow) {
        // Adding the same station yields null; any other flow returns this set unchanged.
        return station == flow ? null : this;
    }

    @Override
    public ElementType asView() {
        return ElementType.STATION;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // Equal sets must hold the same station instance, which matches hashCode delegating to the
        // station.
        if (obj == null || obj.getClass() != StationPath.class) {
            return false;
        }
        
        StationPath other = (StationPath) obj;
        return station == other.station;
    }
    
    public Accessory getStation() {
        return station;
    }
    
    @Override
    public void forEach(Consumer<? super TrackConnection> action) {
        station.getGroup().forEach(item -> action.accept(item.getStation()));
    }
    
    @Override
    public int hashCode() {
        return station.hashCode();
    }
    
    @Override
    public boolean isEmpty() {
        // The station itself is always present as a flow, so the set is never reported empty.
        return false;
    }
    
    @Override
    public Iterator<TrackConnection> iterator() {
        // The block list is taken once, when the iterator is created.
        final ImmutableList<StationBlock> items = station.getGroup().getBlocks();
        return new Iterator<TrackConnection>() {
            private int index = 0;

            @Override
            public TrackConnection next() {
                try {
                    return items.get(index++).getStation();
                    
                } catch (IndexOutOfBoundsException e) {
                    // Turns a read past the end into the exception the Iterator contract requires.
                    throw new NoSuchElementException();
                }
            }

            @Override
            public boolean hasNext() {
                return index < items.size();
            }
            
            @Override
            public void remove() {
                throw new UnsupportedOperationException("Immutable");
            }
        };
    }
    
    @Override
    public ImmutableList<TrackConnection> iteratorFor(WaitMode wait) {
    	ImmutableList<StationBlock> items = station.getGroup().getBlocks();
        final Predicate<StationBlock> test;
        
        // WAIT keeps extra blocks, PASS keeps blocks that have a pass, and any other mode maps
        // every block to its station.
        switch (wait) {
        case WAIT:
        	test = StationBlock::isExtra;
        	break;
        case PASS:
        	test = StationBlock::hasPass;
        	break;
        default:
        	return items.map(StationBlock::getStation);
        }
        
        return items.filterMap(test, StationBlock::getStation);
    }
    
    @Override
    public int size() {
        return station.getGroup().size();
        
    }
    
    @Override
    public String toString() {
        return "Station: " + station.getName();
    }
    
}
