/*
 * Keeps LocSlot entries keyed by their address in a hash map, with every access synchronized on
 * the map object. A second put for the same address replaces the earlier slot, and snapshot gives
 * a copy of the values that later changes do not affect.
 */
package c.a.n.d.station;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;

import java.util.Map;

/**
 * Collection of locomotive slots, keyed by address.
 *
 */
public final class MassothMessageMap {

    private final Map<Integer, LocSlot> messages;

    public MassothMessageMap() {
        this.messages = MapFactory.newHashMap();
    }

    private Integer boxKey(int code) {
        return code;
    }

    // ---------------------------------------------------------
    //  Synchronized from outside
    // ---------------------------------------------------------

    public synchronized ImmutableList<LocSlot> snapshot() {
        // Copies the values while the lock is held, so callers can walk the result without
        // locking.
        return ImmutableList.copyOfMapValues(messages);
    }

    public synchronized LocSlot get(int address) {
        return messages.get(boxKey(address));
    }

    public synchronized LocSlot remove(int address) {
        return messages.remove(boxKey(address));
    }

    /**
     * Returns the argument itself, not any slot it replaced.
     */
    public synchronized LocSlot put(LocSlot request) {
        messages.put(boxKey(request.getAddress()), request);
        return request;
    }

}
