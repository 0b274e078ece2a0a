/*
 * State of a control request; isInControl and isNone each test one constant.
 */
package app.station;

public enum
ControlState {

	NONE,
	IN_VIEW,
	IN_CONTROL;

	public boolean isInControl() {
		return this == IN_CONTROL;
	}

	public boolean isNone() {
		return this == NONE;
	}

}
