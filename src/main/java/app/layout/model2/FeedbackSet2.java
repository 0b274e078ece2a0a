package app.layout.model2;

import app.collect.immutable.ConvertingIterator;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyIndex;
import app.collect.immutable.ReverseIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Ordered set of feedback positions.
 */
public final class FeedbackSet2 implements Collectable<Signal3>, Iterable<Signal3> {

    /**
     * Shared empty instance; of() returns it for every empty input list.
     */
    public static final FeedbackSet2 EMPTY = new FeedbackSet2(ImmutableList.empty());
    
    private final ImmutableList<TrackPosition> feedbacks;
    private final KeyIndex<Signal3, TrackPosition> byLine;
    

    private FeedbackSet2(ImmutableList<TrackPosition> feedbacks) {
        this.feedbacks = feedbacks;
        // Index keyed by each position's element, built once per instance. getByLine, indexOfLine
        // and contains all read it rather than scanning the list.
        this.byLine = KeyIndex.of(feedbacks, y -> y.getElement());
    }
    
    
    /**
     * An empty list gives the shared EMPTY rather than a new instance.
     */
    public static final FeedbackSet2 of(ImmutableList<TrackPosition> items) {
        if (items.isEmpty()) {
            return EMPTY;
        }
        
        return new FeedbackSet2(items);
    }

    /**
     * Retrieves the track position at the specified index.
     * 
     * @param index  the index to retrieve
     * @return       the track position at the specified index
     */
    public TrackPosition getAt(int index) {
        return feedbacks.get(index);
    }

    /**
     * Retrieves a track position based on the associated boundary.
     * 
     * @param boundary  the boundary for the track position lookup
     * @return          the track position associated with the specified boundary
     */
    public TrackPosition getByLine(Signal3 boundary) {
        return byLine.get(boundary);
    }

    /**
     * Retrieves the list of track positions.
     * 
     * @return  a list of track positions
     */
    public ImmutableList<TrackPosition> getFeedbacks() {
        return feedbacks;
    }

    /**
     * Calculates the feedback value of the train for the end side of the route.
     * 
     * @param endSide  the side of the route where the train ends (next or previous)
     * @param loco     the block whose length the previous end is measured from
     * @param train    the train providing the offsets and its size
     * @return         the feedback value, or 0 if none applies
     */
    public float getFeedbackTime(TrackSide endSide, Locomotive4 loco, RollingStock train) {
        // With no positions there is nothing to measure, so the result is 0.
        if (feedbacks.isEmpty()) {
            return 0.0f;
        }
        
        FeedbackOffsets offsets = train.getBlock();
        // Scans in list order and returns at the first position that has a position and whose
        // element status resolves to an offset. Example: count 12 with a selected offset of 3
        // gives 15.
        if (endSide.isNext()) {
            for (TrackPosition pos : feedbacks) {
                if (pos.hasPosition()) {
                    FeedbackOffset offset = offsets.resolve(pos.getElement().getStatus());
                    if (offset != null) {
                        return pos.getPosition() + offset.select(train.getDirection());
                    }
                }
            }
        }
        else if (endSide.isPrev()) {
            // positions are checked in reverse order
            Iterator<TrackPosition> iter = feedbacks.reverseIterator();
            while (iter.hasNext()) {
                TrackPosition head = iter.next();
                if (head.hasPosition()) {
                    // The distance from the previous end is the block length less the position's
                    // end; a NaN gives a NaN difference, and that position is skipped. Example:
                    // length 40 and end at 25 give 15 before the offset.
                    float cont = loco.getLength() - head.getEnd();
                    if (!Float.isNaN(cont)) {
                        FeedbackOffset offset = offsets.resolve(head.getElement().getStatus());
                        if (offset != null) {
                            return cont + offset.select(train.getDirection());
                        }
                    }
                }
            }
        }

        // Also reached when no position qualifies, or when the side is neither next nor previous.
        return 0.0f;
    }

    /**
     * Returns the index of a track position given the matching boundary.
     * 
     * @param boundary  the boundary to check
     * @return the index of the matching track position
     */
    public int indexOfLine(Signal3 boundary) {
        return byLine.indexOf(boundary);
    }

