/*
 * Callbacks through which TrainClientService reports that a connection became available, could not
 * be found or was closed.
 */
package nl.gallafen.train.android.service;

import app.main.layout.connection.ConnectionManager;

public interface TrainListener {
    void onAvailable(ConnectionManager connection);

    void onUnavailable();

    void onClosed();
}
