package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.AccessoryState4;

/**
 * AccessoryState4 head with three lamps and a text tail. Every path fills the lower-left,
 * upper-left and lower-right lamps once.
 */
public final class ExtendedPainter extends BasePainter {
    private LampDrawable shape;

    public ExtendedPainter(boolean paramBoolean) {
        super(paramBoolean);
        // The label's x mirrors with the flag, -1.89 when flipped and 1.89 otherwise. Its y of
        // -17.85 matches the badge's edge.
        if (paramBoolean) {
            this.shape = new TextLabel(-1.89D, -17.85D, 8.4D, 8);
        } else {
            this.shape = new TextLabel(1.89D, -17.85D, 8.4D, 8);
        }
    }

    @Override
    public void drawVariant(Graphics paramGraphics, AccessoryState4 paramAccessoryState4) {
        // The default case and GR break, leaving the upper-left and lower-right lamps to the calls
        // after the switch in the default colour. _EXPECT, ALL, GRGV and GRGH draw the tail. GG
        // returns without it.
        switch (paramAccessoryState4) {
            default:
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(paramGraphics);
                break;
            case _EXPECT:
                // _EXPECT keeps all three lamps in the default colour and shows only the tail.
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(paramGraphics);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                drawTail(paramGraphics);
                return;
            case ALL:
                paramGraphics.setColor(greenColor);
                addNodeLowerLeft(paramGraphics);
                paramGraphics.setColor(yellowColor);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                drawTail(paramGraphics);
                return;
            case GRGV:
                paramGraphics.setColor(greenColor);
                addNodeLowerLeft(paramGraphics);
                paramGraphics.setColor(yellowColor);
                addNodeUpperLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeLowerRight(paramGraphics);
                drawTail(paramGraphics);
                return;
            case GRGH:
                paramGraphics.setColor(greenColor);
                addNodeLowerLeft(paramGraphics);
                paramGraphics.setColor(yellowColor);
                addNodeLowerRight(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeUpperLeft(paramGraphics);
                drawTail(paramGraphics);
                return;
            case GR:
                paramGraphics.setColor(greenColor);
                addNodeLowerLeft(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                break;
            case GG:
                paramGraphics.setColor(yellowColor);
                addNodeUpperLeft(paramGraphics);
                addNodeLowerRight(paramGraphics);
                paramGraphics.setColor(SignalHead.colorWhite);
                addNodeLowerLeft(paramGraphics);
                return;
        }
        addNodeUpperLeft(paramGraphics);
        addNodeLowerRight(paramGraphics);
    }

    protected final void drawTail(Graphics paramGraphics) {
        applyFlip(paramGraphics);
        // The tail is always yellow, whatever the aspect.
        paramGraphics.setColor(yellowColor);
        this.shape.drawLamps(paramGraphics, secondaryState());
    }

    @Override
    public void drawHousing(Graphics paramGraphics, boolean paramBoolean) {
        // The badge and outline are drawn after this shear.
        paramGraphics.translate(0.0D, 4.2D);
        drawBadge(paramGraphics);
        drawOutline(paramGraphics);
    }

    @Override
    public double getHeight() {
        return 27.299999999999997D;
    }
}
