/*
 * Stand-in for the throttle-device SDK's throttle: a fragment without a view that holds the speed
 * shown on the device and reports the device's speed knob and stop button to its listener. There
 * is no hardware here: turnKnob and pressStop stand for the device's own input.
 */
package b.a.a.a;

import android.app.Fragment;
import android.os.Bundle;

public class d extends Fragment {
    /** Listener of the device's input. */
    public interface a_2 {
        /** The stop button was pressed. */
        void b();

        /** The speed knob moved to the given steps, 0..255. */
        void d(int steps);

        /** A further device event; this stand-in never sends it. */
        void e();
    }

    private a_2 listener;
    private int steps;

    /** A throttle fragment for the device with the given number. */
    public static d w1(final int throttle) {
        final d fragment = new d();
        final Bundle arguments = new Bundle();
        arguments.putInt("throttle", throttle);
        fragment.setArguments(arguments);
        return fragment;
    }

    /** Sets the listener of the device's input. */
    public void A1(final a_2 listener) {
        this.listener = listener;
    }

    /** Shows the given speed steps, 0..255, on the device. */
    public void v1(final int steps) {
        this.steps = Math.max(0, Math.min(255, steps));
    }

    /** The device's speed knob moves to the given steps. */
    public void turnKnob(final int steps) {
        v1(steps);
        if (listener != null) {
            listener.d(this.steps);
        }
    }

    /** The device's stop button is pressed. */
    public void pressStop() {
        if (listener != null) {
            listener.b();
        }
    }
}
