/*
 * Binds a caller to BoundTrainService and keeps the TrainClientService it exposes, registering an
 * optional TrainListener on it while connected. bind asks the system to create the service if
 * needed. onServiceConnected stores the client and adds the listener before marking the connection
 * bound. An unbind or a disconnect removes the listener and clears that state.
 */
package nl.gallafen.train.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import shared.base.android.tasks.TaskRunner;
import app.main.layout.connection.ConnectionManager;

public final class TrainServiceConnection implements ServiceConnection {
    private final TrainListener listener;
    private volatile TrainClientService service;
    private volatile boolean bound;

    public TrainServiceConnection(final TrainListener listener) {
        this.listener = listener;
    }

    private void unbind(final Context context) {
        bound = false;
        final TrainClientService previous = service;
        service = null;
        if (listener != null && previous != null) {
            previous.removeListener(listener);
        }
        context.unbindService(this);
    }

    public boolean bind(final Context context) {
        return context.bindService(new Intent(context, BoundTrainService.class),
                this, Context.BIND_AUTO_CREATE);
    }

    public ConnectionManager getClient() {
        // Returns null until the service is connected and again after an unbind or disconnect.
        return bound ? service.getClient() : null;
    }

    public void unbindAsync(final Context context) {
        // Unbinding is posted through TaskRunner instead of running on the caller's thread.
        TaskRunner.post(() -> unbind(context));
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The cast relies on BoundTrainService returning its in-process LocalBinder from onBind.
        this.service = ((BoundTrainService.LocalBinder) service).getService();
        if (listener != null) {
            this.service.addListener(listener);
        }

        // bound is set last, so a true value is written only after service has been assigned.
        bound = true;
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        final TrainClientService previous = service;
        service = null;
        if (listener != null && previous != null) {
            previous.removeListener(listener);
        }

        bound = false;
    }
}
