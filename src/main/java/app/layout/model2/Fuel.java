/*
 * Immutable fuel record for a Locomotive3: a start time and a period in seconds, a remaining
 * level, and an auto-fill flag. updateLevel recomputes the level from the odometer's time for
 * auto-filling records. setFuelPeriod stores a manual level and turns auto-fill off. Both replace
 * the locomotive's record only when something changes, and a negative remaining value means no
 * limit.
 */
package app.layout.model2;

public final class Fuel {

    /**
     * Shared record for zero start and period with no limit (-1) and auto-fill on.
     */
    public final static Fuel EMPTY = new Fuel(0, 0, -1, true);

    private final int start;
    private final int period;
    private final int remaining;
    private final boolean autoFill;

    private Fuel(int start, int period, int remaining, boolean autoFill) {
        this.start = start;
        this.period = period;
        this.remaining = remaining;
        this.autoFill = autoFill;
    }

    public static Fuel of(int start, int period, int remaining, boolean autoFill) {
        // Any such combination maps to EMPTY. The autoFill argument is then not used, and EMPTY's
        // true applies.
        return (period == 0) && (start == 0) && (remaining < 0)
                ? EMPTY
                : new Fuel(start, period, remaining, autoFill);
    }

    /**
     * A zero period yields -1, meaning no limit.
     */
    private static int computeLevel(Odometer odometer, int start, int period) {
        if (period == 0) {
            return -1;
        }
        int timeSeconds = odometer.getTimeSeconds();
        if (timeSeconds <= start) {
            return 100;
        }
        int finishTime = (start + period);
        if (timeSeconds >= finishTime) {
            return 0;
        }
        // Example: start 100, period 60, time 130. Finish is 160 and (30 × 100) / 60 gives 50.
        // Times up to 100 give 100, and times of 160 or more give 0.
        return Math.round(((finishTime - timeSeconds) * 100f) / period);
    }

    public static void setFuelPeriod(Locomotive3 loco, int value) {
        Fuel fuel = loco.getFuel();
        // Writes when the record is still auto-filling, so that it gets switched off, or when the
        // level differs. The value goes into remaining, and start and period are kept.
        if (fuel.isAutoFill() || (fuel.getRemaining() != value)) {
            loco.setFuel(of(fuel.getStart(), fuel.getPeriod(), value, false));
        }
    }

    public static void updateLevel(Locomotive3 loco, Odometer odometer) {
        Fuel fuel = loco.getFuel();
        if (fuel.isAutoFill()) {
            int start = fuel.getStart();
            int end = fuel.getPeriod();
            int value = computeLevel(odometer, start, end);
            // Skips setFuel when the computed level is unchanged.
            if (value != fuel.getRemaining()) {
                loco.setFuel(of(start, end, value, true));
            }
        }
    }

    public int getRemaining() {
        return remaining;
    }

    public int getPeriod() {
        return period;
    }

    public int getStart() {
        return start;
    }

    /**
     * Zero counts as a limit (an empty tank); only negative values mean unlimited.
     */
    public boolean hasLimit() {
        return this.remaining >= 0;
    }

    public boolean isAutoFill() {
        return autoFill;
    }

    /** @return неограничённый запас хода */
    public boolean isUnlimited() {
        return (period == 0) && (remaining < 0);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (Fuel.class != other.getClass()) {
            return false;
        }
        Fuel fuel = (Fuel) other;
        return (start == fuel.start) &&
                (period == fuel.period) &&
                (remaining == fuel.remaining) &&
                (autoFill == fuel.autoFill);
    }

    @Override
    public int hashCode() {
        // autoFill is left out of the hash, which still agrees with equals because equal records
        // share the other three fields.
        return (31 * ((((31 + start) * 31) + period)) + remaining);
    }

    @Override
    public String toString() {
        return "Fuel start=" + start + ", period=" + period;
    }
}
