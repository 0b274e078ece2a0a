package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import c.a.n.e.table.NodeRef;
import app.model.Scale;

/**
 * A drivable piece on the track with a length.
 */
public interface TrackSection extends Lockable {

	/**
	 * Returns the holder object in which this element is maintained.
	 * 
	 * @return the holder of this element
	 */
	@Override
	ClearableHolder<? extends TrackSection> getElements();

	/**
	 * Length is read and written as a pair, and this interface fixes no unit.
	 */
	float getLength();

	void setLength(float l);

	Scale getDisplayInfo();

	NodeRef getLinks();

	NodeRef getSignalState();

}
