/*
 * Looks up a block by address and returns it when it already has the requested type. Otherwise it
 * asks owner for a new crossing or relay with an empty second argument and a default or first
 * state, then registers and returns it. A null address returns null.
 */
package app.layout.model2;

public final class StationCache extends Registry<Block, SignalFactory> {

    public StationCache(SignalFactory owner) {
        super(owner);
    }

    public ItemMarker getCrossing(String address) {
        if (address == null) {
            return null;
        }
        Block b = get(address);
        if (b instanceof ItemMarker) {
            return (ItemMarker) b;
        }
        ItemMarker marker = owner.addCrossing(address, "", AccessoryState2.DEFAULT);
        register(marker);
        return marker;
    }

    public SignalSource getRelay(String address, RelayType type) {
        if (address == null) {
            return null;
        }
        Block b = get(address);
        if (b instanceof SignalSource) {
            return (SignalSource) b;
        }
        SignalSource relay = owner.addRelay(address, "", type.getStates().getFirst(), type);
        register(relay);
        return relay;
    }
}
