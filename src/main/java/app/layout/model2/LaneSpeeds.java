/*
 * Models a lane's maximum speed as a step function of position, held as an immutable list of
 * SpeedPosition entries. A zero speed or an empty list yields the shared EMPTY, and DEFAULT_SPEEDS
 * is a single step of 50 from position 0.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

public final class LaneSpeeds implements Iterable<SpeedPosition> {

    /**
     * Declared before EMPTY because static fields initialize in order and EMPTY's constructor
     * needs this list.
     */
    private static final ImmutableList<SpeedPosition> EMPTY_SPEEDS     = ImmutableList.empty();

    public static final LaneSpeeds                    EMPTY            = new LaneSpeeds(EMPTY_SPEEDS);
    public static final LaneSpeeds                    DEFAULT_SPEEDS   = ofSpeed(50);

    private final ImmutableList<SpeedPosition>        speeds;

    private LaneSpeeds(ImmutableList<SpeedPosition> speeds) {
        this.speeds = speeds;
    }

    public static final LaneSpeeds ofSpeed(float speed) {
        if (speed == 0)
            return EMPTY;
        return new LaneSpeeds(ImmutableList.ofSingle(SpeedPosition.of(0, speed)));
    }

    public static final LaneSpeeds of(ImmutableList<SpeedPosition> speed) {
        if (speed.isEmpty())
            return EMPTY;
        return new LaneSpeeds(speed);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || LaneSpeeds.class != obj.getClass()) {
            return false;
        }
        LaneSpeeds other = (LaneSpeeds) obj;
        return this.speeds.contentEquals(other.speeds);
    }

    @Override
    public void forEach(Consumer<? super SpeedPosition> action) {
        speeds.forEach(action);
    }

    @Override
    public int hashCode() {
        return speeds.hashCode();
    }

    /**
     * Returns the max speed of the last entry whose position is not above the given one, stopping
     * at the first entry beyond it, so the entries must be in ascending position order. Before the
     * first entry the speed is 0. Example: with (0, 50) and (100, 30), position 50 gives 50, 100
     * gives 30 and -1 gives 0.
     */
    public float speedAt(float position) {
        float speed = 0;
        for (SpeedPosition speedPosition : speeds) {
            if (position < speedPosition.getPosition()) {
                break;
            }
            speed = speedPosition.getMaxSpeed();
        }
        return speed;
    }

    public boolean isEmpty() {
        return speeds.isEmpty();
    }

    @Override
    public Iterator<SpeedPosition> iterator() {
        return speeds.iterator();
    }

    public ImmutableList<SpeedPosition> getSpeeds() {
        return speeds;
    }

    @Override
    public String toString() {
        return "Lane speeds: =" + speeds;
    }
}
