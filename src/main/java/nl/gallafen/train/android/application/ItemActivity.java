package nl.gallafen.train.android.application;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;

import app.map.fragment.RemoteSink;

import nl.gallafen.android.application50.R;

/**
 * Base class of the Loc list and Loc detail activities.
 */
public abstract class ItemActivity extends TrainServiceActivity {
    /**
     * Target of step and jump keys; may be null, and then those keys do nothing.
     */
    protected abstract RemoteSink getControls();
    /**
     * Name of the current Loc, or null when none is shown.
     */
    protected abstract String getItemName();

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Ignored when there are no controls or they are disabled; the same applies to stepDown and
     * stepUp.
     */
    protected final void jumpDown() {
        final var controls = getControls();
        if (controls != null && controls.isReady()) {
            controls.stopLoc();
        }
    }

    /**
     * Handle the volume keys and the plus and minus keys as step buttons.
     * @param event key event
     * @return {@code true} if the key was handled
     */
    protected final boolean handleVolumeKey(KeyEvent event) {
        boolean handled;

        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MINUS:
                // Only key-down events act, including auto-repeats, but key-up is also reported as
                // handled. Repeat counts 0, 1 and 2 step down; from count 3 on, a held key jumps
                // down.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    final int repeat = event.getRepeatCount();
                    if (repeat < 3) {
                        stepDown();
                    } else {
                        jumpDown();
                    }
                }
                handled = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_PLUS:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Up has no jump: every key-down, including repeats, is a single step.
                    stepUp();
                }
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled;
    }

    protected final void stepDown() {
        final var controls = getControls();
        if (controls != null && controls.isReady()) {
            controls.speedDown();
        }
    }

    protected final void stepUp() {
        final var controls = getControls();
        if (controls != null && controls.isReady()) {
            controls.speedUp();
        }
    }

    /**
     * The current Loc name goes to child screens, so Up navigation can copy it back to this
     * activity.
     */
    @Override
    protected final void putParentClassName(final Intent intent) {
        super.putParentClassName(intent);

        final var name = getItemName();
        if (name != null) {
            intent.putExtra("ItemName", name);
        }
    }
}
