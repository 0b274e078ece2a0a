/*
 * Transfer table widget bound to a Layout. It draws the table with its connections. When more than
 * one step is drawn, it also draws the track control and, once setPosition has supplied a point,
 * the overlay there. Input goes first to the track control and overlay parts. Otherwise, primary
 * plus secondary releases the layout, and on a non-toggleable layout a click is mapped by findStep
 * to a connection index. A change to the table connections rebuilds the connector through
 * onItemSet.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Messages;
import app.draw.Point;
import app.layout.model2.Block;
import app.layout.model2.ConnectionSet2;
import app.layout.model2.DecoderProperty;
import app.layout.model2.Layout;
import app.layout.model2.Locomotive4;
import app.layout.model2.SideConnection;
import app.layout.model2.TrackSide;
import app.layout.model2.TransferTable;
import app.text.TextDirection;

public final class TableItem extends TableItemBase<Layout> implements TrackPartInfo {
	private static final String TITLE_KEY2 = Messages.translate("transfer.table.connection.step");

	private ElementLayout connector;
	private double lastX;
	private double lastY;
	/**
	 * NaN until setPosition is called; draw skips the overlay while it is NaN.
	 */
	private double lastAngle;

	public TableItem(TextDirection textDirection) {
		super(textDirection);
		// reset runs first so lastAngle is NaN, and no overlay is drawn until setPosition supplies
		// coordinates.
		reset();
		setupTable();
	}

	@Override
	public boolean handleInput(InputEvent press) {
		if (!press.isValid()) {
			return false;
		}

		if (handleAction(press)) {
			return true;
		}

		Layout item = getItem5();
		if (item != null) {
			boolean alt = press.isPrimary() && press.isSecondary();

			if (alt) {
				item.release();
			} else if (!item.getDirection().isToggleable()){
				ConnectionSet2 connections = item.getOptions();

				int index = findStep(connections, press.getPoint());
				// -1 from findStep means no step was hit, so the current index is left unchanged.
				if (index >= 0) {
					item.setIndex(index);
				}
			}
		}
		return true;
	}

	@Override
	public ElementLayout getState() {
		return connector;
	}

	@Override
	protected void onEvent(Block that, DecoderProperty event) {
		// A connection change rebuilds the layout through onItemSet instead of going through the
		// base handling.
		if (event == DecoderProperty.TRANSFER_TABLE_CONNECTIONS) {
			onItemSet();
			return;
		}
		super.onEvent(that, event);
	}

	@Override
	public TransferTable getSettings() {
		Layout item = getItem5();
		return item == null ? TransferTable.EMPTY : item.getTail();
	}

	@Override
	public void setPosition(double x, double y, double angle) {
		this.lastX = x;
		this.lastY = y;
		this.lastAngle = angle;
	}

	@Override
	public void draw(ControlVisitor d) {
		Layout item = getItem5();
		CursorMode state = d.getMode();

		ConnectionSet2 connections;
		TransferTable connection;
		// Edit mode shows the item's connections against TransferTable.INACTIVE_ZERO.
		if (state.isEditMode()) {
			connections = getSelectedConnections();
			connection = TransferTable.INACTIVE_ZERO;
		} else if (item == null) {
			connections = ConnectionSet2.DEFAULT;
			connection = TransferTable.EMPTY;
		} else {
			connections = item.getOptions();
			connection = item.getHead();
		}

		Rect2 rect = getBounds();

		TrackSide side;
		Locomotive4 c = d.locomotiveOf(getElement());
		if (c != null) {
			side = c.getSequence().getDirection();
		} else {
			side = TrackSide.NONE;
		}

		// steps is the count returned by the visitor; the overlay and track control are drawn only
		// when it exceeds one.
		int steps = d.drawTransferTable(rect, getDirection(), side, connections, connection, this);
		double midX = rect.getCenterX();
		double midY = rect.getCenterY();

		if (steps > 1) {
			if (!Double.isNaN(lastAngle)) {
				double diffX = lastX - midX;
				double diffY = lastY - midY;

				// Shifts the canvas by the stored point's offset from the centre and undoes the
				// shift afterwards, so later drawing is not displaced.
				d.translate(diffX, diffY);
				drawOverlay(d, lastAngle, lastX, lastY);
				d.translate(-diffX, -diffY);
			}

			// drawTrack still runs when lastAngle is NaN, receiving the NaN angle and the table
			// centre.
			drawTrack(d, c, lastAngle, midX, midY);
		}
	}

	@Override
	protected final void setupTable() {
		connector = ElementLayout.create(this);
	}

	@Override
	public void reset() {
		this.lastX = 0;
		this.lastY = 0;
		this.lastAngle = Double.NaN;
	}

	public ConnectionSet2 getSelectedConnections() {
		Layout item = getItem5();
		return item == null ? ConnectionSet2.DEFAULT : item.getOptions();
	}

	/**
	 * Maps a pointer position to a connection step, or returns -1 when the point is not on a track
	 * end.
	 */
	int findStep(ConnectionSet2 connections, Point pos) {
		Rect2 rect = getBounds();
		Direction direction = getDirection();
		// unitLength is the shorter side in cells; for example, 126 by 84 gives 4.
		int unitLength = Math.round(Math.min(rect.width, rect.height) / 21.0f);

		// Tables wider than two cells get a 3 pixel tolerance. Tables wider than three cells use a
		// half-cell radius of 10.5 instead of 5.25.
		double EPSILON = (unitLength) > 2 ? 3.0 : 0;
		double TABLE_RADIUS = (unitLength) > 3 ? 0.5*21 : 0.25*21;
		double TRACK_STEP = 0.5 * 21;

		int runtimeDir = getWidth();
		int crossDir = getHeight();
		// For WEST and EAST, width and height swap, so delta is measured along the height and pos2
		// along the x axis.
		boolean reverse = (direction == Direction.WEST || direction == Direction.EAST);
		if (reverse) {
			int temp = runtimeDir;
			runtimeDir = crossDir;
			crossDir = temp;
		}

		double absX = pos.getX() - getX();
		double absY = pos.getY() - getY();

		double mid = runtimeDir / 2.0;
		int trackLength = Math.round(crossDir / 21.0f);
		// signed distance from the table axis
		double delta = reverse ? absY - mid : absX - mid;
		double offset = Math.abs(delta);
		// Points nearer the axis than the table edge minus the tolerance return -1. For example, a
		// 126 by 84 EAST table gives mid 42, radius 10.5 and epsilon 3, so offsets under 28.5 are
		// rejected.
		if (offset < mid - TABLE_RADIUS - EPSILON) {
			return -1;
		}

		double pos2 = reverse ? absX : absY;
		int n = connections.size();

		TrackSide side = TrackSide.NONE;
		double baseX = crossDir - TRACK_STEP;
		// In the same example, crossDir 126 gives trackLength 6; with six connections the step
		// spacing is 5/5 × 21 = 21 and baseX is 115.5.
		double step = (trackLength - 1.0) / (n - 1.0) * 21.0;

		double pos3;
		// WEST and NORTH count steps from the far end, and EAST and SOUTH from the near end. The
		// sign of delta picks the side, with the opposite mapping per pair. For EAST, absX 52.5
		// gives (52.5 − 10.5)/21 = 2.
		switch (direction) {
		case WEST:
			pos3 = (baseX - pos2) / step;
			side = (delta > 0) ? TrackSide.PREV : TrackSide.NEXT;
			break;
		case EAST:
			pos3 = (pos2 - TRACK_STEP) / step;
			side = (delta < 0) ? TrackSide.PREV : TrackSide.NEXT;
			break;
		case NORTH:
			pos3 = (baseX - pos2) / step;
			side = (delta < 0) ? TrackSide.PREV : TrackSide.NEXT;
			break;
		case SOUTH:
			pos3 = (pos2 - TRACK_STEP) / step;
			side = (delta > 0) ? TrackSide.PREV : TrackSide.NEXT;
			break;
		default:
			pos3 = -1;
		}

		int result = (int) Math.round(pos3);

		// Inside the plain table edge, or before the connector exists, the rounded estimate is
		// returned unchecked. Points in the tolerance band are instead matched against the
		// connector's drawn points.
		if (offset <= mid - TABLE_RADIUS || connector == null) {
			return result;
		}

		ImmutableList<SideConnection> filtered = connections.filterBySide(side);
		int limit = Math.min(connector.countFor(side), filtered.size());

		// getWidth() / 2 is integer division, so the centre of an odd size rounds down.
		double x5 = absX - getWidth() / 2;
		double y5 = absY - getHeight()/ 2;

		double min = Double.MAX_VALUE;
		int value = -1;

		for (int i = 0; i < limit; i += 1) {
			SideConnection value2 = filtered.get(i);

			// Only connections whose step differs from the estimate by less than 3 compete; the
			// nearest drawn point wins.
			if (Math.abs(value2.getStep() - result) < 3) {
				app.diagram.view.Point pos2b = connector.getPoint(side, i);
				// Connector points are in cells, so they are scaled by 21 and compared with the
				// pointer's offset from the widget centre.
				double distance = ControlFactory.distance(
						pos2b.getX()*21, pos2b.getY()*21,
						x5, y5);

				if (distance < min) {
					value = value2.getStep();
					min = distance;
				}
			}
		}
		// A match must lie less than one cell, 21 pixels, from the pointer.
		return (value >= 0 && min < 1.0*21) ? value : -1;
	}

	public Layout getItem5() {
		return getItem();
	}

	public void setItem(Layout item) {
		replaceItem(item);
	}
}
