/*
 * Holds version details and renders them as one line through describe, and toString passes
 * "Version" as the message. ofSimple gives empty prefix and serial strings, and describe then
 * leaves them out together with their separators.
 */
package app.station;

import app.archive.Version;

public final class VersionInfo {
	private final String version;
	private final String prefix;
	private final Version source;
	private final String serial;

	private VersionInfo(String version, String prefix, Version source, String serial) {
		this.version = version;
		this.prefix = prefix;
		this.source = source;
		this.serial = serial;
	}

	public static VersionInfo of(String version, String prefix, Version source, String serial) {
		return new VersionInfo(version, prefix, source, serial);
	}

	public static VersionInfo ofSimple(String version, Version source) {
		return new VersionInfo(version, "", source, "");
	}

	public final String getVersion() {
		return version;
	}

	public final String getSerial() {
		return serial;
	}

	public final Version getSource() {
		return source;
	}

	/**
	 * For example, prefix "P", version "1.2", serial "S9" and message "Version" give "P, 1.2,
	 * Version ", then the source text, then ", Serial S9". Prefix and serial must not be null,
	 * because length() is called on both.
	 */
	public final String describe(final String msg) {
		final StringBuilder builder = new StringBuilder(32);

		if (this.prefix.length() > 0) {
			builder.append(this.prefix);
			builder.append(", ");
		}

		builder.append(this.version);
		builder.append(", ");
		builder.append(msg);
		builder.append(' ');

		this.source.appendTo(builder, "");

		if (this.serial.length() > 0) {
			builder.append(", Serial ");
			builder.append(this.serial);
		}

		return builder.toString();
	}

	@Override
	public String toString() {
		return describe("Version");
	}
}
