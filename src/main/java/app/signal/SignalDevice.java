/*
 * Models a signal decoder whose settings live in a property store keyed by DecoderProperty. The
 * constructor seeds the signal type, a default display mode and display content, a blink rate and
 * an empty relay mapping. Getters and setters read and write those same properties, and the
 * indicator and device accessors resolve to the one SIGNAL_TYPE value as well.
 */
package app.signal;

import app.layout.model2.ContentState;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DeviceType;
import app.layout.model2.DisplayMode;
import app.layout.model2.Indicator;
import app.layout.model2.ItemMappings;
import app.layout.model2.Junction;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteSegment;
import app.layout.model2.Signal3;
import app.layout.model2.SignalAspect;
import app.layout.model2.SignalType;
import app.layout.model2.StateMapping;

public class SignalDevice extends FeedbackItem implements Junction {

    public SignalDevice(final String name, final String desc, final RouteSegment node, final SignalType info) {
        // The kind is taken from the given SignalType before that type is stored as SIGNAL_TYPE.
        super(name, desc, node, info.getKind());
        this.storeValue(DecoderProperty.SIGNAL_TYPE, info);
        this.storeValue(DecoderProperty.SIGNAL_DISPLAY_CONFIG, DisplayMode.DEFAULT);
        this.storeValue(DecoderProperty.SIGNAL_DISPLAY, ContentState.DEFAULT);
        // The blink rate is taken from the type's region speed when the signal is created.
        this.storeInt(DecoderProperty.BLINK_RATE, info.getRegion().getSpeed());
        this.storeValue(DecoderProperty.RELAY_MAPPINGS, ItemMappings.EMPTY);
    }

    @Override
    public final DisplayMode getMode() {
        return this.getValue2(DecoderProperty.SIGNAL_DISPLAY_CONFIG, DisplayMode.class);
    }

    @Override
    public final boolean isEnabled() {
        // A directional signal counts as enabled whatever its power; otherwise power decides.
        return this.getDirection().isDirectional() || this.isPowered();
    }

    @Override
    public ObjectType getNodeAt(final int coded) {
        // Decodes the numeric aspect code first, then lets that aspect build its drawing from this
        // signal.
        final SignalAspect aspect = SignalAspect.fromCode(coded);
        return aspect.buildDrawingFrom(this);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.SIGNAL;
    }

    @Override
    protected void onValueChanged(final DecoderProperty key, final Object oldValue) {
        // A new signal type rebuilds the first-node and head drawings with the new type and its
        // mapping. The first-node drawing is stored as INITIAL_STATE and the mapping as
        // STATE_MAPPING. The head drawing is then passed to applyState.
        if (key == DecoderProperty.SIGNAL_TYPE) {
            final SignalType signal = this.getOrientation();
            final StateMapping map = signal.getKind();
            // Both drawings use the type read back through getOrientation, with the kind it
            // carries as the mapping; the first node is cast to RouteSegment before its node is
            // taken.
            final RouteSegment oldDrawing = ((RouteSegment)this.getFirstNode()).getNode().buildDrawing(signal, map);
            final RouteSegment newDrawing = this.getHead().getNode().buildDrawing(signal, map);
            this.setProperty(DecoderProperty.INITIAL_STATE, (Object)oldDrawing);
            this.setProperty(DecoderProperty.STATE_MAPPING, (Object)map);
            this.applyState(newDrawing);
        }
        // The base handler runs for every key, after the type-specific work.
        super.onValueChanged(key, oldValue);
    }

    @Override
    public final ContentState getStyle() {
        return this.getValue2(DecoderProperty.SIGNAL_DISPLAY, ContentState.class);
    }

    @Override
    public final Signal3 getFeedback() {
        return this.getValue2(DecoderProperty.END_STATE_FEEDBACK, Signal3.class);
    }

    @Override
    public final void setFeedback(final Signal3 feedback) {
        this.putValue(DecoderProperty.END_STATE_FEEDBACK, feedback);
    }

    @Override
    public final Indicator getIndicator() {
        // Indicator, device and signal type all return the same SIGNAL_TYPE value.
        return this.getSignalType();
    }

    @Override
    public final SignalType getDevice() {
        return this.getSignalType();
    }

    @Override
    public final SignalType getSignalType() {
        return this.getOrientation();
    }

    @Override
    public final Class<? extends ObjectType> getNodeType() {
        // The node class comes from the stored type, so it follows any change of signal type.
        return this.getOrientation().getAspectClass();
    }

    @Override
    public final RouteSegment getHead() {
        // Narrows the base head to RouteSegment; the cast throws ClassCastException if the base
        // holds another type.
        return (RouteSegment)super.getHead();
    }

    @Override
    public final RouteSegment getTail() {
        return (RouteSegment)super.getTail();
    }

    @Override
    public final void setStyle(final ContentState style) {
        this.putValue(DecoderProperty.SIGNAL_DISPLAY, style);
    }

    @Override
    public final void setMode(final DisplayMode mode) {
        this.putValue(DecoderProperty.SIGNAL_DISPLAY_CONFIG, mode);
    }

    /**
     * Orientation and signal type are the same stored value, SIGNAL_TYPE. Setting it triggers the
     * rebuild in onValueChanged.
     */
    @Override
    public final SignalType getOrientation() {
        return this.getValue2(DecoderProperty.SIGNAL_TYPE, SignalType.class);
    }

    @Override
    public final void setOrientation(final SignalType orientation) {
        this.putValue(DecoderProperty.SIGNAL_TYPE, orientation);
    }

    @Override
    public final ItemMappings getRelayMappings() {
        return this.getValue2(DecoderProperty.RELAY_MAPPINGS, ItemMappings.class);
    }

    @Override
    public final void setRelayMappings(final ItemMappings colors) {
        this.putValue(DecoderProperty.RELAY_MAPPINGS, colors);
    }
}
