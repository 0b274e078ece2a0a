/*
 * Draws a lane signal by first binding its device to the visitor and then drawing the item.
 */
package app.diagram.view;

import app.layout.model2.SignalType;

/**
 * TrackWidget.
 */
public final class TrackWidget extends SignalItemBase<LaneModel> implements LaneTarget {

	/**
	 * TrackWidget.
	 * @param track SignalType
	 */
	public TrackWidget(SignalType track) {
		super(track);
	}

	@Override
	public void draw(ControlVisitor gc) {
		gc.deviceFor(this);
		drawItem(gc);
	}
}
