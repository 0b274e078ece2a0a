/*
 * Paints a two-lamp shunt signal head for a SignalAspect3. drawHousing fills the body outline, and
 * drawVariant colors the lamps, leaving the lower lamp to a call after the switch that uses the
 * color last set. The lamp helpers fill circles of radius 1.89 at y = ±3.15 on the center line.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.SignalAspect3;

/**
 * Signal with an upper and a lower lamp.
 */
public final class ShuntSignal extends SignalColorBase {

    private static final void placeLower(Graphics g) {
        g.fillCircle(0.0, -3.150000125169754, 1.89);
    }

    private static final void placeUpper(Graphics g) {
        g.fillCircle(0.0, 3.150000125169754, 1.89);
    }

    @Override
    public final void drawHousing(Graphics g, boolean flag) {
        g.setColor(SignalHead.colorBlack);
        // The path runs along three straight sides of an 8.4 by 14.7 rectangle. It replaces the
        // corner at (-4.2, 7.35) with a quadratic curve from (0, 7.35) to (-4.2, 3.15), using that
        // corner as the control point. closePath supplies the last straight side back to the
        // start.
        g.beginPath();
        g.moveTo(-4.2, -7.35);
        g.lineTo(4.2, -7.35);
        g.lineTo(4.2, 7.35);
        g.lineTo(0.0, 7.35);
        g.quadTo(-4.2, 7.35, -4.2, 3.1499999999999995);
        g.closePath();
        g.fill();
        g.endPath();
    }

    @Override
    public final double getHeight() {
        return 14.7;
    }

    @Override
    public final double getWidth() {
        return 8.4;
    }

    /**
     * The trailing placeLower draws white for S219 and unlisted aspects and green for ALL. S217
     * returns because it has already drawn both lamps.
     */
    @Override
    public void drawVariant(Graphics g, SignalAspect3 aspect) {
        switch (aspect) {
            case S219:
                g.setColor(SignalColorBase.yellowColor);
                placeUpper(g);
                g.setColor(SignalHead.colorWhite);
                break;
            case ALL:
                g.setColor(SignalColorBase.yellowColor);
                placeUpper(g);
                g.setColor(SignalColorBase.greenColor);
                break;
            case S217:
                g.setColor(SignalColorBase.greenColor);
                placeLower(g);
                g.setColor(SignalHead.colorWhite);
                placeUpper(g);
                return;
            default:
                g.setColor(SignalHead.colorWhite);
                placeUpper(g);
                break;
        }
        placeLower(g);
    }
}
