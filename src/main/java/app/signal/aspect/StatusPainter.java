package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FeedbackAspect;

/**
 * Head of eight lamps: three bottom, centre, centre right and three top. Every aspect fills each
 * of the eight exactly once.
 */
public final class StatusPainter extends SquareSignalBase {

    @Override
    public void drawSymbol(Graphics paramGraphics, FeedbackAspect paramFeedbackAspect) {
        // Most cases draw all eight lamps and return. FB2, FB3, FB5 and FB6 set the bottom centre
        // lamp and break, leaving the shared tail to draw the other seven lamps.
        switch (paramFeedbackAspect) {
            default:
                paramGraphics.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(paramGraphics);
                drawLampBottomCentre(paramGraphics);
                drawLampBottomRight(paramGraphics);
                drawLampCentre(paramGraphics);
                drawLampCentreRight(paramGraphics);
                drawLampTopLeft(paramGraphics);
                drawLampTopCentre(paramGraphics);
                drawLampTopRight(paramGraphics);
                return;
            case FB1:
                // SymbolBase.colorGreen, colorOrange and colorRed are the lit colours.
                // SignalHead.colorWhite is the colour every lamp gets in the default case.
                paramGraphics.setColor(SymbolBase.colorGreen);
                drawLampBottomCentre(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(paramGraphics);
                drawLampBottomRight(paramGraphics);
                drawLampCentre(paramGraphics);
                drawLampCentreRight(paramGraphics);
                drawLampTopLeft(paramGraphics);
                drawLampTopCentre(paramGraphics);
                drawLampTopRight(paramGraphics);
                return;
            case FB2:
                paramGraphics.setColor(SymbolBase.colorGreen);
                drawLampBottomCentre(paramGraphics);
                paramGraphics.setColor(SymbolBase.colorOrange);
                // Left set so the tail draws the top centre lamp orange, above the green bottom
                // centre lamp.
                break;
            case FB1A:
                paramGraphics.setColor(SymbolBase.colorGreen);
                drawLampCentreRight(paramGraphics);
                drawLampTopLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(paramGraphics);
                drawLampBottomCentre(paramGraphics);
                drawLampBottomRight(paramGraphics);
                drawLampCentre(paramGraphics);
                drawLampTopCentre(paramGraphics);
                drawLampTopRight(paramGraphics);
                return;
            case FB2A:
                paramGraphics.setColor(SymbolBase.colorOrange);
                drawLampBottomLeft(paramGraphics);
                paramGraphics.setColor(SymbolBase.colorGreen);
                drawLampCentreRight(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                drawLampBottomCentre(paramGraphics);
                drawLampBottomRight(paramGraphics);
                drawLampCentre(paramGraphics);
                drawLampTopLeft(paramGraphics);
                drawLampTopCentre(paramGraphics);
                drawLampTopRight(paramGraphics);
                return;
            case FB3:
            // FB3 and FB5 draw identically: bottom and top centre lamps both green.
            case FB5:
                paramGraphics.setColor(SymbolBase.colorGreen);
                drawLampBottomCentre(paramGraphics);
                break;
            case FB3A:
                paramGraphics.setColor(SymbolBase.colorOrange);
                drawLampBottomLeft(paramGraphics);
                paramGraphics.setColor(SymbolBase.colorGreen);
                drawLampCentreRight(paramGraphics);
                drawLampTopLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                drawLampBottomCentre(paramGraphics);
                drawLampBottomRight(paramGraphics);
                drawLampCentre(paramGraphics);
                drawLampTopCentre(paramGraphics);
                drawLampTopRight(paramGraphics);
                return;
            case FB5A:
                paramGraphics.setColor(SymbolBase.colorOrange);
                drawLampTopRight(paramGraphics);
                paramGraphics.setColor(SymbolBase.colorGreen);
                drawLampCentreRight(paramGraphics);
                drawLampTopLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(paramGraphics);
                drawLampBottomCentre(paramGraphics);
                drawLampBottomRight(paramGraphics);
                drawLampCentre(paramGraphics);
                drawLampTopCentre(paramGraphics);
                return;
            case FB6:
                // FB6 lights the bottom and top centre lamps orange, the tail supplying the top
                // one.
                paramGraphics.setColor(SymbolBase.colorOrange);
                drawLampBottomCentre(paramGraphics);
                break;
            case HALT:
                paramGraphics.setColor(SymbolBase.colorRed);
                drawLampCentre(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                drawLampBottomLeft(paramGraphics);
                drawLampBottomCentre(paramGraphics);
                drawLampBottomRight(paramGraphics);
                drawLampCentreRight(paramGraphics);
                drawLampTopLeft(paramGraphics);
                drawLampTopCentre(paramGraphics);
                drawLampTopRight(paramGraphics);
                return;
            case ALL:
                // ALL uses red only for the centre lamp. Three lamps are green and four are
                // orange.
                paramGraphics.setColor(SymbolBase.colorRed);
                drawLampCentre(paramGraphics);
                paramGraphics.setColor(SymbolBase.colorGreen);
                drawLampBottomCentre(paramGraphics);
                drawLampCentreRight(paramGraphics);
                drawLampTopLeft(paramGraphics);
                paramGraphics.setColor(SymbolBase.colorOrange);
                drawLampBottomLeft(paramGraphics);
                drawLampBottomRight(paramGraphics);
                drawLampTopCentre(paramGraphics);
                drawLampTopRight(paramGraphics);
                return;
            case WARN:
                paramGraphics.setColor(SymbolBase.colorOrange);
                drawLampBottomLeft(paramGraphics);
                drawLampBottomRight(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                drawLampBottomCentre(paramGraphics);
                drawLampCentre(paramGraphics);
                drawLampCentreRight(paramGraphics);
                drawLampTopLeft(paramGraphics);
                drawLampTopCentre(paramGraphics);
                drawLampTopRight(paramGraphics);
                return;
        }
        // FB2, FB3, FB5 and FB6 also light the top centre lamp in the colour set last
        drawLampTopCentre(paramGraphics);
        paramGraphics.setColor(SignalHead.colorWhite);
        drawLampBottomLeft(paramGraphics);
        drawLampBottomRight(paramGraphics);
        drawLampCentre(paramGraphics);
        drawLampCentreRight(paramGraphics);
        drawLampTopLeft(paramGraphics);
        drawLampTopRight(paramGraphics);
    }

    @Override
    public void drawHousing(Graphics paramGraphics, boolean paramBoolean) {
        paramGraphics.translate(0.0D, -6.615000000000001D);
        // The outline is colorBlack2, while drawBase below uses SignalHead.colorBlack.
        paramGraphics.setColor(SymbolBase.colorBlack2);
        paramGraphics.fillRoundRect(-1.7640000000000002D, -2.499D, 3.5280000000000005D, 4.998D, 0.35280000000000006D);
        paramGraphics.setColor(SignalHead.colorWhite);
        // The arc repeats the outline bounds of the rectangle above.
        paramGraphics.drawRoundRect(-1.7640000000000002D, -2.499D, 3.5280000000000005D, 4.998D, 0.35280000000000006D);
        paramGraphics.fillCircle(0.0D, 0.0D, 0.7350000000000001D);
        // The two offsets, -6.615 and 9.114, sum to 2.499, the rectangle's half-height.
        paramGraphics.translate(0.0D, 9.114D);
        // drawBase leaves a further shear of -5.25 in place, so the lamp bar is drawn after it.
        drawBase(paramGraphics);
        if (paramBoolean)
            drawLampBar(paramGraphics);
    }

    @Override
    public double getHeight() {
        // Twice the 9.114 offset used in drawHousing.
        return 18.228D;
    }
}
