package nl.gallafen.train.android.application;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import app.device.AndroidSystemInfo;
import app.icons.DensityIconLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main entry point of Train Service client application
 */
public final class TrainServiceApplication extends Application {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs once per process before any activity, so the registrations below are available to every
     * screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        AndroidSystemInfo.register(this);
        DensityIconLoader.init(this);

        // Application level logging
        final var logger = Logger.getLogger("nl.gallafen");
        // Records below INFO from the nl.gallafen logger, and from child loggers without their own
        // level, are dropped.
        logger.setLevel(Level.INFO);

        Log.i("TrainServiceApplication", "Application created");
    }

}
