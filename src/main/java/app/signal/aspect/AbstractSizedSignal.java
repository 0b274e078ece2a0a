package app.signal.aspect;

import app.draw.Color2;

/**
 * Base of the narrow column heads showing {@link app.layout.model2.SignalAspect2}s: every housing
 * is 8.4 wide, from -4.2 to 4.2.
 */
public abstract class AbstractSizedSignal extends AbstractSpeedSignal {

	/** An unlit lamp of these heads (as SpeedSignalDrawer draws them). */
	public static final Color2 WHITE = SignalHead.colorWhite;

	/**
	 * The lamp colours by meaning.
	 */
	public static final class Lamps {
		public static final Color2 DANGER_COLOR = AbstractSpeedSignal.RED;
		public static final Color2 CAUTION_COLOR = AbstractSpeedSignal.AMBER;
		public static final Color2 CLEAR_COLOR = AbstractSpeedSignal.GREEN;
		/** The lit white lamp of a diverging route. */
		public static final Color2 DIVERG_COLOR = AbstractColoredSignal.WHITE;

		private Lamps() {
		}
	}

	@Override
	public final double getWidth() {
		return 8.4;
	}
}
