/*
 * Defines three text directions, each pairing a fixed angle with a translated label that toString
 * returns.
 */
package app.text;

import app.collect.immutable.Messages;

public enum TextDirection {
	HORIZONTAL(0F),
	UP(-0.25F),
	DOWN(0.25F);

	private final float angle;
	private final String label;

	TextDirection(final float angle) {
		this.angle = angle;
		// The message key is built from the lowercased constant name, so UP looks up
		// text.direction.up.
		this.label = Messages.translate("text.direction." + name().toLowerCase());
	}

	public float getAngle() { return angle; }

	public boolean isHorizontal() { return (this == HORIZONTAL); }

	public String toString() { return label; }
}
