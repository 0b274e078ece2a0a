/*
 * Decoupler control types, each holding a localized label and an ordered list of DecouplerState
 * values that is turned into a state mapping under the DECOUPLER device type.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.Messages;

/**
 * An enumeration for controlling the electromagnetic couplers.
 */
public enum ImpulseType implements Device {
    NONE(Messages.translate("accessory.state.none"), DecouplerState.NONE),
    ON_OFF(Messages.translate("decoupler.type.onoff"), DecouplerState.INACTIVE, DecouplerState.ACTIVE),
    /**
     * ON_OFF and PULSE list the same two states in opposite order, and that order sets each
     * state's index in the mapping.
     */
    PULSE(Messages.translate("decoupler.type.pulse"), DecouplerState.ACTIVE, DecouplerState.INACTIVE),;
    private final String label;
    private final ImmutableList<DecouplerState> states;
    private final StateMapping stateSet;

    public boolean isPulse() {
        return ImpulseType.PULSE.equals(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeviceType getType() {
        return DeviceType.DECOUPLER;
    }

    @Override
    public StateMapping getKind() {
        return this.stateSet;
    }

    @Override
    public String toString() {
        return this.label;
    }

    ImpulseType(String label, DecouplerState... states) {
        this.label = label;
        this.states = ImmutableList.copyOfArray(states);
        // Each state becomes a RouteOutputSet flagged true with its position as index, so PULSE
        // gives ACTIVE at 0 and INACTIVE at 1.
        this.stateSet = StateMapping.of(DeviceType.DECOUPLER, ImmutableList.generateNonNull(states.length, n -> new RouteOutputSet(states[n], true, n)));
    }
}
