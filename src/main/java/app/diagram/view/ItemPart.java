/*
 * A sub-area of an owner widget with its own hit rectangle and text direction. Hit tests and clip
 * checks use hitArea, while repaint and deferred-run requests are delegated to the owner.
 */
package app.diagram.view;

import app.draw.Bounds;
import app.draw.Point;
import app.text.TextDirection;

public abstract class ItemPart<R extends DeferredRunner> {
	protected final R owner;
	protected TextDirection textDirection;
	protected final Rect hitArea;

	public ItemPart(R owner, TextDirection textDirection) {
		this.owner = owner;
		this.textDirection = textDirection;
		this.hitArea = new Rect();
	}

	public static String abbreviate(String text, int maxLength) {
		// Two dots are appended after the cut, so the result is maxLength plus two characters; for
		// example, "Station" with 4 gives "Stat..".
		return text.length() > maxLength ? text.substring(0, maxLength) + ".." : text;
	}

	public final boolean contains(double x, double y) {
		return hitArea.contains(x, y);
	}

	public final boolean contains(Point pos) {
		return contains(pos.x, pos.y);
	}

	public final void post(Runnable what) {
		owner.defer(what);
	}

	public final TextDirection getTextDirection() {
		return textDirection;
	}

	public final boolean intersects(Bounds clip) {
		// An empty hit area never counts as visible, even if it lies inside the clip.
		return !hitArea.isEmpty() && hitArea.intersects(clip.getMinX(), clip.getMinY(), clip.getWidth(), clip.getHeight());
	}

	public final void update() {
		owner.notifyChanged();
	}

	public final void refreshOwner() {
		owner.flush();
	}

	public final void setHitPoint(double midX2, double midY2) {
		hitArea.setLocation(midX2, midY2);
	}
}
