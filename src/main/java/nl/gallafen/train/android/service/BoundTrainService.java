/*
 * Hosts one TrainClientService for the life of an Android bound service. The client starts when
 * the service is created and stops when it is destroyed. Callers in the same process reach it
 * through the binder that onBind returns.
 */
package nl.gallafen.train.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class BoundTrainService extends Service {
    private final TrainClientService trainClient = new TrainClientService();
    private final LocalBinder binder = new LocalBinder();

    public TrainClientService getTrainClient() {
        return trainClient;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        trainClient.start("");
    }

    @Override
    public void onDestroy() {
        trainClient.stop();
    }

    /**
     * getService hands back the client object itself, so this binder only works for callers inside
     * the same process.
     */
    final class LocalBinder extends Binder {
        public TrainClientService getService() {
            return BoundTrainService.this.getTrainClient();
        }
    }
}
