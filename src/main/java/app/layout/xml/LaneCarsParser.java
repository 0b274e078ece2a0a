/*
 * Parses a lane element into a CarList of CarPositions in the lane's direction. Cars can appear
 * directly or inside a feedback element. A car inside a feedback carries that feedback, and a
 * direct car carries none. Each car's name and position are read at its start tag, and the
 * CarPosition is appended at its end tag, after which the car fields are reset. begin resolves the
 * lane and its direction (default NEXT), and result builds the collected cars.
 */
package app.layout.xml;

import app.layout.model2.RailDevice;
import app.layout.model2.Signal3;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackSide;
import app.signal.CarList;
import app.signal.CarPosition;
import app.collect.immutable.ArrayBuilder;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LaneCarsParser extends
		BaseElementParser<CarList> {

	private enum LaneCarsState {

		NONE, CAR, FEEDBACK, FEEDBACK_CAR;
	}

	private RailDevice lane;
	private TrackSide direction;

	private Signal3 feedback;
	private final ArrayBuilder<CarPosition> cars;
	private TrackPiece2 car;

	/**
	 * Distance of the car that is currently open. It is NaN between cars.
	 */
	private double position;

	private LaneCarsState state;

	public LaneCarsParser(final ParseContext context) {
		super(context);
		cars = ArrayBuilder.create();
		state = LaneCarsState.NONE;
	}

	private void resetCar() {
		car = null;
		position = Double.NaN;
	}

	@Override
	public void startChildElement(String tag, Attributes attributes)
			throws SAXException {
		switch (state) {
		case NONE:
			if ("feedback".equals(tag)) {
				state = LaneCarsState.FEEDBACK;
				final String feedbackName = XmlUtil.stringAttribute(tag, attributes,
						"name", "");
				// An empty or missing name leaves feedback null, so the cars inside are recorded
				// without one.
				this.feedback = feedbackName.length() > 0 ?
						findFeedback(feedbackName) : null;
				return;
			}
			if ("car".equals(tag)) {
				state = LaneCarsState.CAR;
				this.car = requireNamed(tag, attributes,
						getContext().getStatus());

				final float x = XmlUtil.floatAttribute(tag, attributes,
						"position", Float.NaN);
				// The position attribute, NaN when missing, is converted into a distance using the
				// car just resolved.
				position = CarPosition.distanceOf(car, x);
				return;
			}
			break;

		case FEEDBACK:
			if ("car".equals(tag)) {
				state = LaneCarsState.FEEDBACK_CAR;
				this.car = requireNamed(tag, attributes,
						getContext().getStatus());

				final float x = XmlUtil.floatAttribute(tag, attributes,
						"position", Float.NaN);
				position = CarPosition.distanceOf(car, x);
				return;
			}
			break;

		default:
			break;
		}
		unexpectedChild(tag);
	}

	@Override
	public void clear() {
		lane = null;
		// Direction drops to NONE here. begin sets the NEXT default again for each lane element.
		direction = TrackSide.NONE;
		feedback = null;
		cars.clear();
		resetCar();
	}

	@Override
	public void endElement(String tag, CharSequence text)
			throws SAXException {
		switch (state) {
		case NONE:
			closeIfMatches(tag);
			break;

		case FEEDBACK:
			state = LaneCarsState.NONE;
			// Leaving a feedback group clears it, so later direct cars get no feedback.
			this.feedback = null;
			break;

		case CAR:
			final CarPosition car = CarPosition.of(this.car, null, position);
			cars.add(car);
			state = LaneCarsState.NONE;
			resetCar();
			break;

		case FEEDBACK_CAR:
			final CarPosition fbCar = CarPosition.of(this.car, feedback, position);
			cars.add(fbCar);
			// Returns to FEEDBACK rather than NONE, so further cars in the same group keep its
			// feedback.
			state = LaneCarsState.FEEDBACK;
			resetCar();
			break;
		}
	}

	@Override
	public String tagName() {
		return "lane";
	}

	@Override
	public void begin(Attributes attributes) throws SAXException {
		final String tag = tagName();
		final int count = XmlUtil.intAttribute(tag, attributes, "count", 0);
		// The lane itself is looked up by its name attribute in the context's tracker through
		// requireNamed.
		lane = requireNamed(tag, attributes, 
				getContext().getTracker());
		direction = XmlUtil.enumAttributeOrDefault(tag, attributes,
				"direction", TrackSide.NEXT);
		feedback = null;
		cars.reset(count);
		resetCar();
		state = LaneCarsState.NONE;
	}

	@Override
	public CarList result() {
		return buildCars();
	}

	public CarList buildCars() {
		final CarList carList = CarList.withCars(direction,
				cars.build());
		return carList;
	}

	/**
	 * @return the lane
	 */
	public RailDevice getLane() {
		return lane;
	}
}
