/*
 * Draws a FeedbackAspect as eight lamps. Each case first draws its lit lamps in SymbolBase
 * colours, then the rest in SignalHead.colorWhite, and every path draws each of the eight lamps
 * exactly once. FB2, FB3, FB5 and FB6 break to a shared tail that draws the top centre lamp in the
 * colour still set and then the other six unlit lamps. drawHousing places a small marker box, then
 * the base, using two translations.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FeedbackAspect;

public final class StatusPainter extends SquareSignalBase {

    @Override
    public void drawSymbol(Graphics g, FeedbackAspect aspect) {
        // A new case must either draw all eight lamps and return, or draw only the bottom centre
        // lamp and break, because the tail draws the other seven.
        switch (aspect) {
            default:
                g.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(g);
                drawLampBottomCentre(g);
                drawLampBottomRight(g);
                drawLampCentre(g);
                drawLampCentreRight(g);
                drawLampTopLeft(g);
                drawLampTopCentre(g);
                drawLampTopRight(g);
                return;
            case FB1:
                g.setColor(SymbolBase.colorGreen);
                drawLampBottomCentre(g);
                g.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(g);
                drawLampBottomRight(g);
                drawLampCentre(g);
                drawLampCentreRight(g);
                drawLampTopLeft(g);
                drawLampTopCentre(g);
                drawLampTopRight(g);
                return;
            // Orange is set last, so the tail draws the top centre lamp orange while the bottom
            // centre lamp is green.
            case FB2:
                g.setColor(SymbolBase.colorGreen);
                drawLampBottomCentre(g);
                g.setColor(SymbolBase.colorOrange);
                break;
            case FB1A:
                g.setColor(SymbolBase.colorGreen);
                drawLampCentreRight(g);
                drawLampTopLeft(g);
                g.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(g);
                drawLampBottomCentre(g);
                drawLampBottomRight(g);
                drawLampCentre(g);
                drawLampTopCentre(g);
                drawLampTopRight(g);
                return;
            // Orange bottom left with a green centre right; FB3A uses the same pattern and adds a
            // green top left.
            case FB2A:
                g.setColor(SymbolBase.colorOrange);
                drawLampBottomLeft(g);
                g.setColor(SymbolBase.colorGreen);
                drawLampCentreRight(g);
                g.setColor(SignalHead.colorWhite);
                drawLampBottomCentre(g);
                drawLampBottomRight(g);
                drawLampCentre(g);
                drawLampTopLeft(g);
                drawLampTopCentre(g);
                drawLampTopRight(g);
                return;
            // Both leave green set, so the tail lights the top centre lamp green as well.
            case FB3:
            case FB5:
                g.setColor(SymbolBase.colorGreen);
                drawLampBottomCentre(g);
                break;
            case FB3A:
                g.setColor(SymbolBase.colorOrange);
                drawLampBottomLeft(g);
                g.setColor(SymbolBase.colorGreen);
                drawLampCentreRight(g);
                drawLampTopLeft(g);
                g.setColor(SignalHead.colorWhite);
                drawLampBottomCentre(g);
                drawLampBottomRight(g);
                drawLampCentre(g);
                drawLampTopCentre(g);
                drawLampTopRight(g);
                return;
            case FB5A:
                g.setColor(SymbolBase.colorOrange);
                drawLampTopRight(g);
                g.setColor(SymbolBase.colorGreen);
                drawLampCentreRight(g);
                drawLampTopLeft(g);
                g.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(g);
                drawLampBottomCentre(g);
                drawLampBottomRight(g);
                drawLampCentre(g);
                drawLampTopCentre(g);
                return;
            // The bottom centre and top centre lamps are both orange.
            case FB6:
                g.setColor(SymbolBase.colorOrange);
                drawLampBottomCentre(g);
                break;
            case HALT:
                g.setColor(SymbolBase.colorRed);
                drawLampCentre(g);
                g.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(g);
                drawLampBottomCentre(g);
                drawLampBottomRight(g);
                drawLampCentreRight(g);
                drawLampTopLeft(g);
                drawLampTopCentre(g);
                drawLampTopRight(g);
                return;
            // Lights all eight lamps and draws none of them in white.
            case ALL:
                g.setColor(SymbolBase.colorRed);
                drawLampCentre(g);
                g.setColor(SymbolBase.colorGreen);
                drawLampBottomCentre(g);
                drawLampCentreRight(g);
                drawLampTopLeft(g);
                g.setColor(SymbolBase.colorOrange);
                drawLampBottomLeft(g);
                drawLampBottomRight(g);
                drawLampTopCentre(g);
                drawLampTopRight(g);
                return;
            // Both lower corner lamps are orange and every other lamp is white.
            case WARN:
                g.setColor(SymbolBase.colorOrange);
                drawLampBottomLeft(g);
                drawLampBottomRight(g);
                g.setColor(SignalHead.colorWhite);
                drawLampBottomCentre(g);
                drawLampCentre(g);
                drawLampCentreRight(g);
                drawLampTopLeft(g);
                drawLampTopCentre(g);
                drawLampTopRight(g);
                return;
        }
        // FB2, FB3, FB5 and FB6 also light the top centre lamp in the colour set last
        drawLampTopCentre(g);
        g.setColor(SignalHead.colorWhite);
        drawLampBottomLeft(g);
        drawLampBottomRight(g);
        drawLampCentre(g);
        drawLampCentreRight(g);
        drawLampTopLeft(g);
        drawLampTopRight(g);
    }

    @Override
    public void drawHousing(Graphics g, boolean withBar) {
        // Moves down 6.615 to draw a 3.528 by 4.998 rounded box in colorBlack2 with a white
        // outline.
        g.translate(0.0D, -6.615000000000001D);
        g.setColor(SymbolBase.colorBlack2);
        g.fillRoundRect(-1.7640000000000002D, -2.499D, 3.5280000000000005D, 4.998D, 0.35280000000000006D);
        g.setColor(SignalHead.colorWhite);
        g.drawRoundRect(-1.7640000000000002D, -2.499D, 3.5280000000000005D, 4.998D, 0.35280000000000006D);
        // The colour is still white from the outline, so this centre dot is white.
        g.fillCircle(0.0D, 0.0D, 0.7350000000000001D);
        // The net shift is -6.615 + 9.114 = 2.499, so the origin ends 2.499 above where it began;
        // getHeight's 18.228 is twice the 9.114 step.
        g.translate(0.0D, 9.114D);
        drawBase(g);
        // withBar only decides whether drawLampBar runs after the base.
        if (withBar)
            drawLampBar(g);
    }

    @Override
    public double getHeight() {
        return 18.228D;
    }
}
