/*
 * A slot list of StopAssignment entries. The DEFAULT set holds six assignments, indexed 0 to 5,
 * each with no stop. `withEndState` rewrites every assignment with `withoutStop` and reuses the
 * current instance when nothing changed.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

public final class ConnectionSet extends SlotList<StopAssignment> {
    
    private static final ImmutableList<StopAssignment> EMPTY_CONNECTIONS;
    public static final ConnectionSet DEFAULT;
    
    static {
        var connections = new StopAssignment[6];
        for (int i = 0; i != connections.length; ++i) {
            connections[i] = StopAssignment.of(i, null);
        }
        EMPTY_CONNECTIONS = ImmutableList.copyOfArray(connections);
        DEFAULT = new ConnectionSet(connections.length, EMPTY_CONNECTIONS);
    }
    
    private ConnectionSet(int capacity, ImmutableList<StopAssignment> items) {
        // Hands SlotList a new array of the given capacity together with the item list. This
        // constructor puts nothing into the array.
        super(new StopAssignment[capacity], items);
    }
    
    public static ConnectionSet of(int capacity, ImmutableList<StopAssignment> items) {
        return new ConnectionSet(capacity, items);
    }
    
    public ConnectionSet withEndState(Signal3 endState) {
        var updated = items.mapAll(assignment -> assignment.withoutStop(endState));
        // If mapAll returns the same list object, this set is returned as it is. Otherwise a new
        // set is built that keeps the current capacity.
        if (updated == items) {
            return this;
        }
        return new ConnectionSet(capacity(), updated);
    }
}
