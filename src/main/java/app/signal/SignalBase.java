/*
 * Keeps a concurrent set of signal listeners and fans out start, stop and update events to them,
 * each event carrying a port and an Address4. Every publish call dispatches through the set's
 * forEachAsync, with this signal passed as the source.
 */
package app.signal;

import app.collect.immutable.ConcurrentSnapshotSet;
import app.event.listener.SignalListener;
import app.layout.model2.Address4;
import app.layout.model2.Signal2;

public abstract class SignalBase implements Signal2 {

    private final RailEventListener config;
    private final ConcurrentSnapshotSet<SignalListener> listeners;

    public SignalBase(final RailEventListener config) {
        this.listeners = ConcurrentSnapshotSet.create();
        this.config = config;
    }

    public final void addListener(final SignalListener listener) {
        this.listeners.add(listener);
    }

    private void notifyStart(final int port, final Address4 address, final SignalListener listener) {
        listener.onStart((Signal2)this, port, address);
    }

    private void notifyStop(final int port, final Address4 address, final SignalListener listener) {
        listener.onStop((Signal2)this, port, address);
    }

    private void notifyUpdate(final int port, final Address4 address, final SignalListener listener) {
        listener.onUpdate((Signal2)this, port, address);
    }

    protected final void publishStart(final int port, final Address4 address) {
        // The private notify helpers fix which listener callback each event kind reaches, so
        // subclasses choose only the event, port and address.
        this.listeners.forEachAsync(listener -> this.notifyStart(port, address, listener));
    }

    protected final void publishStop(final int port, final Address4 address) {
        this.listeners.forEachAsync(listener -> this.notifyStop(port, address, listener));
    }

    protected final void publishUpdate(final int port, final Address4 address) {
        this.listeners.forEachAsync(listener -> this.notifyUpdate(port, address, listener));
    }
}
