package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.AccessoryState4;

/**
 * Five-lamp head built from the BasePainter positions. Every path fills all five positions once.
 */
public final class StandardPainter extends BasePainter {

    /**
     * The flag becomes BasePainter.flipped and applies for the painter's whole life.
     */
    public StandardPainter(boolean paramBoolean) {
        super(paramBoolean);
    }

    @Override
    public void drawVariant(Graphics paramGraphics, AccessoryState4 paramAccessoryState4) {
        // Cases that break leave the top-left lamp to the call after the switch, in the colour set
        // last. That colour is neutralColor for ALL and the default colour for the others. RMW and
        // GRX draw it themselves and return.
        switch (paramAccessoryState4) {
            default:
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeMidLeft(paramGraphics);
                addNodeLowerLeft(paramGraphics);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                break;
            case RMW:
                paramGraphics.setColor(redColor);
                addNodeMidLeft(paramGraphics);
                // RMW shows the top-left lamp in neutralColor next to the red lamp.
                paramGraphics.setColor(neutralColor);
                addNodeTopLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(paramGraphics);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                return;
            case R:
                paramGraphics.setColor(redColor);
                addNodeMidLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(paramGraphics);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                break;
            case GR:
                paramGraphics.setColor(greenColor);
                addNodeLowerLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeMidLeft(paramGraphics);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                break;
            case GG:
                paramGraphics.setColor(yellowColor);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeMidLeft(paramGraphics);
                addNodeLowerLeft(paramGraphics);
                break;
            case GRGH:
                paramGraphics.setColor(greenColor);
                addNodeLowerLeft(paramGraphics);
                paramGraphics.setColor(yellowColor);
                addNodeLowerRight(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeMidLeft(paramGraphics);
                addNodeUpperLeft(paramGraphics);
                break;
            case GRGV:
                paramGraphics.setColor(greenColor);
                addNodeLowerLeft(paramGraphics);
                paramGraphics.setColor(yellowColor);
                addNodeUpperLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeMidLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                break;
            case ALL:
                paramGraphics.setColor(redColor);
                addNodeMidLeft(paramGraphics);
                paramGraphics.setColor(greenColor);
                addNodeLowerLeft(paramGraphics);
                paramGraphics.setColor(yellowColor);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                // Left set so the top-left lamp after the switch is drawn in neutralColor.
                paramGraphics.setColor(neutralColor);
                break;
            case GRX:
                paramGraphics.setColor(greenColor);
                addNodeLowerLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeMidLeft(paramGraphics);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                addNodeTopLeft(paramGraphics);
                // Only GRX adds the round top panel. drawTopPanel paints its own black rim and
                // neutral fill.
                drawTopPanel(paramGraphics);
                return;
        }
        addNodeTopLeft(paramGraphics);
    }

    @Override
    public void drawHousing(Graphics paramGraphics, boolean paramBoolean) {
        // paramBoolean is not used here. Mirroring comes from flipped, through drawOutline.
        drawOutline(paramGraphics);
    }

    @Override
    public final double getHeight() {
        return 18.9D;
    }
}
