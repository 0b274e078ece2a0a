/*
 * Converts between counts of seconds and zero-padded hh:mm or hh:mm:ss text, with formatSeconds
 * and parseTime built on appendTime.
 */
package app.collect.immutable;

/**
 * Time format utility.
 */
public class TimeFormat {
	
	public static void appendHms(StringBuilder buf, int seconds) {
		// Hours wrap at 24: 90061 s is 25 h, shown as 01:01:01.
		appendTime(buf, (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
	}
	
	/**
	 * Appends as leading-zero time format hh:mm:ss or hh:mm.
	 */
	public static void appendTime(StringBuilder buf, int hour, int minutes, int seconds) {
		if (hour < 10) buf.append('0');
		buf.append(hour).append(':');
		if (minutes < 10) buf.append('0');
		buf.append(minutes);
		// A negative seconds value drops the :ss part.
		if (seconds >= 0) {
			buf.append(':');
			if (seconds < 10) buf.append('0');
			buf.append(seconds);
		}
	}
	
	public static String formatSeconds(int seconds) {
		if (seconds < 0) {
			return "--:--:--"; // special UNKNOWN
		}
		StringBuilder buf = new StringBuilder(8); // "00:00:00"
		appendHms(buf, seconds);
		return buf.toString();
	}

	/**
	 * @param text hh:mm:ss or hh:mm 
	 * @return the number of seconds or -1
	 */
	public static int parseTime(String text) {
		int delimiter = text.indexOf(':');
		if (delimiter < 0) return -1;
		// Fields are only required to be non-negative, so "25:75" is accepted; "01:02:03" gives
		// 3723 and "1:30" gives 5400.
		int hour = ParseUtil.parseInt(text.substring(0, delimiter), -1);
		if (hour < 0) return -1;
		int minutes, seconds = 0;
		delimiter++;
		int delim2 = text.indexOf(':', delimiter);
		if (delim2 < 0) {
			minutes = ParseUtil.parseInt(text.substring(delimiter), -1);
		} else {
			minutes = ParseUtil.parseInt(text.substring(delimiter, delim2), -1);
			delim2++;
			seconds = ParseUtil.parseInt(text.substring(delim2), -1);
		}
		// When the seconds part is missing, seconds stays 0.
		if (minutes < 0 || seconds < 0) return -1;
		return (hour * 60 + minutes) * 60 + seconds;
	}

}
