/*
 * Accessory-state painter that adds a yellow text label for some states. The constructor places
 * the label at x 1.89, or at -1.89 when flipped, on the badge's lower edge at y -17.85.
 * drawHousing raises g and draws the badge under the outline.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.AccessoryState4;

public final class ExtendedPainter extends BasePainter {
    private LampDrawable shape;

    public ExtendedPainter(boolean flipped) {
        super(flipped);
        if (flipped) {
            this.shape = new TextLabel(-1.89D, -17.85D, 8.4D, 8);
        } else {
            this.shape = new TextLabel(1.89D, -17.85D, 8.4D, 8);
        }
    }

    @Override
    public void drawVariant(Graphics g, AccessoryState4 state) {
        // Cases that break add the upper-left and lower-right lamps afterwards in the last colour
        // set, which is white for default and for GR. _EXPECT, ALL, GRGV and GRGH also draw the
        // label; GG returns without it.
        switch (state) {
            default:
                g.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(g);
                break;
            case _EXPECT:
                g.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                drawTail(g);
                return;
            case ALL:
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                drawTail(g);
                return;
            case GRGV:
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeLowerRight(g);
                drawTail(g);
                return;
            case GRGH:
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeLowerRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeUpperLeft(g);
                drawTail(g);
                return;
            case GR:
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(SignalHead.colorWhite);
                break;
            case GG:
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(g);
                return;
        }
        addNodeUpperLeft(g);
        addNodeLowerRight(g);
    }

    protected final void drawTail(Graphics g) {
        // Mirrors g first when flipped, then draws the label in yellow for secondaryState().
        applyFlip(g);
        g.setColor(yellowColor);
        this.shape.drawLamps(g, secondaryState());
    }

    @Override
    public void drawHousing(Graphics g, boolean bottom) {
        // Raising by 4.2 moves the 27.3 span so that it runs from -13.65 to 13.65.
        g.translate(0.0D, 4.2D);
        drawBadge(g);
        drawOutline(g);
    }

    @Override
    public double getHeight() {
        // From the badge bottom at -17.85 to the outline top at 9.45 gives 27.3.
        return 27.299999999999997D;
    }
}
