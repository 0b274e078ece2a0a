/*
 * Connects hardware keys and a throttle object of type d to a RemoteSink. The create method
 * returns an instance only when c_2.a() is true, so callers must handle null. Throttle callbacks
 * convert steps back into a level fraction for the sink. setLevel converts a fraction into steps
 * for the throttle.
 */
package app.main.layout.ui.remote;

import android.app.Activity;
import android.view.KeyEvent;

import b.a.a.a.c_2;
import b.a.a.a.d;

public final class KeyRemoteControl extends AbstractRemoteControl implements d.a_2 {

    public static KeyRemoteControl create(Activity host) {
        if (c_2.a()) {
            return new KeyRemoteControl(host);
        }
        return null;
    }

    private final d throttle;
    private volatile boolean enabled;

    private KeyRemoteControl(Activity host) {
        this.throttle = d.w1(1);

        // The throttle is added to the activity's fragment manager under the tag "mc2:throttle"
        // before this instance is registered with it.
        host.getFragmentManager().beginTransaction().add(throttle, "mc2:throttle").commit();
        throttle.A1(this);
        enabled = true;
    }

    /**
     * Level 0 or below gives 0; positive levels map to 7 through 255. For example, 0.5 gives
     * round(124)+7=131, and 1.0 gives 255.
     */
    public int levelToSteps(float level) {
        return level <= 0f ? 0 : Math.round(248f * level) + 7;
    }

    /**
     * Inverse of levelToSteps: 7 or below gives 0, 131 gives 124/248=0.5, and 255 gives 1.0.
     */
    public float stepsToLevel(int steps) {
        return steps <= 7 ? 0f : (float) (steps - 7) / 248F;
    }

    @Override
    public void setLevel(float level) {
        int value = levelToSteps(level);
        throttle.v1(value);
    }

    @Override
    public void b() {
        if (enabled) {
            forwardStop();
        }
    }

    /**
     * The throttle is set to 0 steps before the sink is detached.
     */
    @Override
    public void close() {
        throttle.v1(0);
        super.close();
    }

    @Override
    public void d(int steps) {
        if (enabled) {
            forwardLevel(stepsToLevel(steps));
        }
    }

    @Override
    public void e() {
        //DO nothing...
    }

    /**
     * Only key-down actions forward anything, but the up events of handled keys still return true
     * and are consumed. BUTTON_16 is consumed without action. Any other key returns false.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();

        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    forwardVolumeUp();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    forwardVolumeDown();
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_2:
                if (action == KeyEvent.ACTION_DOWN) {
                    forwardMute();
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_3:
                if (action == KeyEvent.ACTION_DOWN) {
                    forwardNext();
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_16:
                // consumed without any action
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

}
