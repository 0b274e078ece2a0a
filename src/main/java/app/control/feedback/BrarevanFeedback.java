/*
 * Holds four values fixed at construction and returns them through the FeedbackMessage methods,
 * always reporting the Brarevan protocol.
 */
package app.control.feedback;

import loco.protocol.SelectableProtocol;

/**
 * Immutable Brarevan feedback description. Every value is fixed at construction and returned
 * unchanged.
 */
public final class BrarevanFeedback implements FeedbackMessage {

	private final int address;
	private final int size;
	private final boolean reversed;
	private final boolean feedback;
	
	public BrarevanFeedback(int address, int size, boolean reversed, boolean feedback) {
		this.address = address;
		this.size = size;
		this.reversed = reversed;
		this.feedback = feedback;
	}

	@Override
	public SelectableProtocol getProtocol() {
		return SelectableProtocol.BRAREVAN;
	}

	/**
	 * Returns the size argument given at construction, just as isActive returns the reversed flag
	 * and needsRelease the feedback flag.
	 */
	@Override
	public int getBitmask() {
		return size;
	}

	@Override
	public boolean needsRelease() {
		return feedback;
	}

	@Override
	public boolean isActive() {
		return reversed;
	}

	@Override
	public int getAddress() {
		return address;
	}

}
