package app.diagram.view;

import app.board.item.Direction;
import app.draw.Bounds;
import app.draw.Point;

/**
 * Drawable.
 */
public interface Drawable {

	boolean isInside(Point p);

	/**
	 * draw.
	 * @param gc ControlVisitor
	 */
	void draw(ControlVisitor gc);

	/**
	 * accepts.
	 * @param point Bounds
	 * @return boolean
	 */
	boolean accepts(Bounds point);

	boolean containsPoint(double x, double y);

	void close();

	Rect2 getBounds();

	/**
	 * setSize.
	 * @param width int
	 * @param height int
	 */
	void setSize(int width, int height);

	void attachTo(ItemLayer owner);

	Direction getDirection();

	/**
	 * getType.
	 * @return DrawOrder
	 */
	DrawOrder getType();

	int getIndex();

	/**
	 * setLevel.
	 * @param level int
	 */
	void setLevel(int level);
}
