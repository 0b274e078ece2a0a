/*
 * Builds one car from a car element by SAX events. begin creates the car from its attributes
 * through the context's track factory. startChildElement then either reads a child's data straight
 * from its attributes or hands a nested block to a sub-parser, and endElement and childFinished
 * store text values and sub-parser results on that car. The CarState field records which child is
 * open, so closing events know where a value belongs; only NONE accepts new top-level children,
 * and only INTERFACE accepts address children. When the car element itself closes, default vehicle
 * data and applyTo run on the car before the handler closes.
 */
package app.layout.xml;

import app.layout.model2.CarOption;
import app.layout.model2.CarType;
import app.layout.model2.Delay2;
import app.layout.model2.ElementId;
import app.layout.model2.FeedbackOffset;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.FeedbackType;
import app.layout.model2.Fuel;
import app.layout.model2.ImageFile;
import app.layout.model2.Locomotive2;
import app.layout.model2.MaintenanceTime;
import app.layout.model2.MassSimulation;
import app.layout.model2.RollingStockType;
import app.layout.model2.SpeedLimit;
import app.layout.model2.SpeedProfile;
import app.layout.model2.StopSelection;
import app.layout.model2.TrackFactory;
import app.layout.model2.TrackPiece2;
import loco.protocol.Address;
import app.collect.immutable.DurationUnit;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.SpeedUnit;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class CarParser extends DecoderAwareParser<TrackPiece2> {

	/**
	 * Tracks which child element is open; NONE means the parser sits directly inside the car
	 * element and waits for the next child.
	 */
	private enum CarState {

		NONE,

		DESCRIPTION,

		ID,

		OPTIONS,

		INTERFACE,

		ADDRESS,

		DECODER,

		CONFIGURATION,

		SPEED_CONTROL,

		SPEED_LIMIT,

		SPEED,

		ACCELERATION,

		DECELERATION,

		DELAY,

		LENGTH,

		FEEDBACK,

		IMAGE,

		FUNCTIONS,

		PERMISSIONS,

		MAINTENANCE,

		FUEL,

		ROUTES,

		ROUTE,

		LANE,

		TOTAL,

		COMMENT;

	}

	private final OptionCollection<CarOption> options;

	private final ConfigurationHandler configuration;

	private final TotalParser total;

	private final SpeedControlParser speedControl;

	private final FunctionsParser functions;

	private final FeedbackParser2 feedback;

	private final RouteResultParser routes;

	private final LanePermissionsParser permissions;

	private final TrackFactory factory;

	/**
	 * Starts at NONE and is set back to NONE by begin, by endElement for most children, and by
	 * childFinished once a sub-parser returns.
	 */
	private CarState state;

	/**
	 * Created by begin and null before it and after clear; every child branch dereferences it, so
	 * child events are only valid after begin.
	 */
	private TrackPiece2 car;

	public CarParser(ParseContext context) {
		super(context, 2);

		this.state = CarState.NONE;

		// Turns each option value into a CarOption constant by enum name; childFinished reads the
		// collected flags back.
		this.options = new OptionCollection<>(context, CarOption.class) {

			@Override
			protected CarOption parseValue(String value) {
				return parseEnum(getEnumClass(), value);
			}

		};

		this.configuration = new ConfigurationHandler(context);
		this.total = new TotalParser(context);

		this.speedControl = new SpeedControlParser(context);

		this.functions = new FunctionsParser(context, RollingStockType.CAR);

		this.feedback = new FeedbackParser2(context);

		this.routes = new RouteResultParser(context);

		this.permissions = new LanePermissionsParser(context);

		// Cars are created through the context's status object, which serves as the track factory
		// here.
		this.factory = getContext().getStatus();
	}

	public final TrackPiece2 getCar() {
		return car;
	}

	@Override
	public TrackPiece2 result() {
		return getCar();
	}

	@Override
	public void startChildElement(String element, Attributes atts) throws SAXException {

		// Any element that no branch accepts reaches unexpectedChild after the switch, including
		// every child opened in a state other than NONE or INTERFACE.
		switch (state) {
		case NONE:
			if ("description".equals(element)) {
				state = CarState.DESCRIPTION;
				return;
			}

			if ("id".equals(element)) {
				state = CarState.ID;
				return;
			}

			if ("options".equals(element)) {
				state = CarState.OPTIONS;
				enterChild(options, atts);
				return;
			}

			if ("interface".equals(element)) {
				state = CarState.INTERFACE;
				// The interface element only assigns the vehicle and reads its protocol here; its
				// address children are collected as text and stored on the car when interface
				// closes.
				assignVehicle(element, atts, car, true);
				parseProtocol(element, atts);
				return;
			}

			if ("decoder".equals(element)) {
				state = CarState.DECODER;
				assignDefaultVehicle(car);
				final ElementId id = parseIdRef(element, atts);
				final Address address = parseProtocol(element, atts);
				// The element id from the reference is stored only when it is set, while the
				// display address is stored in every case.
				if (id.isSet()) {
					car.setElementId(id);
				}

				car.setDisplay(address);
				return;
			}

			if ("configuration".equals(element)) {
				state = CarState.CONFIGURATION;
				enterChild(configuration, atts);
				return;
			}

			if ("length".equals(element)) {
				state = CarState.LENGTH;
				readUnit(element, atts);
				return;
			}

			if ("speed".equals(element)) {
				state = CarState.SPEED;

				// The max attribute defaults to 0 and is converted with the parsed unit before it
				// becomes a speed limit; speed and speed-limit write the same setter, so whichever
				// comes later in the document wins.
				final SpeedUnit speedUnit = parseSpeedUnit(element, atts);

				final float topSpeed = speedUnit.transform(XmlUtil.floatAttribute(element, atts, "max", 0f));
				car.setSpeedLimit(SpeedLimit.of(topSpeed));
				return;
			}

			if ("speed-limit".equals(element)) {
				state = CarState.SPEED_LIMIT;
				final SpeedLimit speedLimit = parseSpeedChange(element, atts);
				car.setSpeedLimit(speedLimit);
				return;
			}

			if ("acceleration".equals(element)) {
				state = CarState.ACCELERATION;
				final MassSimulation acceleration = parseDelay(element, atts);
				car.removeSignal(acceleration);
				return;
			}

			if ("deceleration".equals(element)) {
				state = CarState.DECELERATION;
				final MassSimulation deceleration = parseDelay(element, atts);
				car.addAspect(deceleration);
				return;
			}

			if ("delay".equals(element)) {
				state = CarState.DELAY;

				// Each direction falls back to the symmetric value, which itself defaults to 0;
				// for value="3" forward="5" the forward delay is 5 and the backward delay 3, both
				// passed through the default duration unit. This replaces any delay given as an
				// attribute of the car element.
				final DurationUnit unit = DurationUnit.DEFAULT;

				final float symmetric = XmlUtil.floatAttribute(element, atts, "value", 0f);

				final float forward = unit.transform(XmlUtil.floatAttribute(element, atts, "forward", symmetric));
				final float backward = unit.transform(XmlUtil.floatAttribute(element, atts, "backward", symmetric));

				car.setOwner(Delay2.of(forward, backward));
				return;
			}

			if ("feedback".equals(element)) {
				state = CarState.FEEDBACK;
				enterChild(feedback, atts);
				return;
			}

			if ("feedback-offset".equals(element)) {
				// Shares the FEEDBACK state with the feedback block but enters no sub-parser; it
				// stores a single offset at once, with type REED and front and rear 0 when absent,
				// each converted by the element's length unit.
				state = CarState.FEEDBACK;

				final LengthUnit unit = getDefaultUnit(element, atts);

				final FeedbackOffset offset = FeedbackOffset.of(
						XmlUtil.enumAttributeOrDefault(element, atts, "type", FeedbackType.REED),
						unit.transform(XmlUtil.floatAttribute(element, atts, "front", 0f)),
						unit.transform(XmlUtil.floatAttribute(element, atts, "rear", 0f))
				);

				car.setFeedbackOffsets(FeedbackOffsets.of(offset));
				return;
			}

			if ("comment".equals(element)) {
				state = CarState.COMMENT;
				return;
			}

			if ("functions".equals(element)) {
				state = CarState.FUNCTIONS;
				enterChild(functions, atts);
				return;
			}

			if ("speed-control".equals(element)) {
				state = CarState.SPEED_CONTROL;
				// The handler is pushed directly and then initialised with the car's current speed
				// steps; childFinished asks it for the profile using the same step count.
				context.pushHandler(speedControl);
				speedControl.initialize(atts, car.getSpeedSteps());
				return;
			}

			if ("permissions".equals(element)) {
				state = CarState.PERMISSIONS;
				parseChild(permissions, element, atts);
				return;
			}

			if ("image".equals(element)) {
				state = CarState.IMAGE;
				final ImageFile image = parseImage(atts);
				if (image != null) {
					car.setImage(image);
				}
				return;
			}

			if ("route".equals(element)) {
				state = CarState.ROUTE;
				final Locomotive2 nextRoute =
						lookupNamed(element, atts, getContext().getCache());
				// When no route with that name is found, the car keeps whatever routes it already
				// had.
				if (nextRoute != null) {
					car.setRoutes(StopSelection.of(nextRoute));
				}
				return;
			}

			if ("routes".equals(element)) {
				state = CarState.ROUTES;
				parseChild(routes, element, atts);
				return;
			}

			if ("maintenance".equals(element)) {
				state = CarState.MAINTENANCE;
				final int value = XmlUtil.requiredIntAttribute(element, atts, "period");
				car.addSignal(MaintenanceTime.of(value));
				return;
			}

			if ("fuel".equals(element)) {
				state = CarState.FUEL;
				final int start = XmlUtil.requiredIntAttribute(element, atts, "start");
				final int period = XmlUtil.requiredIntAttribute(element, atts, "period");
				// -1 marks a missing percentage; for percentage="40" without a derived attribute,
				// amount is 40 and relative is false, while an explicit derived attribute
				// overrides either default.
				final int amount = XmlUtil.intAttribute(element, atts, "percentage", -1);
				// without a percentage the fuel level is derived by default
				final boolean relative = XmlUtil.optionalBoolean(element, atts, "derived",
						amount < 0);

				car.setFuel(Fuel.of(start, period, amount, relative));
				return;
			}

			if ("total".equals(element)) {
				state = CarState.TOTAL;
				enterChild(total, atts);
				return;
			}

			break;

		case INTERFACE:
			if ("address".equals(element)) {
				state = CarState.ADDRESS;
				return;
			}

			break;

		default:
		}

		unexpectedChild(element);
	}

	@Override
	public void clear() {
		super.clear();

		this.car = null;
	}

	@Override
	public void endElement(String element, CharSequence value) throws SAXException {

		CarState nextState;

		// Text-bearing children store their value here; states whose data was already read when
		// the element opened, such as speed or fuel, simply return to NONE.
		switch (state) {
		case NONE:
			// Closing in NONE means the car element itself ends, so default vehicle data and
			// applyTo run on the finished car before closeIfMatches.
			assignDefaultVehicle(car);
			applyTo(car);
			closeIfMatches(element);
			return;

		case INTERFACE:
			// Stores the addresses gathered from the address children that preceded the closing
			// interface tag.
			car.setAddress(getAddresses());
			nextState = CarState.NONE;
			break;

		case DESCRIPTION:
			car.setDescription(XmlUtil.toText(element, value));
			nextState = CarState.NONE;
			break;

		case ID:
			readDecoderId(element, value);
			nextState = CarState.NONE;
			break;

		case LENGTH:
			car.setLength(readValue(element, value));
			nextState = CarState.NONE;
			break;

		case COMMENT:
			car.setComment(XmlUtil.textOf(element, value));
			nextState = CarState.NONE;
			break;

		case ADDRESS:
			addAddressText(element, value);
			// Returning to INTERFACE rather than NONE lets one interface hold several address
			// children, each added in turn.
			nextState = CarState.INTERFACE;
			break;

		default:
			nextState = CarState.NONE;
		}

		state = nextState;
	}

	@Override
	public String tagName() {
		return "car";
	}

	@Override
	public void begin(Attributes atts) throws SAXException {
		final String element = tagName();

		// Clearing first means nothing from an earlier car element carries over into this one.
		clear();

		final String name = XmlUtil.requiredStringAttribute(element, atts, "name");
		final String description = XmlUtil.stringAttribute(element, atts,
				"description", "");

		final CarType type = XmlUtil.enumAttributeOrDefault(element, atts,
				"type", CarType.DEFAULT);

		final boolean active = XmlUtil.optionalBoolean(element,
				atts, "active", true);

		car = factory
				.createTrack(name, description, type, active);

		// NaN marks an absent delay attribute, so an explicit delay of 0 is still stored as a
		// symmetric delay.
		final float delay = XmlUtil.floatAttribute(element, atts, "delay", Float.NaN);
		if (!Float.isNaN(delay)) {
			car.setOwner(Delay2.ofSymmetric(delay));
		}

		state = CarState.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		switch (state) {
		case OPTIONS:
			// The identity check applies a result only from the handler this state entered. The
			// state returns to NONE and super.childFinished runs either way.
			if (child == options) {
				car.setOptions(options.buildFlags());
			}
			state = CarState.NONE;
			break;

		case CONFIGURATION:
			if (child == configuration) {
				car.setControl(configuration.buildConfiguration());
			}
			state = CarState.NONE;
			break;

		case PERMISSIONS:
			if (child == permissions) {
				car.setPermissions(permissions.buildPermissions());
			}
			state = CarState.NONE;
			break;

		case FUNCTIONS:
			if (child == functions) {
				car.setPinTable(functions.buildFunctions());
			}
			state = CarState.NONE;
			break;

		case FEEDBACK:
			if (child == feedback) {
				car.setFeedbackOffsets(feedback.buildOffsets());
			}
			state = CarState.NONE;
			break;

		case SPEED_CONTROL:
			if (child == speedControl) {
				// Uses the speed steps as they stand when the block ends, which matches the value
				// passed to initialize when it opened.
				final int index = car.getSpeedSteps();
				final SpeedProfile profile = speedControl.getForwardSpeed(index);
				car.setSpeedProfile(profile);
			}
			state = CarState.NONE;
			break;

		case TOTAL:
			if (child == total) {
				final double distance = total.getDistance();
				final long time = total.getTime();
				// an all-zero total is not stored
				if (distance == 0.0d && time == 0L) {
					state = CarState.NONE;
					break;
				}

				// moveTo receives the total distance and time only when at least one of them is
				// non-zero.
				car.moveTo(distance, time);
			}
			state = CarState.NONE;
			break;

		case ROUTES:
			if (child == routes) {
				car.setRoutes(routes.buildResult());
			}
			state = CarState.NONE;
			break;

		default:
		}

		// Runs for every state, including those with nothing to store.
		super.childFinished(child);
	}

}