    /**
     * Checks if the specified boundary is the terminating end of the feedback set based on the route direction.
     * 
     * @param boundary  the boundary to check
     * @param endSide   the side of the route (previous or next)
     * @return          true if the boundary is the terminating end; false otherwise
     */
    public boolean isTerminal(Signal3 boundary, TrackSide endSide) {
        // An empty set has no terminal, and this check keeps the list accessors below from running
        // on an empty list.
        if (feedbacks.isEmpty()) {
            return false;
        }
        
        TrackPosition last;
        if (endSide.isPrev()) {
            last = feedbacks.getFirst();
        }
        else {
            last = feedbacks.getLast();
        }
        
        return last.getElement() == boundary;
    }

    /**
     * Checks if the route is marked as "locked" at any feedback point.
     * 
     * @return  true if the route is locked; false otherwise
     */
    public boolean hasLocked() {
        // One locked requested aspect is enough; the rest are not checked.
        for (TrackPosition pos : feedbacks) {
            Signal3 line = pos.getElement();
            if (line.getRequestedAspect().isLocked()) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns an iterator for boundaries based on the specified route side.
     * 
     * @param side  the side of the route (previous or next) for iteration order
     * @return      an iterator over the boundaries
     */
    public Iterator<Signal3> iteratorFor(TrackSide side) {
        // The previous side walks from last to first; any other side walks in list order.
        return (side.isPrev()) ? lineIterator() : iterator();
    }

    /**
     * Returns a reverse iterator over boundaries in the feedback set.
     * 
     * @return  a reverse iterator over boundaries
     */
    public Iterator<Signal3> lineIterator() {
        return new ReverseIterator<Signal3, TrackPosition>(feedbacks) {

            @Override
            public Signal3 transform(TrackPosition el) {
                return el.getElement();
            }
        };
    }

    /**
     * Removes a boundary from the feedback set, if it exists.
     * 
     * @param boundary  the boundary to remove
     * @return          a new FeedbackSet without the specified boundary, or this set if the boundary was not found
     */
    public FeedbackSet2 without(Signal3 boundary) {
        // An unknown boundary returns this same instance unchanged.
        TrackPosition pos = getByLine(boundary);
        if (pos == null) {
            return this;
        }
        else {
            // Built through the constructor, so the lookup index is rebuilt for the smaller list.
            // An emptied set is a fresh instance, not EMPTY; equals compares content, so equality
            // is unaffected.
            return new FeedbackSet2(feedbacks.removeElement(pos));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // Only the list is compared; the lookup index is derived from it.
        if (obj != null && FeedbackSet2.class == obj.getClass()) {
            FeedbackSet2 other = (FeedbackSet2) obj;
            return feedbacks.contentEquals(other.feedbacks);
        }
        
        return false;
    }

    @Override
    public void collectInto(Collection<? super Signal3> list) {
        for (TrackPosition pos : feedbacks) {
            Signal3 line = pos.getElement();
            list.add(line);
        }
    }

    @Override
    public void forEach(Consumer<? super Signal3> c) {
        feedbacks.forEach(y -> c.accept(y.getElement()));
    }

    @Override
    public int count() {
        return feedbacks.size();
    }

    @Override
    public int hashCode() {
        // Derived from the same list that equals compares.
        return feedbacks.hashCode();
    }

    public boolean isEmpty() {
        return feedbacks.isEmpty();
    }

    @Override
    public Iterator<Signal3> iterator() {
        return new ConvertingIterator<Signal3, TrackPosition>(feedbacks) {

            @Override
            public Signal3 convert(TrackPosition p) {
                return p.getElement();
            }
        };
    }

    /**
     * Checks if a specific boundary is part of the feedback set.
     * 
     * @param line  the boundary to check for inclusion
     * @return      true if the boundary is present, false otherwise
     */
    public boolean contains(Signal3 line) {
        return byLine.contains(line);
    }

    @Override
    public String toString() {
        return "Feedbacks: " + feedbacks;
    }


    public int size() {
        return feedbacks.size();
    }
}
