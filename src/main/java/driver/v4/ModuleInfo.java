/*
 * Describes one module: its id, channel count, names, enabled flag, the subsystems it supports,
 * and its feedback channels as ordered ranges.
 */
package driver.v4;

import app.collect.immutable.ImmutableList;

import java.util.EnumSet;

public final class ModuleInfo {
	
	private final int id;
	private final int channelCount;
	private final String name;
	private final String shortName;
	private final boolean enabled;
	private final String longName;
	private final EnumSet<Subsystem> capabilities;
	private final ImmutableList<FeedbackBusRange> channels;
	
	/**
	 * getName returns the shortName argument, getShortName returns the longName argument and
	 * getLongName returns the productName argument.
	 */
	public ModuleInfo(int id, int channelCount, String shortName, String longName, boolean enabled, String productName,
			EnumSet<Subsystem> capabilities, ImmutableList<FeedbackBusRange> channels) {
		super();
		this.id = id;
		this.channelCount = channelCount;
		this.name = shortName;
		this.shortName = longName;
		this.enabled = enabled;
		this.longName = productName;
		this.capabilities = capabilities;
		this.channels = channels;
	}

	public boolean supports(Subsystem feature) {
		return capabilities.contains(feature);
	}
	
	/**
	 * Sums the sizes of the ranges that come before the first range whose name matches, ignoring
	 * case, which gives that range's start index. With ranges of size 8 and 16, the second range
	 * starts at 8. With no match, the result is the total of all sizes, 24.
	 */
	public int channelIndex(String name) {
		int result = 0;
		for (FeedbackBusRange chan : channels) {
			if (name.equalsIgnoreCase(chan.getName())) {
				return result;
			}
			result += chan.size();
		}
		return result;
	}
	
	public ImmutableList<FeedbackBusRange> getChannels() {
		return channels;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public String getLongName() {
		return longName;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
}
