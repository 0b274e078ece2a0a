/*
 * Accessory-state painter with five lamp positions inside the shared outline and no label. Each
 * case colours its lit lamps and fills the others in SignalHead.colorWhite. Most cases finish by
 * adding the top-left lamp after the switch, in the colour left set.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.AccessoryState4;

public final class StandardPainter extends BasePainter {

    public StandardPainter(boolean flipped) {
        super(flipped);
    }

    @Override
    public void drawVariant(Graphics g, AccessoryState4 state) {
        // Cases that break add the top-left lamp in the last colour set: colorWhite for default,
        // R, GR, GG, GRGH and GRGV, and neutralColor for ALL.
        switch (state) {
            default:
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                break;
            // neutralColor is set only for the top-left lamp, and the return stops that lamp from
            // being drawn a second time.
            case RMW:
                g.setColor(redColor);
                addNodeMidLeft(g);
                g.setColor(neutralColor);
                addNodeTopLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                return;
            case R:
                g.setColor(redColor);
                addNodeMidLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                break;
            case GR:
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                break;
            case GG:
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerLeft(g);
                break;
            case GRGH:
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeLowerRight(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeUpperLeft(g);
                break;
            case GRGV:
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeLowerRight(g);
                break;
            // Red, green and yellow lamps, then neutralColor is left set for the top-left lamp
            // added after the switch.
            case ALL:
                g.setColor(redColor);
                addNodeMidLeft(g);
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(yellowColor);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                g.setColor(neutralColor);
                break;
            // The only state that also draws the top panel ring. drawTopPanel sets its own
            // colours, and the return skips the top-left lamp, which is already drawn in white.
            case GRX:
                g.setColor(greenColor);
                addNodeLowerLeft(g);
                g.setColor(SignalHead.colorWhite);
                addNodeMidLeft(g);
                addNodeUpperLeft(g);
                addNodeLowerRight(g);
                addNodeTopLeft(g);
                drawTopPanel(g);
                return;
        }
        addNodeTopLeft(g);
    }

    @Override
    public void drawHousing(Graphics g, boolean bottom) {
        // bottom is not used here. Mirroring comes from flipped, through drawOutline.
        drawOutline(g);
    }

    @Override
    public final double getHeight() {
        // Equals the outline's span from y -9.45 to 9.45.
        return 18.9D;
    }
}
