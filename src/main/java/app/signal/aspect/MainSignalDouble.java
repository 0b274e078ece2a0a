/*
 * Paints a tall main signal head for a FeedbackAspect, with a column of five lamps and a second
 * column of two. Each static helper fills one circle of radius 1.68 at a fixed position. The
 * five-lamp column is at x = -1.848, with rows 4.2 apart from y = -8.4 to 8.4, and the pair is at
 * x = 1.848, y = ±2.1. drawSymbol colors the lamps for the aspect and leaves the upper lamp of the
 * pair to one call after the switch, which uses the color last set.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FeedbackAspect;

public final class MainSignalDouble extends BaseLayerShape {

    private static void placeRowBottom(Graphics g) {
        g.fillCircle(-1.848, -8.4, 1.68);
    }

    private static void placeRowLower(Graphics g) {
        g.fillCircle(-1.848, -4.2, 1.68);
    }

    private static void placeRowMiddle(Graphics g) {
        g.fillCircle(-1.848, 0.0, 1.68);
    }

    private static void placeRowUpper(Graphics g) {
        g.fillCircle(-1.848, 4.2, 1.68);
    }

    /**
     * The top row at y = 8.4 plus radius 1.68 reaches 10.08, inside the body's 11.76 half-height.
     */
    private static void placeRowTop(Graphics g) {
        g.fillCircle(-1.848, 8.4, 1.68);
    }

    /**
     * The pair lamps sit 2.1 either side of center, half the row spacing.
     */
    private static void placeRightLower(Graphics g) {
        g.fillCircle(1.848, -2.1, 1.68);
    }

    private static void placeRightUpper(Graphics g) {
        g.fillCircle(1.848, 2.1, 1.68);
    }

    @Override
    public void drawHousing(Graphics g, boolean withLine) {
        g.setColor(SignalHead.colorBlack);
        g.fillRoundRect(-5.04, -11.76, 10.08, 23.52, 3.15);
        if (withLine) {
            g.drawLine(-2.52, 11.76, 2.52, 11.76);
        }
    }

    @Override
    public double getHeight() {
        return 23.52;
    }

    @Override
    public double getWidth() {
        return 10.08;
    }

    /**
     * Every branch draws the five column lamps and the lower right lamp once. The upper right lamp
     * is always drawn by the call after the switch, in white except under ALL. ALL sets red last,
     * so both right lamps are red.
     */
    @Override
    public void drawSymbol(Graphics g, FeedbackAspect aspect) {
        switch (aspect) {
            case HALT -> {
                g.setColor(SymbolBase.colorRed);
                placeRightLower(g);
                g.setColor(SignalHead.colorWhite);
                placeRowBottom(g);
                placeRowLower(g);
                placeRowMiddle(g);
                placeRowUpper(g);
                placeRowTop(g);
            }
            case FB1 -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                g.setColor(SignalHead.colorWhite);
                placeRowLower(g);
                placeRowMiddle(g);
                placeRowUpper(g);
                placeRowTop(g);
                placeRightLower(g);
            }
            // FB2 adds an orange upper row to FB1's green bottom row. FB3 and FB5 instead add
            // green on the middle row, and FB5 also on the top row.
            case FB2 -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                g.setColor(SymbolBase.colorOrange);
                placeRowUpper(g);
                g.setColor(SignalHead.colorWhite);
                placeRowLower(g);
                placeRowMiddle(g);
                placeRowTop(g);
                placeRightLower(g);
            }
            case FB3 -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                placeRowMiddle(g);
                g.setColor(SignalHead.colorWhite);
                placeRowLower(g);
                placeRowUpper(g);
                placeRowTop(g);
                placeRightLower(g);
            }
            case FB5 -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                placeRowMiddle(g);
                placeRowTop(g);
                g.setColor(SignalHead.colorWhite);
                placeRowLower(g);
                placeRowUpper(g);
                placeRightLower(g);
            }
            // FB6 is orange on the lower and upper rows, with no green lamp.
            case FB6 -> {
                g.setColor(SymbolBase.colorOrange);
                placeRowLower(g);
                placeRowUpper(g);
                g.setColor(SignalHead.colorWhite);
                placeRowBottom(g);
                placeRowMiddle(g);
                placeRowTop(g);
                placeRightLower(g);
            }
            case ALL -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                placeRowMiddle(g);
                placeRowTop(g);
                g.setColor(SymbolBase.colorOrange);
                placeRowLower(g);
                placeRowUpper(g);
                g.setColor(SymbolBase.colorRed);
                placeRightLower(g);
            }
            // A null aspect throws at the switch. Any other unlisted value draws all six lamps
            // white, and the trailing upper right lamp is white too.
            default -> {
                g.setColor(SignalHead.colorWhite);
                placeRowBottom(g);
                placeRowLower(g);
                placeRowMiddle(g);
                placeRowUpper(g);
                placeRowTop(g);
                placeRightLower(g);
            }
        }
        placeRightUpper(g);
    }
}
