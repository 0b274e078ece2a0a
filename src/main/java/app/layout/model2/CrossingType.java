/*
 * Lists the kinds of crossing. Each kind carries a translated label, an ordered list of
 * CrossingState values and a StateMapping built from those states for DeviceType.CROSSING.
 * RAILROAD and BRIDGE list the same two states in opposite order.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.Messages;

public enum CrossingType implements Device {
    
    NONE(Messages.translate("accessory.state.none"), CrossingState.NONE), 
    RAILROAD(Messages.translate("crossing.type.railroad"), CrossingState.OPEN, CrossingState.CLOSED), 
    BRIDGE(Messages.translate("crossing.type.bridge"), CrossingState.CLOSED, CrossingState.OPEN);
    
    private final String label;
    private final ImmutableList<CrossingState> states;
    private final StateMapping mapping;
    
    private CrossingType(String label, CrossingState...states) {
        this.label = label;
        this.states = ImmutableList.copyOfArray(states);
        // Each state is paired with its position in the list. For RAILROAD, OPEN pairs with 0 and
        // CLOSED with 1; for BRIDGE the pairing is reversed.
        mapping = StateMapping.of(DeviceType.CROSSING, ImmutableList.generateNonNull(states.length, e -> new RouteOutputSet(states[e], e)));
    }
    
    @Override
    public DeviceType getType() {
        return DeviceType.CROSSING;
    }

    @Override
    public StateMapping getKind() {
        return mapping;
    }
    
    public boolean isRailroad() {
        return this == RAILROAD;
    }

    @Override
    public String toString() {
        // Returns the translated label, so this text is what appears wherever the constant is
        // shown as a string.
        return label;
    }

    public ImmutableList<CrossingState> getStates() {
        return states;
    }

    public boolean isBridge() {
        return this == BRIDGE;
    }

    /**
     * Whether there is a crossing at all (every type but NONE).
     */
    public boolean isEnabled() {
        return this != NONE;
    }
}
