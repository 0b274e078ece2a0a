/*
 * Immutable odometer reading. It holds a signed position, an accumulated absolute distance and an
 * accumulated time. advance returns a new reading with all three moved on; withPosition keeps the
 * position and replaces both totals. ZERO is the starting reading.
 */
package app.layout.model2;

import app.collect.immutable.NumberHashes;

public final class Odometer {
    public static final Odometer ZERO = new Odometer(0.0D, 0.0D, 0L);
    private final double position;
    private final double totalDistance;
    /**
     * Treated as nanoseconds by getTimeSeconds.
     */
    private final long totalTime;

    private Odometer(double position, double totalDistance, long totalTime) {
        this.position = position;
        this.totalDistance = totalDistance;
        this.totalTime = totalTime;
    }

    public static final Odometer of(double position, double totalDistance, long totalTime) {
        return new Odometer(position, totalDistance, totalTime);
    }

    public double getPosition() {
        return this.position;
    }

    public double getTotalDistance() {
        return this.totalDistance;
    }

    /**
     * Same value as getTotalDistance.
     */
    public double getDistance() {
        return this.totalDistance;
    }

    public long getTime() {
        return this.totalTime;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        check: {
            if (this != o) {
                if (o != null && Odometer.class == o.getClass()) {
                    Odometer other = (Odometer)o;
                    // Doubles are compared with ==, so NaN never matches and 0.0 matches -0.0.
                    if (this.position == other.position && this.totalDistance == other.totalDistance && this.totalTime == other.totalTime) {
                        break check;
                    }
                }

                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    public int getTimeSeconds() {
        // Converts nanoseconds to seconds and rounds half up: 2,500,000,000 becomes 2.5, then 3.
        return (int)Math.round((double)this.totalTime * 1.0E-9D);
    }

    public boolean isZero() {
        // The position is ignored, so a reading at position 7 with zero totals still counts as
        // zero.
        return this.totalDistance == 0.0D && this.totalTime == 0L;
    }

    /**
     * Keeps the current position and replaces the totals with the given distance and time.
     */
    public Odometer withPosition(double distance, long time) {
        return new Odometer(this.position, distance, time);
    }

    @Override
    public int hashCode() {
        int hash = 31 + NumberHashes.hashDouble(this.position);
        hash = hash * 31 + NumberHashes.hashDouble(this.totalDistance);
        hash = hash * 31 + NumberHashes.hashLong(this.totalTime);
        return hash;
    }

    public Odometer advance(double distance, long time) {
        // Position moves by the signed distance, but the total grows by its absolute value. From
        // position 10, advance(-3, t) gives position 7 and adds 3 to the total.
        return new Odometer(this.position + distance, this.totalDistance + Math.abs(distance), this.totalTime + time);
    }

    @Override
    public String toString() {
        return "Position=" + this.position + " / Totals distance=" + this.totalDistance + ", time=" + this.totalTime;
    }
}
