/*
 * Wraps a seconds index as an ordered value, and every negative input collapses to the shared NONE
 * instance. fromTrack folds a weekday and a time into one index. getName and getType read the
 * formatted time and the weekday back through TimeFormat and LayoutClock.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;
import app.collect.immutable.TimeFormat;
import app.collect.immutable.Weekday;

public final class Address2 implements Comparable<Address2> {

    public static Address2 NONE = new Address2(-1);

    private final int index;

    private Address2(int x) {
        this.index = x;
    }

    /**
     * Any negative value returns NONE, so isValid is false only for negative indexes.
     */
    public static Address2 of(int t) {
        if (t < 0) {
            return NONE;
        }
        return new Address2(t);
    }

    public static Address2 fromTrack(Weekday time, int t) {
        if (t < 0) {
            return NONE;
        }
        // Only the time-of-day remainder of t is kept. With a day value of 2 and t =
        // SECONDS_PER_DAY + 30, the index is 2 * SECONDS_PER_DAY + 30.
        return of(time.getValue() * LayoutClock.SECONDS_PER_DAY + t % LayoutClock.SECONDS_PER_DAY);
    }

    public String getName() {
        return TimeFormat.formatSeconds(index);
    }

    public int getIndex() {
        return index;
    }

    public Weekday getType() {
        return LayoutClock.dayOfWeek(index);
    }

    public boolean isValid() {
        return index >= 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality, hashCode and compareTo all use only the index, so instances with the same
        // index are interchangeable.
        return this == obj
                || (obj != null
                && Address2.class == obj.getClass()
                && sameAddress((Address2) obj));
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public int compareTo(Address2 o) {
        return Comparisons.compareInt(index, o.index);
    }

    public boolean sameAddress(Address2 o) {
        return index == o.index;
    }

}
