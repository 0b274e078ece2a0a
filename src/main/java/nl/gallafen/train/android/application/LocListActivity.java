package nl.gallafen.train.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import app.main.layout.connection.ConnectionManager;
import app.layout.model2.Train;
import app.map.fragment.ItemListFragment;
import app.map.fragment.LocDetailFragment;
import app.map.fragment.RemoteSink;

import nl.gallafen.android.application50.R;

/**
 * An activity representing a list of Items. When its layout has a
 * detail pane, the list of items and the item details are shown
 * side-by-side. Otherwise, touching an item leads to a
 * {@link LocDetailActivity} representing the item details.
 * <p>
 * The list of items is a {@link ItemListFragment} and the item details
 * (if present) is a {@link LocDetailFragment}.
 */
public final class LocListActivity extends ItemActivity {

    /*
     * State
     */

    /** Determine whether detail fragment is in the Layout */
    private boolean hasDetailPane;

    /** Last shown Loc from Intent, or previously selected item */
    private String itemName;

    /*
     * Fragment Interface
     */

    private void showItemInDetail(final Train train) {
        // Does nothing when the detail fragment is absent.
        final var detail = getDetailFragment();
        if (detail != null) {
            detail.setCurrentLoc(train);
        }
    }

    /**
     * Single-pane path. ParentClassName lets Up on the detail screen return to this list, and
     * ItemName selects the Loc there.
     */
    private void showItemInNewScreen(final Train train) {
        final var detailIntent = new Intent(this, LocDetailActivity.class);

        // Add parent Intent information
        detailIntent.putExtra("ParentClassName", LocListActivity.class.getName());

        // Add item selection
        detailIntent.putExtra("ItemName", train.getName());

        startActivity(detailIntent);
    }

    /**
     * Prefers the Loc shown in the detail pane. Falls back to the list selection when there is no
     * pane, no fragment, or the detail shows nothing.
     */
    @Override
    protected String getItemName() {
        if (hasDetailPane) {
            final var frag = getDetailFragment();
            if (frag != null) {
                var itemId = frag.getCurrentLoc();
                if (itemId != null) {
                    return itemId.getName();
                }
            }
        }
        final var list = getListFragment();
        if (list != null) {
            var itemId = list.getFirstVisibleItem();
            if (itemId != null) {
                return itemId.getName();
            }
        }
        return null;
    }

    /**
     * Get the {@link LocDetailFragment} for the detail view
     * @return the fragment, or {@code null} if missing.
     */
    LocDetailFragment getDetailFragment() {
        return (LocDetailFragment) getFragmentManager().findFragmentById(R.id.loc_detail);
    }

    /**
     * Get the {@link ItemListFragment} for the list view
     * @return the fragment, or {@code null} if missing.
     */
    ItemListFragment getListFragment() {
        return (ItemListFragment) getFragmentManager().findFragmentById(R.id.loc_list);
    }

    /*
     * List Interface
     */

    protected void onItemSelected(final Train train) {
        // Reached only through the selection callback, which is set only between onResume and
        // onPause.
        Log.i("LocListActivity", "Show Detail " + train.getName());

        if (hasDetailPane) {
            // In two-pane mode, show the item in the detail fragment
            // of this activity.
            showItemInDetail(train);
        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            showItemInNewScreen(train);
        }
   }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume, plus and minus act as step keys only in two-pane mode; without a detail pane
        // they go to the default dispatch.
        return (hasDetailPane && handleVolumeKey(event)) || super.dispatchKeyEvent(event);
    }


    /*
     * Activity Interface
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_list);

        // Determine whether the split-screen layout is in effect
        hasDetailPane = findViewById(R.id.loc_detail) != null;

        final var fm = getFragmentManager();
        // hasDetailPane comes from the inflated layout, so it can differ between recreations, for
        // example after a rotation to a layout with or without loc_detail.
        if (savedInstanceState == null) {

            // On a fresh start add the list fragment, and the
            // detail fragment when the detail pane is present.
            var ft = fm.beginTransaction();
            ft.add(R.id.loc_list, new ItemListFragment());
            if (hasDetailPane) {
                ft.add(R.id.loc_detail, new LocDetailFragment());
            }
            ft.commit();

        } else {
            // Restored fragments may not match the current layout. Add a detail fragment when the
            // pane appeared, and remove a leftover one when the pane is gone.
            var detail = getDetailFragment();
            if (hasDetailPane) {
                // We have a detail pane
                if (detail == null) {
                    // Not started, add it
                    detail = new LocDetailFragment();
                    var ft = fm.beginTransaction();
                    ft.add(R.id.loc_detail, detail);
                    ft.commit();
                }

            } else if (detail != null) {
                // We don't need it, remove it
                var ft = fm.beginTransaction();
                ft.remove(detail);
                ft.commit();
            }

            Log.i("LocListActivity", "onCreate with state");

            // Restore last detail
            itemName = savedInstanceState.getString("ItemName");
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
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clear the callback so that selections made while paused neither start activities nor
        // change the detail pane.
        final var list = getListFragment();
        if (list != null) {
            list.setSelectionCallback(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reattach on every resume, since onPause cleared the callback.
        final var list = getListFragment();
        if (list != null) {
            list.setSelectionCallback(this::onItemSelected);
        }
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
     * Runs on every start while connected and when the service becomes available. The list gets
     * the model first, then the remembered Loc is selected and, in two-pane mode, shown.
     */
    @Override
    public void onServiceReady(final ConnectionManager client) {
        final var list = getListFragment();
        if (list != null) {
            final var service = client.getTool();
            final var catalog = service.getRegistry();

            list.setModel(service);

            // A name not found in the catalog only logs, and the selection stays as it was.
            if (itemName != null) {
                final var train = catalog.findByName(itemName);
                if (train != null) {
                    list.selectItem(train);

                    if (hasDetailPane) {
                        final var detail = getDetailFragment();
                        if (detail != null) {
                            detail.setCurrentLoc(train);
                        } else {
                            Log.i("LocListActivity", "No detail fragment");
                        }
                    }
                } else {
                    Log.i("LocListActivity", "No list loc");
                }
            }
        }
    }

    /**
     * Null in single-pane mode, so step keys reach no controls there.
     */
    @Override
    protected RemoteSink getControls() {
        return getDetailFragment();
    }

}
