package app.signal.aspect;

/**
 * Defines the width of the four-lamp speed signals.
 *
 */
public abstract class SignalStyle extends AbstractSpeedSignal {

	/**
	 * The value 8.4 matches the housing width drawn by SpeedSignalDrawer, from -4.2 to 4.2.
	 */
	@Override
	public final double getWidth() {
		return 8.40000;
	}

}
