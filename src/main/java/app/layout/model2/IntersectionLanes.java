package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Lane configuration at an intersection.
 */
public final class IntersectionLanes implements Iterable<IntersectionEntry>, Collectable<RailDevice> {

    /**
     * Shared empty configuration returned by of() for an empty lane list.
     */
    public static IntersectionLanes EMPTY = new IntersectionLanes(ImmutableList.empty());

    private final ImmutableList<IntersectionEntry> lanes;
    private final int maxLevel;
    

    private IntersectionLanes(ImmutableList<IntersectionEntry> lanes) {
        this.lanes = lanes;
        // The lane list never changes, so the highest level is computed once here.
        this.maxLevel = maxLevelOf(lanes);
    }
    
    
    /**
     * Starts at 0, so an empty list or lanes with only negative group numbers give 0. Example:
     * groups 1, 3 and 2 give 3.
     */
    public static int maxLevelOf(Collection<IntersectionEntry> list) {
        int result = 0;
        for (IntersectionEntry entry : list) {
            int need = entry.getGroupNr();
            if (need > result) {
                result = need;
            }
        }
        
        return result;
    }

    /**
     * Creates configuration with specified lanes.
     * 
     * @param lanes
     *            the lane definitions
     * @return configuration
     */
    public static IntersectionLanes of(ImmutableList<IntersectionEntry> lanes) {
        if (lanes.isEmpty()) {
            return EMPTY;
        }
        
        return new IntersectionLanes(lanes);
    }
    
    
    /**
     * Retrieves lanes of the specified group level.
     * 
     * @param level
     *            the group level to select
     * @return subset of lanes for the level
     */
    public ImmutableList<IntersectionEntry> lanesAtLevel(int level) {
        // Keeps the original lane order. The result is empty when no lane has this level.
        ImmutableList<IntersectionEntry> result = ImmutableList.empty();
        for (IntersectionEntry entry : lanes) {
            if (entry.getGroupNr() == level) {
                result = result.withAppended(entry);
            }
        }
        
        return result;
    }
    
    /**
     * Returns highest group level of the lanes.
     * 
     * @return maximum group level
     */
    public int getMaxLevel() {
        return maxLevel;
    }
    
    /**
     * Creates new lane configuration excluding a specific point.
     * 
     * @param point
     *            the intersection point to exclude
     * @return updated configuration or same if not found
     */
    public IntersectionLanes excluding(RailDevice point) {
        ImmutableList<IntersectionEntry> filtered = lanes.filter(
                y -> y.getPoint() != point);
        // If filter hands back the same list, nothing was removed and this instance is kept.
        if (filtered == lanes) {
            return this;
        }
        
        // Goes through of(), so removing the last lane yields EMPTY.
        return of(filtered);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj != null && IntersectionLanes.class == obj.getClass()) {
            IntersectionLanes other = (IntersectionLanes) obj;
            // Only the lanes are compared; maxLevel is derived from them.
            return lanes.contentEquals(other.lanes);
        }
        else {
            return false;
        }
    }

    @Override
    public void collectInto(Collection<? super RailDevice> list) {
        for (IntersectionEntry entry : lanes) {
            RailDevice dev = entry.getPoint();
            list.add(dev);
        }
    }

    @Override
    public void forEach(Consumer<? super IntersectionEntry> c) {
        lanes.forEach(c);
    }

    @Override
    public int count() {
        return lanes.size();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        return prime + lanes.hashCode();
    }

    public boolean isEmpty() {
        return lanes.isEmpty();
    }

    @Override
    public Iterator<IntersectionEntry> iterator() {
        return lanes.iterator();
    }

    public int size() {
        return lanes.size();
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Intersection lanes:");
        for (IntersectionEntry entry : lanes) {
            str.append("\nLane name=");
            str.append(entry.getPoint().getName());
        }
        
        return str.toString();
    }

    /**
     * Finds lane by point and side.
     * 
     * @param point
     *            the point to find
     * @param side
     *            the entry side
     * @return matching lane or null
     */
    public IntersectionEntry findLane(RailDevice point, TrackSide side) {
        // The first match in list order wins; null when no lane matches.
        for (IntersectionEntry lane : lanes) {
            if (lane.matches(point, side)) {
                return lane;
            }
        }
        
        return null;
    }

    /**
     * Provides the list of lanes.
     * 
     * @return all lane definitions
     */
    public ImmutableList<IntersectionEntry> getLanes() {
        return lanes;
    }
}
