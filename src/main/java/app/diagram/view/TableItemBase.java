/*
 * Base for transfer table widgets that owns a track control and an element overlay alongside the
 * bound item. Both parts extend hit testing and visibility checks, receive input before the
 * subclass does, and are disposed on close. Changes to the item or its size re-run setupTable
 * through defer. An item change is followed by notifyChanged, and a size change by flush.
 */
package app.diagram.view;

import app.draw.Bounds;
import app.draw.Point;
import app.layout.model2.Locomotive4;
import app.layout.model2.Section;
import app.layout.model2.Signal3;
import app.layout.model2.VehicleState;
import app.text.TextDirection;

/**
 * Base technical element for all transfer table icons.
 */
public abstract class TableItemBase<A extends Section> extends Widget<TrackElement, A>
		implements ItemTarget, InputHandler, BlockHolder, ControlHandler {
	private final TrackControl trackControl;
	private final ElementOverlay overlay;

	protected TableItemBase(TextDirection textDirection) {
		this.trackControl = new TrackControl(this, textDirection);
		this.overlay = new ElementOverlay(this, textDirection);
	}

	private void refreshTable() {
		setupTable();
		notifyChanged();
	}

	private void refreshTableLater() {
		setupTable();
		flush();
	}

	@Override
	public BlockState getBlockState() {
		TrackElement item = getElement();
		// Returns null when the element is not a BlockState, including when no element is set.
		if (item instanceof BlockState) {
			return (BlockState) item;
		}
		return null;
	}

	@Override
	protected final void onChanged() {
		// A size change rebuilds the table later and only flushes, without the notifyChanged that
		// an item change triggers.
		defer(() -> refreshTableLater());
	}

	@Override
	protected final void onItemSet() {
		defer(() -> refreshTable());
	}

	@Override
	public void close() {
		trackControl.dispose();
		overlay.dispose();
		super.close();
	}

	@Override
	public void setBlock(Locomotive4 vehicle) {
		// The vehicle is wrapped in a new BlockState, which getBlockState can then return.
		super.setElement(new BlockState(vehicle));
	}

	protected final boolean handleAction(InputEvent press) {
		Point pos = press.getPoint();

		// The track control is tested before the overlay, so it wins where the two overlap.
		if (trackControl.contains(pos)) {
			Locomotive4 vehicle = getLocomotive();
			if (vehicle != null) {
				trackControl.handleCommand(vehicle, press);
			}
			// A hit on the track control counts as handled even when there is no current vehicle.
			return true;
		} else if (overlay.contains(pos)) {
			overlay.handleInput(press);
			return true;
		}
		return false;
	}

	@Override
	public final boolean isInside(Point point) {
		return super.isInside(point) || trackControl.contains(point) || overlay.contains(point);
	}

	public final void drawTrack(ControlVisitor d, Locomotive4 who, double angle, double centerX, double centerY) {
		trackControl.draw(d, who, angle, centerX, centerY);
	}

	public final void drawOverlay(ControlVisitor d, double angle, double centerX, double centerY) {
		overlay.draw(d, angle, centerX, centerY);
	}

	@Override
	public final void configure(Signal3 signal) {
		// Every signal configured here gets the shared VehicleState instance as its lamp.
		signal.setLamp(VehicleState.getInstance());
	}

	public final Locomotive4 getLocomotive() {
		return trackControl.getCurrent();
	}

	@Override
	public final DrawOrder getType() {
		return DrawOrder.TABLE;
	}

	@Override
	public final boolean accepts(Bounds clip) {
		return super.accepts(clip) || trackControl.intersects(clip) || overlay.intersects(clip);
	}

	/**
	 * Refresh track element e.g. connections.
	 */
	protected abstract void setupTable();

	public final void setOverlaySignal(Signal3 signal) {
		overlay.setElement(signal);
	}

	public boolean setObject(TrackElement item) {
		// The current vehicle is captured before the element changes. It is handed back to the
		// track control as focus only if setElement returns true.
		Locomotive4 prev = getLocomotive();
		if (super.setElement(item)) {
			trackControl.setFocus(prev);
			return true;
		}
		return false;
	}
}
