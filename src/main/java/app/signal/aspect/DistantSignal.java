/*
 * Paints a square distant-signal head with four round lamps for a GermanSignalState. drawHousing
 * fills the square body and can add a short line along the y = 6.615 edge. drawAspect colors the
 * lamps through four private helpers, each filling one circle at a fixed offset. The right lamp is
 * left to a single call after the switch, so it takes whatever color the chosen branch last set,
 * unless that branch returns early.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.GermanSignalState;

public final class DistantSignal extends SignalBaseAspect {

    @Override
    public void drawHousing(Graphics g, boolean withLine) {
        g.setColor(SignalHead.colorBlack);
        g.fillRoundRect(-6.615000000000001, -6.615000000000001, 13.230000000000002, 13.230000000000002, 2.1);
        if (withLine) {
            g.drawLine(-2.205, 6.615000000000001, 2.205, 6.615000000000001);
        }
    }

    /**
     * Lamp centers sit 3.675 from each axis with radius 1.47, so each circle stays inside the
     * body's 6.615 half-width: 3.675 + 1.47 = 5.145.
     */
    private static final void placeUpperLeft(Graphics g) {
        g.fillCircle(-3.6750000000000007, 3.6750000000000007, 1.4700000000000002);
    }

    private static final void placeLowerLeft(Graphics g) {
        g.fillCircle(-3.6750000000000007, -3.6750000000000007, 1.4700000000000002);
    }

    private static final void placeRight(Graphics g) {
        g.fillCircle(3.6750000000000007, 0.0, 1.4700000000000002);
    }

    private static final void placeLowerRight(Graphics g) {
        g.fillCircle(3.6750000000000007, -3.6750000000000007, 1.4700000000000002);
    }

    /**
     * Both dimensions equal the full side of the body rectangle: 6.615 + 6.615 = 13.23.
     */
    @Override
    public final double getHeight() {
        return 6.615000000000001 + 6.615000000000001;
    }

    @Override
    public final double getWidth() {
        return 6.615000000000001 + 6.615000000000001;
    }

    /**
     * VORSICHT, FREI40A and default reach the placeRight call below in white, since white is the
     * last color they set. FREI, FREI60A and ALL draw the right lamp green themselves and return,
     * so it is not painted again.
     */
    @Override
    public void drawAspect(Graphics g, GermanSignalState state) {
        switch (state) {
            case VORSICHT -> {
                g.setColor(SignalBaseAspect.colorAmber);
                placeLowerLeft(g);
                placeLowerRight(g);
                g.setColor(SignalHead.colorWhite);
                placeUpperLeft(g);
            }
            case FREI -> {
                g.setColor(SignalBaseAspect.colorGreen);
                placeRight(g);
                placeUpperLeft(g);
                g.setColor(SignalHead.colorWhite);
                placeLowerLeft(g);
                placeLowerRight(g);
                return;
            }
            case FREI60A -> {
                g.setColor(SignalBaseAspect.colorGreen);
                placeRight(g);
                placeUpperLeft(g);
                g.setColor(SignalBaseAspect.colorAmber);
                placeLowerLeft(g);
                g.setColor(SignalHead.colorWhite);
                placeLowerRight(g);
                return;
            }
            case FREI40A -> {
                g.setColor(SignalBaseAspect.colorAmber);
                placeLowerLeft(g);
                placeLowerRight(g);
                g.setColor(SignalBaseAspect.colorGreen);
                placeUpperLeft(g);
                // Sets the color only for the placeRight call after the switch.
                g.setColor(SignalHead.colorWhite);
            }
            case ALL -> {
                g.setColor(SignalBaseAspect.colorAmber);
                placeLowerLeft(g);
                placeLowerRight(g);
                g.setColor(SignalBaseAspect.colorGreen);
                placeRight(g);
                placeUpperLeft(g);
                return;
            }
            default -> {
                g.setColor(SignalHead.colorWhite);
                placeLowerLeft(g);
                placeLowerRight(g);
                placeUpperLeft(g);
            }
        }
        placeRight(g);
    }
}
