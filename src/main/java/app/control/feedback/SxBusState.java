package app.control.feedback;

import app.collect.immutable.ByteCodec;

/**
 * State of one Brarevan software bus.
 */
public class SxBusState {

	private final int busNumber;
	private final int channelCount;
	private final short states[];

	/**
	 * Create new bus.
	 * @param busNumber associated bus number
	 * @param channelCount number of connected channel
	 */
	public SxBusState(int busNumber, int channelCount) {
		this.busNumber = busNumber;
		this.channelCount = channelCount;
		// There are always 128 registers whatever the channel count. Bit 8 (value 256) marks a
		// register that was never written.
		states = new short[128];
		for (int i=0; i < states.length; i++) {
			states[i] = 256;
		}
	}

	/**
	 * Dump channel state to string.
	 * @param channel SX channel number 0..127
	 * @param buffer result string container
	 */
	public synchronized void appendState(int channel,
			StringBuilder buffer) {
		short state = states[channel];
		buffer.append(channel).append(" = ");
		ByteCodec.appendBinary(buffer, state & 0xFF, 8);
		// A star marks a channel that has no value yet.
		if ((state & 256) != 0) {
			buffer.append('*');
		}
	}

	public int getBusNumber() {
		return busNumber;
	}
	/**
	 * Number of bus channels.
	 * @return physical channel count of the bus
	 */
	public int getChannelCount() {
		return channelCount;
	}

	/**
	 * Return last read value from internal register.
	 * @param channel number of requested channel
	 * @return unsigned channel value 0..255, -1 on bad channel
	 */
	public synchronized int getValue(int channel) {
		// Channels above the channel count but below 128 still return a value.
		if (channel >= 0 && channel < states.length) {
			return states[channel] & 0xFF;
		} else {
			return -1;
		}
	}

	/**
	 * Return last two read values from the internal register.
	 * @param channel number of requested channel
	 * @return both values as one word or -1 on illegal channel
	 */
	public synchronized int getWord(int channel) {
		// The channel is the high byte and the next channel the low byte, e.g. 0x12 and 0x34 give
		// 0x1234. Channel 127 returns -1.
		if (channel >= 0 && channel + 1 < states.length) {
			return ((states[channel] & 0xFF) << 8)
					| (states[channel + 1] & 0xFF);
		} else {
			return -1;
		}
	}

	/**
	 * Save new bus state and return the previous one.
	 * @param number channel number 0..127
	 * @param data updated state 0..255
	 * @return unsigned previous state, the inverted new state if none was set yet, -1 on bad channel
	 */
	public synchronized int exchangeValue(int number, int data) {
		if (number >= 0 && number < states.length) {
			int old = states[number];
			if ((old & 256) != 0) {
				// E.g. a first write of 0x0F returns 0xF0.
				old = data ^ 0xFF; // no previous state: every bit counts as changed
			}
			// Storing only the low byte also clears the not-yet-written flag.
			states[number] = (short) (data & 0xFF);
			return old & 0xFF;
		} else {
			return -1;
		}
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SX bus ").append(getBusNumber()).append(" :");
		// Holding the lock over the whole loop makes the dump one consistent snapshot. appendState
		// takes the same lock again, which Java allows.
		synchronized(this) {
			for (int i=0; i<states.length; i++) {
				buffer.append('\n');
				appendState(i, buffer);
			}
		}
		return buffer.toString();
	}

}
