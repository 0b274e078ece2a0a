package app.layout.model2;

/**
 * Entry specifying assignment to a stop boundary.
 */
public final class StopAssignment extends Connection2 {

    private StopAssignment(int index, Signal3 node) {
        super(index, node);
    }
    
    /**
     * Creates a stop based on a line.
     * 
     * @param active the entry value
     * @param stop   the boundary
     * 
     * @return stop reference
     */
    public static StopAssignment of(int active, Signal3 stop) {
        return new StopAssignment(active, stop);
    }
    
    /**
     * Creates a copy without the specified boundary.
     * 
     * @param stop the boundary to exclude
     * 
     * @return cleared instance or this unchanged one if no such boundary
     */
    public StopAssignment withoutStop(Signal3 stop) {
        // Identity comparison. On a match the entry value is kept and the boundary is dropped.
        return (this.node != stop) ? this :
            new StopAssignment(step, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // Exact class match, so other Connection2 types are never equal to this one.
        if (obj != null && StopAssignment.class == obj.getClass()) {
            return matchesConnection((StopAssignment) obj);
        }
        else {
            return false;
        }
    }
}
