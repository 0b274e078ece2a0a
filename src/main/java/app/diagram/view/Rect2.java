/*
 * Integer rectangle given by left, top, width and height, with centre, edge and grid-count
 * accessors and a point test.
 */
package app.diagram.view;

public class Rect2 {

    protected int x, y;
    protected int width, height;

    public Rect2(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Compares the four values, so distinct instances with equal bounds match.
     */
    public final boolean sameBounds(Rect2 w) {
        return x == w.x && y == w.y && width == w.width && height == w.height;
    }

    public final double getCenterX() {
        return x + width * 0.5;
    }

    public final double getCenterY() {
        return y + height * 0.5;
    }

    public final int getRowCount() {
        // Integer division drops partial rows: height 50 gives 2.
        return height / 21;
    }

    public final int getColumnCount() {
        return width / 21;
    }

    public final int getHeight() {
        return height;
    }

    public final int getRight() {
        return x + width;
    }

    public final int getBottom() {
        return y + height;
    }

    public final int getLeft() {
        return x;
    }

    public final int getTop() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * Edges are inclusive: a point at x + width or y + height still counts as inside.
     */
    public final boolean containsPoint(double px, double py) {
        return px >= getLeft() && px <= getRight() && py >= getTop() && py <= getBottom();
    }
}
