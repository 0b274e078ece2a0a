/*
 * Keeps one RemoteSink linked in both directions and offers forwarding helpers for subclasses.
 * Each helper acts only when a sink is set and reports ready; otherwise the input is silently
 * dropped.
 */
package app.main.layout.ui.remote;

import app.map.fragment.RemoteSink;

public abstract class AbstractRemoteControl implements RemoteControl {

    /**
     * Changed only through setHandler, which keeps the sink's back-reference in step with this
     * field.
     */
    private RemoteSink handler;

    private RemoteSink getHandler() {
        return handler;
    }

    /**
     * Setting the handler that is already held does nothing. Otherwise the old sink is detached
     * with setRemoteControl(null) before the new one is stored and attached.
     */
    @Override
    public void setHandler(RemoteSink value) {
        RemoteSink current = handler;
        if (current != value) {
            if (current != null) {
                current.setRemoteControl(null);
            }
            handler = value;
            if (value != null) {
                value.setRemoteControl(this);
            }
        }
    }

    /**
     * Detaches the current sink by setting the handler to null.
     */
    @Override
    public void close() {
        setHandler(null);
    }

    /**
     * Passes the level to the sink unchanged as a speed fraction.
     */
    protected final void forwardLevel(float level) {
        RemoteSink sink = getHandler();
        if (sink != null && sink.isReady()) {
            sink.setSpeedFraction(level);
        }
    }

    /**
     * The method names map to other sink actions: next updates motion, volume down and up change
     * speed, and mute toggles decouple.
     */
    protected final void forwardNext() {
        RemoteSink sink = getHandler();
        if (sink != null && sink.isReady()) {
            sink.updateMotion();
        }
    }

    protected final void forwardVolumeDown() {
        RemoteSink sink = getHandler();
        if (sink != null && sink.isReady()) {
            sink.speedDown();
        }
    }

    protected final void forwardVolumeUp() {
        RemoteSink sink = getHandler();
        if (sink != null && sink.isReady()) {
            sink.speedUp();
        }
    }

    protected final void forwardStop() {
        RemoteSink sink = getHandler();
        if (sink != null && sink.isReady()) {
            sink.stopLoc();
        }
    }

    protected final void forwardMute() {
        RemoteSink sink = getHandler();
        if (sink != null && sink.isReady()) {
            sink.toggleDecouple();
        }
    }
}
