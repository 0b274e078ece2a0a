/*
 * Owns a list of transports and a set of listeners. closeAll swaps the list for an empty one under
 * the lock, then closes each old transport outside it, reporting a failure to the workspace as an
 * error prefixed with a translated label, and finally tells every listener. shutdown does the same
 * and then drops all listeners.
 */
package app.net.transport;

import app.collect.immutable.ConcurrentSnapshotSet;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Messages;
import app.event.listener.ConnectionListener;
import app.layout.model2.Workspace;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Logger;

public final  class ConnectionManager {

    private static final Logger logger = Logger.getLogger(ConnectionManager.class.getName());

    private static final String label = Messages.translate("remote.control");

    private final Workspace workspace;
    private final ConcurrentSnapshotSet<ConnectionListener> listeners;
    /**
     * Replaced as a whole and never edited in place here, so closeAll can iterate its old
     * reference without holding the lock.
     */
    private ImmutableList<Transport> connections;

    public ConnectionManager(Workspace workspace) {
        this.workspace = workspace;
        connections = ImmutableList.empty();
        listeners = ConcurrentSnapshotSet.create();
    }

    private void closeQuietly(Transport connector){
        try {
            connector.close();
        }
        catch (IOException e) {
            logError(e);
        }
    }

    private void logError(Exception e){
        workspace.showError( label + " : " + e.getMessage());
    }

    private void notifyListener(ConnectionListener listener){
        listener.connectionsChanged(this);
    }

    public void closeAll(){
        Collection<Transport> oldClients;
        synchronized (this){
            oldClients = connections;
            connections = ImmutableList.empty();
        }
        for(Transport client : oldClients){
            closeQuietly(client);
        }
        // Listeners hear the change even when the list was already empty.
        notifyListeners();
    }

    public void shutdown(){
       closeAll();
       listeners.clear();
    }

    final void notifyListeners(){
        listeners.forEach2(this::notifyListener);
    }
}
