/*
 * Models a turnout whose configuration lives in keyed DecoderProperty values, read through
 * getValue2 and written through putValue. The constructor seeds type, lengths, speeds, occupancy
 * feedbacks, state feedbacks and relay mappings. Relay mappings tie this turnout to other blocks
 * per owner or position, so contains, isReachable, insertNode and release each consult the mapping
 * and extend their work to every mapped block. Changing the turnout type recomputes the initial
 * state, the current state and the state mapping.
 */
package app.signal;

import app.collect.immutable.ImmutableList;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.Controllable;
import app.layout.model2.ConfigBinding;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DeviceType;
import app.layout.model2.ElementSet;
import app.layout.model2.FeedbackSet;
import app.layout.model2.Indicator;
import app.layout.model2.InterlockingState;
import app.layout.model2.ItemMappings;
import app.layout.model2.LengthModel;
import app.layout.model2.ObjectType;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.SignalSource;
import app.layout.model2.SpeedLimits;

public class TurnoutModel extends FeedbackItem implements Controllable {

    public TurnoutModel(final String name, final String description, SectionSpec panel, SectionOptions type) {
        // The kind passed to the superclass comes from the turnout type, which is also stored as
        // TURNOUT_TYPE just below.
        super(name, description, panel, type.getKind());
        // All six properties get a starting value here, so the typed getters below have a stored
        // value to read from the first call on.
        storeValue(DecoderProperty.TURNOUT_TYPE, type);
        storeValue(DecoderProperty.LENGTHS, LengthModel.EMPTY);
        storeValue(DecoderProperty.SPEEDS, type.getSpeeds());
        storeValue(DecoderProperty.OCCUPANCY_FEEDBACKS, FeedbackSet.EMPTY);
        storeValue(DecoderProperty.STATE_FEEDBACKS, ElementSet.EMPTY);
        storeValue(DecoderProperty.RELAY_MAPPINGS, ItemMappings.EMPTY);
    }

    @Override
    public final SpeedLimits getSwitchState2() {
        return getValue2(DecoderProperty.SPEEDS, SpeedLimits.class);
    }

    @Override
    public final SectionOptions getSignalAspect() {
        return getValue2(DecoderProperty.TURNOUT_TYPE, SectionOptions.class);
    }

    @Override
    public final void setOutput(FeedbackSet outputState) {
        putValue(DecoderProperty.OCCUPANCY_FEEDBACKS, outputState);
    }

    @Override
    public final void setRoute(LengthModel path) {
        putValue(DecoderProperty.LENGTHS, path);
    }

    @Override
    public final ElementSet getItemSet() {
        return getValue2(DecoderProperty.STATE_FEEDBACKS, ElementSet.class);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.TURNOUT;
    }

    @Override
    public final void setItemSet(ElementSet triList) {
        putValue(DecoderProperty.STATE_FEEDBACKS, triList);
    }

    @Override
    protected void onValueChanged(DecoderProperty property, Object oldValue) {
        // Order matters: INITIAL_STATE and the current state are derived from the new type before
        // the superclass handles the change, and STATE_MAPPING is set only afterwards.
        if (property == DecoderProperty.TURNOUT_TYPE) {
            // Update dependent properties.
            setProperty(DecoderProperty.INITIAL_STATE, getNodeAt(getFirstNode().getValue()));
            changeCurrentState(getNodeAt(getHead().getValue()));

            super.onValueChanged(property, oldValue);

            // Update dependent properties.
            setProperty(DecoderProperty.STATE_MAPPING, getSignalAspect().getKind());
        } else {
            super.onValueChanged(property, oldValue);
        }
    }

    @Override
    public final boolean canEnter(ObjectType source) {
        // Entry is decided by hasFeedbackMismatch over the state feedbacks set through setItemSet.
        return hasFeedbackMismatch(getItemSet(), source);
    }

    @Override
    public Indicator getIndicator() {
        return getDevice();
    }

    @Override
    public final Class<? extends ObjectType> getNodeType() {
        return SectionSpec.class;
    }

