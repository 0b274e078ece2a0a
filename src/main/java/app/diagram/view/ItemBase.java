/*
 * A drawable rectangle, initially 21 by 21 at the origin, that forwards refresh, deferred-run,
 * timer and tick-listener requests to the layer it is attached to. While no layer is attached,
 * before attachTo or after close, refresh and listener calls are dropped, postDelayed returns
 * null, and defer runs the task at once on the calling thread.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.draw.Bounds;
import app.draw.Deferrer;
import app.draw.Point;
import app.layout.model2.CancelCallback;

public abstract class ItemBase extends Rect2 implements Drawable {
	/**
	 * Volatile, so a layer attached or cleared on one thread is visible to readers on others. Each
	 * method copies it to a local before the null check, so a concurrent close between check and
	 * use cannot null it out.
	 */
	private volatile ItemLayer layer;
	/**
	 * -1 means no depth has been assigned yet; close restores it.
	 */
	private int index = -1;
	private Direction direction;

	protected ItemBase(Direction direction) {
		super(0, 0, 21, 21);
		this.direction = direction;
	}

	private ItemLayer getLayer() {
		return layer;
	}

	public final void flush() {
		ItemLayer layer = getLayer();
		if (layer != null) {
			layer.refresh();
		}
	}

	protected void onChanged() {
		flush();
	}

	public final CancelCallback postDelayed(Runnable callback, int time) {
		ItemLayer layer = getLayer();
		return layer != null ? layer.schedule(callback, time) : null;
	}

	/**
	 * onChanged runs only when a dimension actually differs, so setting an equal size causes no
	 * refresh.
	 */
	public final void setSize2(int w, int h) {
		if (this.width != w || this.height != h) {
			this.width = w;
			this.height = h;
			onChanged();
		}
	}

	public final void defer(Runnable doRun) {
		Deferrer runner = getLayer();
		if (runner != null) {
			runner.defer(doRun);
		} else {
			doRun.run();
		}
	}

	public final void addListener(TickListener listener) {
		ItemLayer layer = getLayer();
		if (layer != null) {
			layer.addListener(listener);
		}
	}

	@Override
	public void close() {
		this.index = -1;
		this.layer = null;
	}

	@Override
	public final Direction getDirection() {
		return direction;
	}

	@Override
	public final Rect2 getBounds() {
		return this;
	}

	@Override
	public boolean isInside(Point p) {
		return containsPoint(p.x, p.y);
	}

	public final void setDirection(Direction direction) {
		this.direction = direction;
	}

	@Override
	public DrawOrder getType() {
		return DrawOrder.NORMAL;
	}

	public final void removeListener(TickListener listener) {
		ItemLayer layer = getLayer();
		if (layer != null) {
			layer.removeListener(listener);
		}
	}

	@Override
	public boolean accepts(Bounds visibleArea) {
		double space = SCALE;
		// The rectangle is widened by 10.5 on the left and top and by 21 in width and height,
		// which gives a 10.5 margin on every side.
		return visibleArea.intersects(x - space, y - space, width + 21, height + 21);
	}

	@Override
	public final void setSize(int col, int row) {
		this.x = this.x + col;
		this.y = this.y + row;
	}

	@Override
	public final void setLevel(int depth) {
		this.index = depth;
	}

	public final void setPosition(int col, int row) {
		// Converts grid cells to pixels at 21 per cell and applies them as width and height; for
		// example, 2 by 3 gives 42 by 63.
		setSize2(col * 21, row * 21);
	}

	@Override
	public final void attachTo(ItemLayer owner) {
		this.layer = owner;
	}

	public final void notifyChanged() {
		ItemLayer layer = getLayer();
		if (layer != null) {
			layer.refresh();
		}
	}

	@Override
	public final int getIndex() {
		return index;
	}

	private static double SCALE = 10.5;
}
