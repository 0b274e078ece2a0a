/*
 * Paints a narrow main signal head with one column of five lamps for a FeedbackAspect. Each static
 * helper fills a circle of radius 1.68 at x = 0, with rows 4.2 apart from y = -8.4 to 8.4.
 * drawSymbol colors the lamps for the aspect and leaves the top lamp to one call after the switch,
 * which takes the color last set. FB5 and ALL draw the top lamp green themselves and return early.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.FeedbackAspect;

public final class MainSignalSingle extends BaseLayerShape {

    private static void placeRowBottom(Graphics g) {
        g.fillCircle(0, -8.4, 1.68);
    }

    private static void placeRowLower(Graphics g) {
        g.fillCircle(0, -4.2, 1.68);
    }

    private static void placeRowMiddle(Graphics g) {
        g.fillCircle(0, 0, 1.68);
    }

    private static void placeRowUpper(Graphics g) {
        g.fillCircle(0, 4.2, 1.68);
    }

    private static void placeRowTop(Graphics g) {
        g.fillCircle(0, 8.4, 1.68);
    }

    @Override
    public void drawHousing(Graphics g, boolean darkRing) {
        g.setColor(SignalHead.colorBlack);
        g.fillRoundRect(-3.36, -11.76, 6.72, 23.52, 3.15);
        if (darkRing) {
            g.drawLine(-2.52, 11.76, 2.52, 11.76);
        }
    }

    @Override
    public double getHeight() {
        return 23.52;
    }

    @Override
    public double getWidth() {
        return 6.72;
    }

    /**
     * Branches that do not return each end on white, so the trailing placeRowTop paints the top
     * lamp white for HALT, FB1, FB2, FB3, FB6 and every unlisted aspect. A null aspect throws at
     * the switch.
     */
    @Override
    public void drawSymbol(Graphics g, FeedbackAspect aspect) {
        switch (aspect) {
            case HALT -> {
                g.setColor(SymbolBase.colorRed);
                placeRowLower(g);
                g.setColor(SignalHead.colorWhite);
                placeRowBottom(g);
                placeRowMiddle(g);
                placeRowUpper(g);
            }
            case FB1 -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                g.setColor(SignalHead.colorWhite);
                placeRowLower(g);
                placeRowMiddle(g);
                placeRowUpper(g);
            }
            // Compared with MainSignalDouble, FB2 puts orange on the middle row and FB3 puts green
            // on the upper row, so the same aspect lights different rows on the two heads.
            case FB2 -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                g.setColor(SymbolBase.colorOrange);
                placeRowMiddle(g);
                g.setColor(SignalHead.colorWhite);
                placeRowLower(g);
                placeRowUpper(g);
            }
            case FB3 -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                placeRowUpper(g);
                g.setColor(SignalHead.colorWhite);
                placeRowLower(g);
                placeRowMiddle(g);
            }
            // Returns so the trailing call does not repaint the top lamp white over the green it
            // just drew.
            case FB5 -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                placeRowMiddle(g);
                placeRowTop(g);
                g.setColor(SignalHead.colorWhite);
                placeRowLower(g);
                placeRowUpper(g);
                return;
            }
            case FB6 -> {
                g.setColor(SymbolBase.colorOrange);
                placeRowLower(g);
                placeRowUpper(g);
                g.setColor(SignalHead.colorWhite);
                placeRowBottom(g);
                placeRowMiddle(g);
            }
            // Green on the bottom, upper and top rows, red on the lower row and orange on the
            // middle; it returns early for the same reason as FB5.
            case ALL -> {
                g.setColor(SymbolBase.colorGreen);
                placeRowBottom(g);
                placeRowUpper(g);
                placeRowTop(g);
                g.setColor(SymbolBase.colorRed);
                placeRowLower(g);
                g.setColor(SymbolBase.colorOrange);
                placeRowMiddle(g);
                return;
            }
            default -> {
                g.setColor(SignalHead.colorWhite);
                placeRowBottom(g);
                placeRowLower(g);
                placeRowMiddle(g);
                placeRowUpper(g);
            }
        }
        placeRowTop(g);
    }
}
