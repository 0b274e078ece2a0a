/*
 * Scope of a control request; isOnProgram is true for ON_PROGRAM and ON_BOTH.
 */
package app.station;

public enum
ControlScope {

	ON_INTERFACE,
	ON_PROGRAM,
	ON_BOTH;

	public boolean isOnProgram() {
		return this == ON_PROGRAM || this == ON_BOTH;
	}
}
