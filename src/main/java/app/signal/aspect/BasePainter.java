/*
 * Draws accessory-state signal symbols, leaving subclasses to pick lamp colours. drawAspect
 * narrows any RouteSegment to an AccessoryState4, calls the subclass's drawVariant, then flips g
 * horizontally when flipped is set. The static helpers fill lamp discs at fixed points in whatever
 * colour the caller last set. The instance helpers drawOutline, drawSideBar and applyFlip read
 * flipped.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.layout.model2.AccessoryState4;
import app.layout.model2.RouteSegment;

public abstract class BasePainter extends SignalHead {
    public static final Color2 redColor = Color2.rgb(227, 43, 38);
    public static final Color2 greenColor = Color2.rgb(0, 138, 83);
    public static final Color2 yellowColor = Color2.rgb(254, 204, 17);
    public static final Color2 neutralColor = Color2.WHITE;
    /**
     * Fixed at construction. It decides both the extra flipHorizontally call and the side bar
     * position.
     */
    private final boolean flipped;

    public BasePainter(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * A black disc of radius 1.89 is drawn first and a neutral disc of radius 1.701 on top of it,
     * which leaves a black ring 0.189 wide; swapping the two fills would hide the ring.
     */
    protected static final void drawTopPanel(Graphics g) {
        g.setColor(SignalHead.colorBlack);
        g.fillCircle(3.78D, 9.45D, 1.89D);
        g.setColor(neutralColor);
        g.fillCircle(3.78D, 9.45D, 1.7009999999999998D);
    }

    /**
     * Every lamp helper uses radius 1.701. The left ones sit at x -3.78 and y -5.67, -1.89, 1.89
     * and 5.67, 3.78 apart.
     */
    protected static final void addNodeLowerLeft(Graphics g) {
        g.fillCircle(-3.78D, -5.67D, 1.7009999999999998D);
    }

    protected static final void addNodeLowerRight(Graphics g) {
        g.fillCircle(3.78D, -5.67D, 1.7009999999999998D);
    }

    protected static final void addNodeUpperLeft(Graphics g) {
        g.fillCircle(-3.78D, 1.89D, 1.7009999999999998D);
    }

    protected static final void addNodeTopLeft(Graphics g) {
        g.fillCircle(-3.78D, 5.67D, 1.7009999999999998D);
    }

    protected static final void addNodeMidLeft(Graphics g) {
        g.fillCircle(-3.78D, -1.89D, 1.7009999999999998D);
    }

    /**
     * Black rectangle spanning x -7.56 to 7.56 and y -17.85 to -5.25.
     */
    protected static final void drawBadge(Graphics g) {
        g.setColor(SignalHead.colorBlack);
        g.fillRect(-7.56D, -17.85D, 15.12D, 12.600000000000001D);
    }

    public abstract void drawVariant(Graphics g, AccessoryState4 state);

    @Override
    public final void drawAspect(Graphics g, RouteSegment state) {
        AccessoryState4 accessoryState4;
        // Any state that is not an AccessoryState4, including null, is drawn as ALL.
        if (state instanceof AccessoryState4) {
            accessoryState4 = (AccessoryState4) state;
        } else {
            accessoryState4 = AccessoryState4.ALL;
        }
        drawVariant(g, accessoryState4);
        if (this.flipped)
            g.flipHorizontally();
    }

    protected final void drawSideBar(Graphics g) {
        // Unflipped, the bar covers x -7.56 to 1.89. Flipped, it runs from -1.89 to 7.56, the
        // mirror image about x 0.
        double d = this.flipped ? -1.8899999999999997D : -7.56D;
        g.setColor(SignalHead.colorBlack);
        g.fillRect(d, 5.249999999999999D, 9.45D, 12.600000000000001D);
    }

    @Override
    public final double getWidth() {
        // Matches the outline and badge span of x -7.56 to 7.56.
        return 15.12D;
    }

    protected final void drawOutline(Graphics g) {
        // The flip is applied before the path is built, so the outline is mirrored when flipped.
        // The path spans y -9.45 to 9.45 and is filled black, then stroked in neutralColor.
        applyFlip(g);
        g.beginPath();
        g.moveTo(1.89D, 1.89D);
        g.lineTo(1.89D, 5.67D);
        g.quadTo(1.89D, 9.45D, -1.89D, 9.45D);
        g.lineTo(-3.78D, 9.45D);
        g.quadTo(-7.56D, 9.45D, -7.56D, 5.67D);
        g.lineTo(-7.56D, -5.67D);
        g.quadTo(-7.56D, -9.45D, -3.78D, -9.45D);
        g.lineTo(3.78D, -9.45D);
        g.quadTo(7.56D, -9.45D, 7.56D, -5.67D);
        g.lineTo(7.56D, -5.67D);
        g.quadTo(7.56D, -3.78D, 5.67D, -1.89D);
        g.closePath();
        g.setColor(SignalHead.colorBlack);
        g.fill();
        g.setColor(neutralColor);
        g.stroke();
        g.endPath();
    }

    protected final void applyFlip(Graphics g) {
        // Same condition as the extra flipHorizontally in drawAspect.
        if (this.flipped)
            g.flipHorizontally();
    }
}
