package nl.gallafen.train.android.application;

import a.a.a.a.x;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import app.thread.MainThread;
import app.main.layout.connection.ConnectionManager;
import app.station.TrackState;

import nl.gallafen.android.application50.R;
import nl.gallafen.train.android.service.TrainListener;
import nl.gallafen.train.android.service.TrainServiceConnection;

/** Handles Train Service connections */
public abstract class TrainServiceActivity extends Activity {
    /**
     * Written in onStart and onStop and read in runnables posted to MainThread. It is true only
     * between onStart and onStop.
     */
    private volatile boolean started;

    private TrainServiceConnection serviceConnection;

    /**
     * Put parent information in details activity
     * @param intent child Intent
     */
    protected void putParentClassName(final Intent intent) {
        intent.putExtra("ParentClassName", getClass().getName());
    }

    protected void copyItemName(final Intent  fromIntent, final Intent toIntent) {
        final String itemName = fromIntent.getStringExtra("ItemName");
        if (itemName != null) {
            toIntent.putExtra("ItemName", itemName);
        }
    }

    /**
     * Returns null when there is no ParentClassName extra or the named class cannot be loaded;
     * callers supply their own fallback.
     */
    protected Intent createParentIntent(final Intent intent) {
        final String className = intent.getStringExtra("ParentClassName");
        if (className != null) {
            final Class<?> cls;
            try {
                cls = Class.forName(className);
                return new Intent(this, cls);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Link to service side
        Log.i("TrainServiceActivity", "Bind connection");
        if (serviceConnection == null) {
            // Listener callbacks are posted to MainThread, so onServiceReady and
            // onServiceUnavailable always run on the main thread.
            serviceConnection = new TrainServiceConnection(new TrainListener() {
                @Override
                public void onUnavailable() {
                    MainThread.post(TrainServiceActivity.this::onServiceUnavailable);
                }

                @Override
                public void onClosed() {
                    // Do nothing
                }

                /**
                 * Notify registered components that the Train Service is available.
                 */
                @Override
                public void onAvailable(final ConnectionManager service) {
                    MainThread.post(() -> notifyAvailable(service));
                }

                private void notifyAvailable(ConnectionManager service) {
                    // Availability arriving while stopped is dropped; onStart delivers the client
                    // instead.
                    if (isStarted()) {
                        onServiceReady(service);
                    } else {
                        Log.i("TrainServiceActivity", "Notify available skipped");
                    }
                }
            });
        }
        serviceConnection.bind(this);
    }

    @Override
    protected void onDestroy() {
        Log.i("TrainServiceActivity", "Unbind connection");
        if (serviceConnection != null) {
            // Unbound asynchronously and cleared before super.onDestroy.
            serviceConnection.unbindAsync(this);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_stop:
                sendCommand(TrackState.STOP);
                return true;

            case R.id.action_go:
                sendCommand(TrackState.GO);
                return true;

            case R.id.action_board:
                showBoard();
                return true;

            case R.id.action_info:
                showInfo();
                return true;

            case android.R.id.home:
                navigateUp();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start listening to Train Service updates
        started = true;
        // onServiceReady runs on every start while a client exists, as well as on availability, so
        // subclasses must tolerate repeated calls.
        final var service = serviceConnection.getClient();
        if (service != null) {
            Log.i("TrainServiceActivity", "Notify service onStart");
            onServiceReady(service);
        }
    }

    @Override
    protected void onStop() {
        // Stop listening to Train service
        started = false;
        super.onStop();
    }

    final boolean isStarted() {
        return started;
    }

    /**
     * Go back to the previous screen in a suitable way
     */
    public void navigateUp() {
        // The Up target is the class named by ParentClassName, else getParentActivityIntent().
        // ItemName is copied so the parent can reselect the Loc. Nothing happens without an Intent
        // or a target.
        final var intent = getIntent();
        if (intent != null) {
            // Use the parent from the Intent, else the declared parent activity
            var upIntent = createParentIntent(intent);
            if (upIntent == null) {
                upIntent = getParentActivityIntent();
            }

            if (upIntent != null) {
                copyItemName(intent, upIntent);
                x.d(this, upIntent);
            }
        }
    }

    /**
     * Refresh the display, when network is available
     * @param client connection
     */
    protected void onServiceReady(final ConnectionManager client) {
    }

    /**
     * Notify users of unexpected server disconnect
     */
    protected void onServiceUnavailable() {
        // On an unexpected disconnect the user is told and this screen closes.
        Toast.makeText(this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Send EStop or GO to track.
     *
     * @param command commanded state
     */
    public final void sendCommand(final TrackState command) {
        // Does nothing while no client is connected.
        final var client = serviceConnection.getClient();
        if (client != null) {
            var accessorise = client.getTool().getQueue().getSnapshot();
            for (final var accessory : accessorise) {
                accessory.requestStatus(command);
            }
        }
    }

    public final void showBoard() {
        Log.i("TrainServiceActivity", "Show Board");

        // Create an intent to send to Activity that shows selected boards.
        final var switchIntent = new Intent(this, SwitchboardActivity.class);

        // ParentClassName lets the board screen navigate Up back to this activity; ItemActivity
        // subclasses also add ItemName.
        putParentClassName(switchIntent);

        startActivity(switchIntent);
    }

    public final void showInfo() {
        Log.i("TrainServiceActivity", "Show Info");
        final var intent = new Intent(this, ServerInfoActivity.class);
        putParentClassName(intent);
        startActivity(intent);
    }

    protected final void setupActionBar(final boolean showUp) {
        // Show the Up button in the action bar.
        final var ab = getActionBar();
        if (ab != null) {
            // Both the Up arrow and the home display follow showUp.
            ab.setDisplayHomeAsUpEnabled(showUp);
            ab.setDisplayShowHomeEnabled(showUp);
        }
    }

}
