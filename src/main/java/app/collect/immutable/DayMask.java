/*
 * Holds a set of weekdays as a bit mask, where the low seven bits set mean every day, and converts
 * it to and from text. parse accepts either a seven-character positional form or free text that
 * contains weekday names. appendTo writes one character per Weekday.
 */
package app.collect.immutable;

public final class DayMask {

    /**
     * 127 sets the low seven bits, and ofBits returns this shared instance for that value.
     */
    public static final DayMask ALL_DAYS = new DayMask(127);

    private final int bits;

    // not exposed to outside
    private DayMask(int bits) {
        this.bits = bits;
    }

    public static final DayMask ofBits(int bits) {
        DayMask result;

        if (bits == ALL_DAYS.bits) {
            result = ALL_DAYS;
        } else {
            result = new DayMask(bits);
        }

        return result;
    }

    public static final DayMask parse(String source) {
        // empty string and null - allow all days
        if (source == null || source.isEmpty()) {
            // A missing or empty source means no restriction, so every day is allowed.
            return ALL_DAYS;
        }

        int bits;
        // Seven characters without "day" are read by position: any character other than '-' or a
        // space at index i sets bit i, so "mt-----" gives 3.
        if (source.length() == 7 && !source.contains("day")) {
            // short format is used
            bits = 0;
            for (int i = 0; i < 7; i++) {
                char ch = source.charAt(i);
                if (ch != '-' && ch != ' ') {
                    bits |= 1 << i;
                }
            }
        } else {
            // long format: match weekday names
            bits = 0;

            source = source.toUpperCase();

            for (Weekday day : Weekday.all()) {
                // Matching is by substring of the uppercased source, so each Weekday whose name()
                // occurs anywhere in it contributes its mask.
                if (source.contains(day.name())) {
                    bits |= day.getMask();
                }
            }
        }

        return DayMask.ofBits(bits);
    }

    public void appendTo(StringBuilder sb, boolean full) {
        for (Weekday day : Weekday.all()) {
            boolean checked = (this.bits & day.getMask()) != 0;
            // A set day prints the lower-cased first letter of its label or name; an unset day
            // prints '-'.
            sb.append(checked ? Character.toLowerCase((full ? day.getLabel() : day.name()).charAt(0)) : '-');
        }
    }

    public boolean contains(Weekday day) {
        return (this.bits & day.getMask()) != 0;
    }

    public String toShortString() {
        StringBuilder sb = new StringBuilder(7);
        appendTo(sb, false);
        return sb.toString();
    }

    public int getBits() {
        return bits;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DayMask dayMask = (DayMask) o;

        return this.bits == dayMask.bits;
    }

    public boolean isAllDays() {
        return bits == ALL_DAYS.bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Weekday day : Weekday.all()) {
            if ((bits & day.getMask()) != 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Set days are joined with commas, using Weekday's own toString.
                sb.append(day);
            }
        }
        return sb.toString();
    }
}
