package app.signal;

import app.collect.immutable.LengthUnit;
import app.collect.immutable.SpeedUnit;
import app.layout.model2.CancelCallback;
import app.layout.model2.Locomotive3;
import app.layout.model2.TaskScheduler;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Advances a model along its track over time, based on its decoder speed. Each integration covers
 * the time elapsed since the previous one.
 */
public abstract class MotionUpdater<V extends Locomotive3> {
    private static final Logger LOG = Logger.getLogger(MotionUpdater.class.getName());
    /**
     * Model that is moved.
     */
    private final V model;
    /**
     * Time of the last update in nanoseconds.
     */
    private final AtomicLong lastUpdate = new AtomicLong();
    /**
     * Pending task.
     */
    private final AtomicReference<CancelCallback> pendingTask = new AtomicReference<CancelCallback>();

    /**
     * Creates a state updater.
     *
     * @param model model
     */
    public MotionUpdater(final V model) {
        this.model = model;
    }

    /**
     * Sets timer for the specified delay to automatically run update.
     *
     * @param delay delay in ms
     * @param speed speed in m/s
     * @return {@code true} if the update was scheduled
     */
    private boolean scheduleUpdate(final int delay, final double speed) {
        final TaskScheduler timer = this.model.getScheduler();
        if (timer == null) {
            // no timer available
            return false;
        }
        final long l = delay;
        // Initial delay and period are equal. swapTask cancels any earlier timer so only one
        // periodic update runs at a time.
        swapTask(timer.scheduleAtFixedRate(() -> runUpdate(speed), l, l));
        return true;
    }

    /**
     * Calculates the delay for the specified speed.
     *
     * @param speed application speed
     * @return delay in ms, 0 if speed is 0
     */
    private int delayFor(final double speed) {
        if (speed == 0) {
            return 0;
        }
        // Delay is the time needed to travel 1 cm. For example, 0.05 m/s gives 0.01 / 0.05 * 1000
        // = 200 ms. The int cast truncates, so speeds above 10 m/s give 0 and no timer is
        // scheduled.
        return (int) (LengthUnit.CM.toMetres(1) / speed * 1_000);
    }

    /**
     * Converts decoder speed into model speed.
     *
     * @param speed decoder speed value
     * @return model speed
     */
    private double speedAt(final int speed) {
        final float modelSpeed = speedOf(this.model, speed);
        if (modelSpeed == 0) {
            return 0;
        }
        // speed per second / scale
        final double scale = this.model.getDisplayInfo().getRatio();
        // The model speed is converted to m/s and divided by the scale factor. For example, 20 m/s
        // with a factor of 100 gives 0.2 m/s.
        return SpeedUnit.DEFAULT.toMetersPerSecond(modelSpeed) / scale;
    }

    /**
     * Called by the timer thread to execute speed update.
     *
     * @param speed speed in m/s
     */
    private void runUpdate(final double speed) {
        integrate(speed);
    }

    /**
     * Replaces active task with another task.
     *
     * @param task task
     */
    private void swapTask(final CancelCallback task) {
        // getAndSet makes the swap atomic; the replaced task, if any, is resolved with false.
        final CancelCallback callback = pendingTask.getAndSet(task);
        if (callback != null) {
            callback.resolve(false);
        }
    }

    /**
     * Resets updater to initial state.
     */
    public final void cancel() {
        swapTask(null);
    }

    /**
     * Notifies the target of speed change. This also update the model's state immediately so that all calculations
     * are based on the latest speed info.
     *
     * @param speed speed info
     */
    public final void onDecoderSpeed(final int speed) {
        // The timer is stopped first. The elapsed interval is then integrated at the speed passed
        // in, before the model's current decoder speed sets up the next timer.
        swapTask(null);
        // immediate movement
        integrate(speedAt(speed));
        // update movement speed according to the model's decoder speed
        final int modelSpeed = this.model.getSpeedStep();
        if (modelSpeed > 0) {
            // model is moving: schedule next update if a delay results
            final double scaledSpeed = speedAt(modelSpeed);
            final int delay = delayFor(scaledSpeed);
            if (delay > 0) {
                final Logger e = LOG;
                if (e.isLoggable(Level.FINER)) {
                    e.finer("Delay " + delay + " ms for decoderSpeed " + modelSpeed + ", modelspeed=" + scaledSpeed + " m/s");
                }
                scheduleUpdate(delay, scaledSpeed);
            }
        }
    }

    /**
     * Provides the model speed for a decoder speed value.
     *
     * @param model        model to update
     * @param decoderSpeed decoder speed
     * @return speed value
     */
    protected abstract float speedOf(V model, int decoderSpeed);

    /**
     * Checks whether the target is in timely motion mode. Default implementation returns always {@code true}, but
     * concrete implementations can refuse to integrate movement.
     *
     * @param model model to check
     * @return {@code true} if movement is integrated
     */
    protected boolean isEnabled(final V model) {
        return true;
    }

    /**
     * Gradually updates movement for current engine state.
     *
     * @param speed speed in m/s
     */
    final void integrate(final double speed) {
        // update offset corresponding to elapsed time at provided speed
        final long now = System.nanoTime();
        // The timestamp advances even at zero speed or when disabled, so time spent standing is
        // never integrated later.
        final long lastUpdateTime = lastUpdate.getAndSet(now);
        if (speed == 0) {
            return;
        }
        if (!isEnabled(this.model)) {
            // speed but model mode not enabled
            return;
        }
        final long period = now - lastUpdateTime;
        // Non-positive intervals are logged and skipped, so the model is never moved for them.
        if (period <= 0) {
            // update must be positive
            LOG.warning("Negative time " + period);
            return;
        }
        // calculate movement and apply speed
        final double value = speed * period * 1.0e-9;
        // Backward-facing models move by a negative offset.
        this.model.setTarget(this.model.getDirection().isBackward() ? -value : value, period, true);
    }
}
