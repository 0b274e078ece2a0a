/*
 * Holds a time of day as hour and minute, where -1 marks a missing part that matches anything,
 * together with a day mask. Instances come from parse or of, and both return the shared UNSET when
 * hour and minute are both missing. Equality includes the mask, but hashCode and ordering use only
 * hour and minute.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;
import app.collect.immutable.DayMask;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.Weekday;

public final class Timestamp implements Comparable<Timestamp> {
	/**
	 * Both parts are -1, so this matches any time on any day.
	 */
	public static final Timestamp UNSET=new Timestamp(DayMask.ALL_DAYS,-1,-1);

	private final DayMask source;
	private final int hour;
	private final int minute;

	private Timestamp(DayMask source, int hour, int minute) {
		this.source=source;
		this.hour=hour;
		this.minute=minute;
	}

	public static Timestamp parse(DayMask source, String input) {
		// Either ':' or '.' separates hour from minute, so "7.05" parses like "7:05".
		int index=input.indexOf(':');
		if (index<0) {
			index=input.indexOf('.');
			if (index<0) {
				return UNSET;
			}
		}
		String part=input.substring(index+1);
		int minute=ParseUtil.parseInt(part,-1);
		int offset=0;
		// Leading dashes are skipped; the loop stops at the separator at the latest, because a
		// separator was found above.
		while (input.charAt(offset)=='-') {
			offset++;
		}
		int hour=-1;
		// With "--:15", offset and index are both 2, so hour stays -1 and only minute 15 is set.
		if (offset<index) {
			hour=ParseUtil.parseInt(input.substring(offset,index),-1);
		}
		// Input such as "x:y" yields -1 for both parts and returns UNSET.
		if (hour<0 && minute<0) {
			return UNSET;
		}
		return new Timestamp(source,hour,minute);
	}

	private void appendTwoDigits(StringBuilder sb, int n) {
		// A missing part prints as "--", so hour -1 and minute 5 format as "--:05".
		if (n<0) {
			sb.append('-');
			sb.append('-');
		} else {
			if (n<10) {
				sb.append('0');
			}
			sb.append(n);
		}
	}

	public static Timestamp of(DayMask source, int hour, int minute) {
		if (hour<0 && minute<0) {
			return UNSET;
		}
		return new Timestamp(source,hour,minute);
	}

	public boolean sameAs(Timestamp value) {
		return hour==value.hour && minute==value.minute &&
				source.equals(value.source);
	}

	public String format() {
		StringBuilder sb=new StringBuilder(5);
		appendTwoDigits(sb,hour);
		sb.append(':');
		appendTwoDigits(sb,minute);
		return sb.toString();
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public DayMask getSource() {
		return source;
	}

	public boolean hasHour() {
		return hour>=0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this==obj) {
			return true;
		}
		if (obj==null || getClass()!=obj.getClass()) {
			return false;
		}
		return sameAs((Timestamp)obj);
	}

	/**
	 * For 12:30 this is 750; the mask is left out, which stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		return hour*60+minute;
	}

	/**
	 * A stored -1 acts as a wildcard, so a minute-only value of 15 matches 15 past every hour on
	 * days in the mask.
	 */
	public boolean matches(Weekday day, int hour, int minute) {
		return (this.hour==-1 || this.hour==hour) &&
				(this.minute==-1 || this.minute==minute) &&
				source.contains(day);
	}

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder(16);
		sb.append("Timestamp ");
		appendTwoDigits(sb,hour);
		sb.append(':');
		appendTwoDigits(sb,minute);
		return sb.toString();
	}

	public boolean hasMinute() {
		return this.minute>=0;
	}

	public boolean isUnset() {
		return hour<0 && minute<0;
	}

	@Override
	public int compareTo(Timestamp other) {
		// The day mask plays no part in ordering, and a missing hour (-1) sorts before any set
		// hour.
		if (hour<other.hour) {
			return -1;
		}
		if (hour>other.hour) {
			return 1;
		}
		return Comparisons.compareInt(minute,other.minute);
	}

}
