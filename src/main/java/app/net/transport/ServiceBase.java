package app.net.transport;

import app.collect.immutable.ConcurrentSnapshotSet;
import app.event.listener.ServiceListener;
import app.layout.model2.LayoutEditor;

/**
 * Abstract base class for network services.
 *
 * <p>This class provides a simple infrastructure for network service lifecycle management:
 * <ul>
 *   <li>Reference to the editor for command execution and feedback</li>
 * </ul>
 *
 */
public abstract class ServiceBase implements Transport {

    /** Notifies when this connection state changes. */
    private final ConcurrentSnapshotSet<ServiceListener> listeners;

    /** reference to editor. */
    private final LayoutEditor service;

    /**
     * Constructs a new ServiceBase with the specified editor.
     *
     * @param service the editor for command execution and error feedback
     */
    protected ServiceBase(LayoutEditor service) {
        this.listeners = ConcurrentSnapshotSet.create();
        this.service = service;
    }

    private void notifyListener(ServiceListener listener) {
        listener.serviceChanged(this);
    }

    /**
     * Notifies all listeners of a state change.
     */
    protected final void fireListeners() {
        // Called by subclasses after their set of peers or connections changes. Listeners run on
        // the thread that made the change.
        listeners.forEach2(this::notifyListener);
    }
}
