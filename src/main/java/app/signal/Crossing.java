/*
 * Crossing element that keeps its crossing type, length model, state feedback sensors and
 * reservation limit as decoder properties, seeded in the constructor. The reservation limit
 * defaults to 1, and getEntryCount reads it back. Integer states map to CrossingState values.
 * getHandler, getDevice and getIndicator all return the stored crossing type. canEnter decides
 * entry by checking the current sensor set against the requested service.
 */
package app.signal;

import app.layout.model2.CrossingState;
import app.layout.model2.CrossingType;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DeviceType;
import app.layout.model2.ElementSet;
import app.layout.model2.Junction2;
import app.layout.model2.LengthModel;
import app.layout.model2.ObjectType;

public class Crossing extends FeedbackItem implements Junction2
{
	/**
	 * Initial RESERVATION_LIMIT; setIndex overwrites it.
	 */
	protected static final Integer DEFAULT_RESERVATION_LIMIT = 1;

	protected Crossing(String serial, String id, ObjectType service, CrossingType type) {
		super(serial, id, service, type.getKind());
		storeValue(DecoderProperty.CROSSING_TYPE, type);
		storeValue(DecoderProperty.LENGTHS, LengthModel.EMPTY);
		storeValue(DecoderProperty.STATE_FEEDBACKS, ElementSet.EMPTY);
		storeValue(DecoderProperty.RESERVATION_LIMIT,  DEFAULT_RESERVATION_LIMIT);
	}

	@Override
	public final void addEntry(LengthModel track) {
		putValue(DecoderProperty.LENGTHS, track);
	}

	@Override
	public final ElementSet getItemSet() {
		return getValue2(DecoderProperty.STATE_FEEDBACKS, ElementSet.class);
	}

	@Override
	public final ObjectType getNodeAt(int state) {
		// State numbers are converted by CrossingState.fromValue, matching the class given by
		// getNodeType.
		return CrossingState.fromValue(state);
	}

	@Override
	public final DeviceType getType() {
		return DeviceType.CROSSING;
	}

	@Override
	public final void setItemSet(ElementSet sensors) {
		putValue(DecoderProperty.STATE_FEEDBACKS, sensors);
	}

	@Override
	public final boolean canEnter(ObjectType service) {
		// The decision depends only on the sensors stored under STATE_FEEDBACKS at the time of the
		// call.
		return hasFeedbackMismatch(getItemSet(), service);
	}

	@Override
	public final CrossingType getHandler() {
		return getValue2(DecoderProperty.CROSSING_TYPE, CrossingType.class);
	}

	@Override
	public final CrossingType getDevice() {
		return getHandler();
	}

	@Override
	public final CrossingType getIndicator() {
		return getHandler();
	}

	@Override
	public final Class<? extends ObjectType> getNodeType() {
		return CrossingState.class;
	}

	@Override
	public final int getEntryCount() {
		// Reads the reservation limit, not a count of stored entries.
		return getInt(DecoderProperty.RESERVATION_LIMIT);
	}

	@Override
	public final LengthModel getEntry() {
		return getValue2(DecoderProperty.LENGTHS, LengthModel.class);
	}

	@Override
	public final void setIndex(int limit) {
		putInt(DecoderProperty.RESERVATION_LIMIT,  limit);
	}
}
