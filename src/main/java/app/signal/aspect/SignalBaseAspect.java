/*
 * Base for heads drawn from a GermanSignalState. It holds the shared lamp colors and turns the
 * generic RouteSegment call into the typed drawAspect that subclasses implement.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.GermanSignalState;
import app.layout.model2.RouteSegment;

public abstract class SignalBaseAspect extends SignalHead {

    public static final Color2 colorRed = Color2.rgb(0xea, 0x33, 0x23);
    public static final Color2 colorGreen = Color2.rgb(0x00, 0xfd, 0x53);
    public static final Color2 colorAmber = Color2.rgb(0xff, 0x7d, 0x39);
    public static final Color2 colorWhite2 = Color2.rgb(0xf0, 0xf2, 0xef);

    /**
     * Draws the lamps of this head for the given state.
     */
    public abstract void drawAspect(Graphics g, GermanSignalState state);

    /**
     * Any segment that is not a GermanSignalState is drawn as ALL; this includes null, since
     * instanceof is false for null. Because the method is final, subclasses cannot change this
     * mapping.
     */
    @Override
    public final void drawAspect(Graphics g, RouteSegment segment) {
        GermanSignalState state;
        if (segment instanceof GermanSignalState) {
            state = (GermanSignalState) segment;
        } else {
            state = GermanSignalState.ALL;
        }
        drawAspect(g, state);
    }
}
