/*
 * Holds a daily window as two seconds of the day, both checked on construction to lie in 0 to
 * 86399. The window may wrap past midnight, and it renders as two times joined by ' - '.
 */
package app.layout.model2;

import app.collect.immutable.TimeFormat;

public final class TimeRange {

    private final int start;
    private final int end;

    private TimeRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static TimeRange of(int start, int end) {
        // Both ends must fall within one day; any other value throws IllegalArgumentException
        // before an instance exists.
        if (start < 0 || end < 0 || start >= LayoutClock.SECONDS_PER_DAY || end >= LayoutClock.SECONDS_PER_DAY) {
            throw new IllegalArgumentException("start/end should be within the day");
        }
        return new TimeRange(start, end);
    }

    public static TimeRange parse(String start, String end) {
        return of(TimeFormat.parseTime(start), TimeFormat.parseTime(end));
    }

    public void appendTo(StringBuilder sb) {
        TimeFormat.appendHms(sb, start);
        sb.append(" - ");
        TimeFormat.appendHms(sb, end);
    }

    public boolean contains(int seconds) {
        // When start is before end, the window is a plain inclusive span; otherwise it wraps past
        // midnight. Example: 22:00 to 02:00 is 79200 to 7200, so 3600 is inside and 43200 is not.
        // Equal start and end take the wrapping branch and contain every second.
        if (start < end) {
            return start <= seconds && seconds <= end;
        } else {
            return (seconds <= end) || (seconds >= start);
        }
    }

    public boolean sameRange(TimeRange other) {
        return this.start == other.start && this.end == other.end;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this ? true
                : obj == null || TimeRange.class != obj.getClass() ? false : sameRange((TimeRange) obj);
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    @Override
    public int hashCode() {
        // XOR is symmetric, so a range and its reverse hash alike even though they are not equal.
        return start ^ end;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(20);
        appendTo(sb);
        return sb.toString();
    }
}
