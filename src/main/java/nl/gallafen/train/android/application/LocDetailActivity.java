package nl.gallafen.train.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import app.main.layout.connection.ConnectionManager;
import app.map.fragment.LocDetailFragment;
import app.map.fragment.RemoteSink;
import app.main.layout.ui.remote.KeyRemoteControl;
import app.main.layout.ui.remote.RemoteControl;

import nl.gallafen.android.application50.R;

/**
 * An activity showing the details of a single Loc. A
 * {@link LocListActivity} starts it when its layout has no detail pane.
 */
public final class LocDetailActivity extends ItemActivity {

    /* Last shown Loc */
    private String itemName;

    /**
     * Set on each creation of the activity; stays null when KeyRemoteControl.create returns
     * null.
     */
    private RemoteControl keyHandler;

    /**
     * Name of the Loc the detail fragment shows, or null when there is no fragment or no Loc yet.
     * It is saved on recreation and added to child screen Intents.
     */
    @Override
    protected String getItemName() {
        final var frag = getDetailFragment();
        if (frag != null) {
            var itemId = frag.getCurrentLoc();
            if (itemId != null) {
                return itemId.getName();
            }
        }
        return null;
    }

    /**
     * Returns null when getFragmentManager() yields null; otherwise casts whatever is registered at loc_detail.
     */
    LocDetailFragment getDetailFragment() {
        final var fm = getFragmentManager();
        return fm == null ? null : (LocDetailFragment) fm.findFragmentById(R.id.loc_detail);
    }

    /**
     * The remote control sees keys first, then volume, plus and minus become step commands;
     * anything left goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyHandler != null) {
            if (keyHandler.onKeyEvent(event)) {
                return true;
            }
        }
        if (handleVolumeKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Falls back to LocListActivity when the Intent names no parent class or the class cannot be
     * loaded, so Up here always has a target.
     */
    @Override
    protected Intent createParentIntent(Intent intent) {
        Intent parentIntent = super.createParentIntent(intent);
        if (parentIntent == null) {
            parentIntent = new Intent(this, LocListActivity.class);
        }
        return parentIntent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_detail);


        // The fragment is added only on a fresh start; after recreation the fragment at loc_detail
        // is looked up instead.
        if (savedInstanceState == null) {
            final var frag = new LocDetailFragment();

            final var fm = getFragmentManager();
            var ft = fm.beginTransaction();
            ft.add( R.id.loc_detail, frag);
            ft.commit();

            // Forward special key events to the detail fragment, when supported
            keyHandler = KeyRemoteControl.create(this);
            if (keyHandler != null) {
                keyHandler.setHandler(frag);
            }
        } else {

            // Show the previously selected item, if available
            itemName = savedInstanceState.getString("ItemName");

            // Forward special key events to the restored detail fragment, when supported
            keyHandler = KeyRemoteControl.create(this);
            if (keyHandler != null) {
                keyHandler.setHandler(getDetailFragment());
            }

            Log.i("LocDetailActivity", "onCreate with state");
        }

        // Is an Item identified in the Intent?
        final var intent = getIntent();
        // The Intent extra overrides the name restored from saved state.
        if (intent != null) {
            String name = intent.getStringExtra("ItemName");
            if (name != null) {
                itemName = name;
            }
        }

        // Show the Up button in the action bar.
        setupActionBar(true);
    }

    @Override
    protected void onDestroy() {
        // Release the key handler before the base class unbinds the service.
        if (keyHandler != null) {
            keyHandler.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final String itemName = getItemName();
        if (itemName != null) {
            outState.putString("ItemName", itemName);
        }
    }

    /**
     * Runs on each start while connected and when the service becomes available. A name with no
     * catalog match leaves the fragment unchanged.
     */
    @Override
    protected void onServiceReady(final ConnectionManager service) {
        if (itemName != null) {
            final var loc = service.getTool().getRegistry().findByName(itemName);
            if (loc != null) {
                final var frag = getDetailFragment();
                if (frag != null) {
                    frag.setCurrentLoc(loc);
                }
            }
        }
    }

    /**
     * Target of step and jump keys; null when there is no detail fragment, in which case those
     * keys do nothing.
     */
    @Override
    protected RemoteSink getControls() {
        return getDetailFragment();
    }

}
