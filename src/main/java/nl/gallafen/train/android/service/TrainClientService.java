/*
 * Finds a server on the local network, opens a connection to it and tells registered
 * TrainListeners whether a connection is available, unavailable or closed. start runs discovery
 * and connecting on a background thread. It then publishes the connection through an atomic
 * reference and notifies listeners asynchronously. stop clears that reference, reports the closure
 * and shuts the old connection down on a separate thread. Listeners added after a connection
 * exists get onAvailable at once.
 */
package nl.gallafen.train.android.service;

import android.util.Log;

import app.net.BroadcastProbe;
import app.net.BuildInfo;
import app.collect.immutable.ConcurrentSnapshotSet;
import app.collect.immutable.ImmutableList;
import app.main.layout.connection.ConnectionManager;
import app.main.layout.connection.ConnectionSettings;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public final class TrainClientService {
    private final ConcurrentSnapshotSet<TrainListener> listeners = ConcurrentSnapshotSet.create();
    private final AtomicReference<ConnectionManager> client = new AtomicReference<>();

    public void addListener(final TrainListener listener) {
        listeners.add(listener);

        // This immediate onAvailable runs on the caller's thread, unlike the asynchronous
        // notifications sent from start.
        final ConnectionManager client = getClient();
        if (client != null) {
            listener.onAvailable(client);
        }
    }

    ConnectionManager openClient(final String address) {
        final ConnectionManager connection = ConnectionManager.createDefault(ConnectionSettings.createSlave(address, ""), null);
        // The connection is connected before it is published, so getClient returns either null or
        // a connection on which connect has already been called.
        connection.connect();
        client.set(connection);

        return connection;
    }

    ImmutableList<BroadcastProbe> discoverServers() {
        try {
            return BroadcastProbe.search(BuildInfo.current(), 7120, 1000, 1);
        } catch (IOException e) {
            Log.w("TrainClientService", e);
            return ImmutableList.empty();
        }
    }

    public ConnectionManager getClient() {
        return client.get();
    }

    final void notifyAvailable(final ConnectionManager connection) {
        Log.i("TrainClientService", "Notify available");
        listeners.forEachAsync(l -> l.onAvailable(connection));
    }

    final void notifyClosed() {
        Log.i("TrainClientService", "Notify closed");
        listeners.forEachAsync(TrainListener::onClosed);
    }

    final void notifyUnavailable() {
        Log.i("TrainClientService", "Notify unavailable");
        listeners.forEachAsync(TrainListener::onUnavailable);
    }

    public void removeListener(final TrainListener listener) {
        listeners.remove(listener);
    }

    public void start(final String addressHint) {
        new Thread("Client starter") {
            @Override
            public void run() {
                final ImmutableList<BroadcastProbe> servers = discoverServers();
                if (servers.isEmpty()) {
                    notifyUnavailable();
                } else {
                    // When several servers answer, the first entry the search returned is used.
                    final String serverAddress = servers.getFirst().address();
                    final ConnectionManager connection = openClient(serverAddress);
                    notifyAvailable(connection);
                }
            }
        }.start();

        Log.i("TrainClientService", "Service started");
    }

    public void stop() {
        // getAndSet makes stop act only once. A second call, or a call made before any connection
        // was opened, finds null and does nothing, not even notifyClosed.
        final ConnectionManager previous = client.getAndSet(null);
        if (previous != null) {
            notifyClosed();

            // Shutdown runs on its own thread so that stop returns without waiting for the
            // connection to close.
            new Thread("Client stop") {
                @Override
                public void run() {
                    previous.shutdown();
                    Log.i("TrainClientService", "Service stopped");
                }
            }.start();
        }
    }
}
