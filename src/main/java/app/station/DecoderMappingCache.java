package app.station;

import app.collect.immutable.MapFactory;
import app.layout.model2.Vehicle;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;

import java.util.Map;

/**
 * Cache for vehicle address states, to filter duplicates
 * This is a thread-safe implementation
 */

public final class DecoderMappingCache {

    /**
     * The handled states
     */
    private final Map<Vehicle,AddressInfo> states;

    /**
     * Value for the state of no mapping
     */
    private static final AddressInfo DEFAULT_STATE = new AddressInfo() {
        // This is a sentinel for removed mappings and is always compared by identity. Its values
        // only satisfy the interface.
        @Override
        public boolean isAlternate() {
            return false;
        }

        @Override
        public BitRotation shiftMode() {
            return BitRotation.NORMAL;
        }

        @Override
        public int number() {
            return 15;
        }

        @Override
        public ProtocolType protocol() {
            return ProtocolType.NONE;
        }

        @Override
        public int maxNumber() {
            return 0;
        }

        @Override
        public int effectiveBits() {
            return 0;
        }

        @Override
        public int bits() {
            return 1;
        }
    };

    /**
     * The result of an update message
     */
    public enum MappingChange {
        /**
         * First initialization of a mapping
         */
        INIT,

        /**
         * Unchanged - mapping is valid
         */
        VALID,

        /**
         * Changed mapping
         */
        CHANGED,

        /**
         * Removed mapping resp. entry
         */
        REMOVED;

        /**
         * Whether this is the first initialization
         * @return True for INIT
         */
        public boolean isInit() {
            return this == INIT;
        }

        public boolean isValid() {
            return this == VALID;
        }

        /**
         * Whether an existing mapping was replaced
         * @return True for CHANGED
         */
        public boolean isChanged() {
            return this == CHANGED;
        }
    }

    /**
     * Constructs an empty mapping instance
     */
    public DecoderMappingCache() {
        states = MapFactory.newHashMap();
    }

    /**
     * Updates a value and notifies on update's effect
     * @param v The updated vehicle
     * @param m The updated mapping
     * @return The event container
     */
    public synchronized MappingChange update(Vehicle v, AddressInfo m) {
        AddressInfo old = states.get(v);
        // m must not be null. An unchanged mapping is not stored again.
        if ( m.equals(old) ) {
            return MappingChange.VALID;
        }
        states.put(v, m);
        // INIT means the vehicle was never seen. REMOVED means the previous entry was the removal
        // sentinel, so it is reported when a mapping returns after markRemoved. Anything else is
        // CHANGED.
        return old == null ? MappingChange.INIT
                : old == DEFAULT_STATE ? MappingChange.REMOVED
                : MappingChange.CHANGED;
    }

    /**
     * After clearing, the next update for any vehicle reports INIT.
     */
    public synchronized void clear() {
        states.clear();
    }

    /**
     * Checks whether a mapping value needs to be removed, and if so, resets it to an invalid mapping
     * @param v The vehicle to remove
     * @return TRUE if something was removed.
     */
    public synchronized boolean markRemoved(Vehicle v) {
        // The entry is kept but replaced by the sentinel. Unknown vehicles, and repeated calls,
        // return false.
        AddressInfo m = states.get(v);
        if ( m != null && m != DEFAULT_STATE ) {
            states.put(v,DEFAULT_STATE);
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "DecoderMappings: "+states;
    }
}
