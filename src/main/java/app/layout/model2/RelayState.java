/*
 * Two relay states with labels translated from keys such as relay.state.active, built from the
 * lowercased constant name.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum RelayState {

	INACTIVE, ACTIVE;

	private final String label = Messages.translate("relay.state." + name().toLowerCase());

	public static RelayState fromBoolean(boolean value) {
		return value ? ACTIVE : INACTIVE;
	}

	public boolean isActive() {
		return this == ACTIVE;
	}

	public String toString() {
		return label;
	}
}