    @Override
    public final void setRelayMappings(ItemMappings mapping) {
        putValue(DecoderProperty.RELAY_MAPPINGS, mapping);
    }

    @Override
    public final boolean contains(ObjectType track) {
        // The relay mappings are searched only when this turnout does not contain the track
        // itself.
        if (super.contains(track)) {
            return true;
        }
        // Search from relay mappings.
        final InterlockingState bindings = getRelayMappings().findMapping(track);
        if (bindings != null) {
            for (ConfigBinding mapping : bindings) {
                // A mapped relay containing its track counts as well.
                if (mapping.getConfig().contains(mapping.getState())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final LengthModel getRoute() {
        return getValue2(DecoderProperty.LENGTHS, LengthModel.class);
    }

    @Override
    public final boolean insertNode(ObjectType owner, boolean open) {
        // If this turnout cannot be inserted, no mapped relay is touched.
        if (!super.insertNode(owner, open)) {
            return false;
        }
        // Handle relay bindings mapped to the owner.
        final InterlockingState bindings = (owner != null) ? getRelayMappings().findMapping(owner) : null;

        if (bindings != null) {
            // Relays already set are rolled back when a later one fails.
            ImmutableList<SignalSource> activeBindings = ImmutableList.empty();

            for (ConfigBinding mapping : bindings) {
                final var turnout = mapping.getConfig();
                // Example with bindings A, B and C where B fails: A is released, this turnout's
                // own insertion is undone through super.release, false is returned, and C is never
                // tried. super.release is used because this class's release would also release
                // relays by position.
                if (!turnout.insertNode(mapping.getState(), open)) {
                    activeBindings.forEach(SignalSource::release);
                    super.release();
                    return false;
                }
                // withAppended returns a new list, so the result must be reassigned to keep it.
                activeBindings = activeBindings.withAppended(turnout);
            }
        }
        return true;
    }

    @Override
    public final SectionSpec getNodeAt(int location) {
        return SectionSpec.fromValue(location);
    }

    @Override
    public final SectionOptions getDevice() {
        return getSignalAspect();
    }

    @Override
    public final ItemMappings getRelayMappings() {
        return getValue2(DecoderProperty.RELAY_MAPPINGS, ItemMappings.class);
    }

    @Override
    public final FeedbackSet getOutput() {
        return getValue2(DecoderProperty.OCCUPANCY_FEEDBACKS, FeedbackSet.class);
    }

    @Override
    public final boolean release() {
        final ItemMappings relayMappings = getRelayMappings();
        if (!relayMappings.isEmpty()) {
            // Relays are released only for the mapping of the current direction, and only when a
            // direction is set. Otherwise only the superclass release runs.
            final AddressOptions position = getDirection();
            if (position.hasValue()) {
                // Apply points on relayMappings for this position.
                final InterlockingState bindings = relayMappings.findMapping(position.get());

                if (bindings != null) {
                    // Mapped relays are released before this turnout's own release.
                    bindings.getRelays().forEach(r -> r.getConfig().release());
                }
            }
        }
        return super.release();
    }

    @Override
    public final void setSwitchState(SpeedLimits state) {
        putValue(DecoderProperty.SPEEDS, state);
    }

    @Override
    public final void setSignalAspect(SectionOptions turnoutType) {
        putValue(DecoderProperty.TURNOUT_TYPE, turnoutType);
    }

    @Override
    public final boolean isReachable(ObjectType owner) {
        // Reachability requires this turnout and every block in the owner's mapping to be
        // reachable in its mapped state. The first block that fails returns false.
        if (super.isReachable(owner)) {
            // Determine turnout from relay bindings.
            final InterlockingState bindings = getRelayMappings().findMapping(owner);
            if (bindings != null) {
                for (ConfigBinding mapping : bindings) {
                    // Every mapped relay has to be reachable as well.
                    final Block turnout = mapping.getConfig();
                    if (!turnout.isReachable(mapping.getState())) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
