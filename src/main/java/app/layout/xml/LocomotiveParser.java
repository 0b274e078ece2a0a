/*
 * Builds a Train from a locomotive element. begin creates the locomotive through the context
 * registry, using the opening tag's attributes. Each child then does one of three things: it sets
 * a property straight from its attributes, leaves text for endElement to read, or is delegated to
 * a sub-parser whose result childFinished applies. state records which child is open and returns
 * to NONE when that child ends. When the locomotive element itself closes, a default vehicle is
 * assigned, the DETECTED option is removed, decoder data gathered by the base class is applied,
 * and the collected addresses are set.
 */
package app.layout.xml;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.DurationUnit;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.SpeedUnit;
import app.layout.model2.Address3;
import app.layout.model2.DetectionType2;
import app.layout.model2.Delay2;
import app.layout.model2.Direction;
import app.layout.model2.ElementId;
import app.layout.model2.EntryFactory;
import app.layout.model2.Fuel;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.ImageFile;
import app.layout.model2.LaneOccupancy;
import app.layout.model2.LocomotiveType;
import app.layout.model2.MaintenanceTime;
import app.layout.model2.MassSimulation;
import app.layout.model2.Polarity;
import app.layout.model2.RollingStockType;
import app.layout.model2.SpeedLimit;
import app.layout.model2.SpeedProfile;
import app.layout.model2.Train;
import app.layout.model2.VehicleSide;
import loco.protocol.Address;
import app.model.Category;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/// Parser for [Train] values
public final class LocomotiveParser extends DecoderAwareParser<Train> {

	/// Enumeration of parsing states
	private enum LocomotiveParseState {

		NONE,
		DESCRIPTION,
		ID,
		OPTIONS,
		INTERFACE,
		ADDRESS,
		DECODER,
		CONFIGURATION,
		SPEED_CONTROL,
		SPEED,
		SPEED_LIMIT,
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
		TOTAL,
		COMMENT
	}

	/**
	 * NONE accepts new children; INTERFACE also accepts address children, each of which moves
	 * state to ADDRESS and back.
	 */
	private LocomotiveParseState state;

	/// Session to create locomotive
	private final EntryFactory session;

	/// Options parser
	private final OptionCollection<DetectionType2> optionsParser;

	/// Configuration parser
	private final ConfigurationHandler configurationParser;

	/// Parser for function descriptors
	private final FunctionsParser functionsParser;

	/// Parser for driven distance/time
	private final TotalParser totalParser;

	/// Parser for speed controls
	private final SpeedControlParser speedControlParser;

	/// Parser for feedback
	private final FeedbackParser2 feedbackParser;

	/// Parser for permissions
	private final PermissionsParser permissionsParser;

	/// The locomotive being parsed
	private Train locomotive;


	public LocomotiveParser(ParseContext context) {
		super(context, 4);

		state = LocomotiveParseState.NONE;
		optionsParser = new OptionCollection<DetectionType2>(context, DetectionType2.class) {

			@Override
			protected DetectionType2 parseValue(String option) {
				return EnumFlagsParser.parseEnum(getEnumClass(), option);
			}
		};
		configurationParser = new ConfigurationHandler(context);
		functionsParser = new FunctionsParser(context, FunctionCatalog.forType(RollingStockType.LOCOMOTIVE), 32);
		totalParser = new TotalParser(context);
		speedControlParser = new SpeedControlParser(context);
		feedbackParser = new FeedbackParser2(context);
		permissionsParser = new PermissionsParser(context);
		// The factory comes from the context registry, and begin calls create on it for every
		// locomotive.
		session = getContext().getRegistry();
	}


	/**
	 * Removes DETECTED from the locomotive's options, skipping setOptions when without returns the
	 * same set instance. It runs at close, after an options child may already have used DETECTED
	 * to fill the feedback offsets.
	 */
	private void updateDetected() {
		BitEnumSet<DetectionType2> flags = locomotive.getItems();
		BitEnumSet<DetectionType2> updated = flags.without(DetectionType2.DETECTED);
		if (flags != updated)
			locomotive.setOptions(updated);
	}

	public final Train getLocomotive() {
		return locomotive;
	}

	@Override
	public Train result() {
		return getLocomotive();
	}

	@Override
	public void startChildElement(String element, Attributes meta) throws SAXException {
		BaseElementParser<?> parser;

		switch (state) {
		case NONE:
			// Every branch that writes to locomotive relies on begin having created it.
			if ("description".equals(element)) {
				state = LocomotiveParseState.DESCRIPTION;
				return;
			} else if ("id".equals(element)) {
				state = LocomotiveParseState.ID;
				readMode(element, meta);
				return;
			} else if ("options".equals(element)) {
				state = LocomotiveParseState.OPTIONS;
				parser = optionsParser;
			} else if ("interface".equals(element)) {
				state = LocomotiveParseState.INTERFACE;
				// interface assigns the vehicle and takes an address attribute; its nested address
				// elements then add text addresses in endElement.
				assignVehicle(element, meta, locomotive, true);
				addAddressAttribute(element, meta);
				return;
			} else if ("length".equals(element)) {
				state = LocomotiveParseState.LENGTH;
				readUnit(element, meta);
				return;
			} else if ("feedback".equals(element)) {
				state = LocomotiveParseState.FEEDBACK;
				parser = feedbackParser;
			} else if ("feedback-offset".equals(element)) {
				state = LocomotiveParseState.FEEDBACK;

				// Offsets come from this element only when none are set yet, so an earlier
				// feedback child or an options child with DETECTED takes precedence. A missing
				// front or rear defaults to 0 before unit conversion.
				if (locomotive.getFeedbackOffsets().isEmpty()) {
					LaneOccupancy occupancy = getContext().getResources().getSettings2();

					LengthUnit unit = getDefaultUnit(element, meta);
					float front = unit.transform(XmlUtil.floatAttribute(element, meta, "front", 0.0f));
					float rear  = unit.transform(XmlUtil.floatAttribute(element, meta, "rear", 0.0f));

					locomotive.setFeedbackOffsets(occupancy.forPosition(front, rear));
				}
				return;
			} else if ("speed".equals(element)) {
				state = LocomotiveParseState.SPEED;
				SpeedUnit unit = parseSpeedUnit(element, meta);
				// Both values go through the same unit, and a missing max or max-backward becomes
				// 0 before conversion.
				locomotive.setSpeedLimit(SpeedLimit.of(
						unit.transform(XmlUtil.floatAttribute(element, meta, "max", 0.0f)),
						unit.transform(XmlUtil.floatAttribute(element, meta, "max-backward", 0.0f))));
				return;
			} else if ("speed-limit".equals(element)) {
				state = LocomotiveParseState.SPEED_LIMIT;
				SpeedLimit limit = parseSpeedChange(element, meta);
				locomotive.setSpeedLimit(limit);
				return;
			} else if ("acceleration".equals(element)) {
				state = LocomotiveParseState.ACCELERATION;

				// acceleration and deceleration are both read by parseDelay and differ only in
				// which locomotive method receives the result.
				MassSimulation sim = parseDelay(element, meta);
				locomotive.removeSignal(sim);
				return;
			} else if ("deceleration".equals(element)) {
				state = LocomotiveParseState.DECELERATION;

				MassSimulation sim = parseDelay(element, meta);
				locomotive.addAspect(sim);
				return;
			} else if ("delay".equals(element)) {
				state = LocomotiveParseState.DELAY;
				DurationUnit unit = parseTimeUnit(element, meta, DurationUnit.DEFAULT);
				// value is the fallback for each direction: value=2 with forward=3 gives forward 3
				// and backward 2, both then converted by unit. This replaces any delay set from
				// the opening tag.
				float value     = XmlUtil.floatAttribute(element, meta, "value", 0.0f);
				locomotive.setOwner(Delay2.of(
						unit.transform(XmlUtil.floatAttribute(element, meta, "forward", value)),
						unit.transform(XmlUtil.floatAttribute(element, meta, "backward", value))));
				return;
			} else if ("comment".equals(element)) {
				state = LocomotiveParseState.COMMENT;
				return;
			} else if ("decoder".equals(element)) {
				state = LocomotiveParseState.DECODER;

				// Assign default vehicle
				assignDefaultVehicle(locomotive);

				// The decoder id is applied only when it is set, while the protocol address is
				// always stored.
				ElementId decoder = parseIdRef(element, meta);
				Address address = parseProtocol(element, meta);

				if (decoder.isSet())
					locomotive.setElementId(decoder);
				locomotive.setDisplay(address);

				// Set kickstart for analog control (the start pulse of a DC motor)
				if (address.protocol().isAnalog()) {
					int kickstart = XmlUtil.intAttribute(element, meta, "kickstart", 0);
					locomotive.setCarCount(kickstart);
				}

				return;
			} else if ("configuration".equals(element)) {
				state = LocomotiveParseState.CONFIGURATION;
				parser = configurationParser;
			} else if ("functions".equals(element)) {
				state = LocomotiveParseState.FUNCTIONS;
				// Addresses on the functions tag go into the same collection as interface
				// addresses before the functions parser takes over.
				addAddressAttribute(element, meta);
				parser = functionsParser;
			} else if ("speed-control".equals(element)) {
				state  = LocomotiveParseState.SPEED_CONTROL;
				// The handler is pushed before initialize, which receives the locomotive's
				// speed-step count at this point; childFinished reads the count again to build
				// both profiles.
				context.pushHandler(speedControlParser);
				speedControlParser.initialize(meta, locomotive.getSpeedSteps());
				return;
			} else if ("permissions".equals(element)) {
				state = LocomotiveParseState.PERMISSIONS;
				parseChild(permissionsParser, element, meta);
				return;
			} else if ("image".equals(element)) {
				state = LocomotiveParseState.IMAGE;
				ImageFile image = parseImage(meta);
				if (image != null)
					locomotive.setImage(image);
				return;
			} else if ("maintenance".equals(element)) {
				state = LocomotiveParseState.MAINTENANCE;
				int period = XmlUtil.requiredIntAttribute(element, meta, "period");
				locomotive.addSignal(MaintenanceTime.of(period));
				return;
			} else if ("fuel".equals(element)) {
				state = LocomotiveParseState.FUEL;
				int start       = XmlUtil.requiredIntAttribute(element, meta, "start");
				int period      = XmlUtil.requiredIntAttribute(element, meta, "period");
				// A missing percentage becomes -1, and derived then defaults to true;
				// percentage=40 with no derived attribute gives false.
				int perc        = XmlUtil.intAttribute(element, meta, "percentage", -1);
				boolean derived = XmlUtil.optionalBoolean(element, meta, "derived", (perc < 0) ? true : false);
				locomotive.setFuel(Fuel.of(start, period, perc, derived));
				return;
			} else if ("total".equals(element)) {
				state = LocomotiveParseState.TOTAL;
				parser = totalParser;
			} else
				break;

			// Only options, feedback, configuration, functions and total reach this shared call;
			// every other branch returns or pushes its handler itself.
			enterChild(parser, meta);
			return;

		case INTERFACE:
			if ("address".equals(element)) {
				// Each address child is read as text when it ends, and state then goes back to
				// INTERFACE, so several addresses may follow.
				state = LocomotiveParseState.ADDRESS;
				return;
			}
			break;

		default:
			break;
		}

		// Reached for unknown children, for anything other than address inside interface, and for
		// any element nested in a child that has no handler.
		unexpectedChild(element);
	}

	@Override
	public void clear() {
		super.clear();
		// super.clear resets whatever the base class holds before the locomotive reference is
		// dropped.
		locomotive = null;
	}

	@Override
	public void endElement(String element, CharSequence text) throws SAXException {
		switch (state) {
		case NONE:
			// Assign default vehicle
			assignDefaultVehicle(locomotive);

			// Update detected flag
			updateDetected();

			// applyTo runs after the default-vehicle and DETECTED steps and before setAddress, and
			// closeIfMatches then ends the element.
			applyTo(locomotive);

			locomotive.setAddress(getAddresses());

			closeIfMatches(element);
			return;

		case ADDRESS:
			addAddressText(element, text);
			// Returning to INTERFACE rather than NONE keeps further address children valid.
			state = LocomotiveParseState.INTERFACE;
			return;

		case ID:
			// ID, DESCRIPTION, COMMENT and LENGTH read their values from the text at close; every
			// other child state just returns to NONE after the switch.
			readDecoderId(element, text);
			break;

		case DESCRIPTION:
			locomotive.setDescription(XmlUtil.toText(element, text));
			break;

		case COMMENT:
			locomotive.setComment(XmlUtil.textOf(element, text));
			break;

		case LENGTH:
			locomotive.setLength(readValue(element, text));
			break;

		default:
			break;
		}
		state = LocomotiveParseState.NONE;
	}

	@Override
	public String tagName() {
		return "locomotive";
	}

	@Override
	public void begin(Attributes meta) throws SAXException {
		String element = tagName();
		// clear runs before any attribute is read, so a reused parser starts without the previous
		// locomotive.
		clear();

		// Obtain name and type
		String name = XmlUtil.requiredStringAttribute(element, meta, "name");
		String desc = XmlUtil.stringAttribute(element, meta, "description", "");
		boolean active = XmlUtil.optionalBoolean(element, meta, "active", true);

		LocomotiveType type = XmlUtil.requiredEnumAttribute(
				LocomotiveType.class,
				element, meta, "type");

		// Obtain gauge
		Category gauge = XmlUtil.enumAttributeOrDefault(element, meta, "gauge", Category.DEFAULT);

		// Obtain cabin side
		VehicleSide side = XmlUtil.enumAttributeOrDefault(element, meta, "cabin", VehicleSide.BOTH);

		Polarity polarity = XmlUtil.enumAttributeOrDefault(element, meta, "polarity", Polarity.NORMAL);
		Direction direction = XmlUtil.enumAttributeOrDefault(element, meta, "direction", Direction.FORWARD);

		// Create locomotive
		locomotive = session.create(name, desc, type, active, direction);
		locomotive.setGraph(gauge);
		locomotive.setReservation(side);
		locomotive.setTimetable(polarity);

		Address3 id = XmlUtil.idAttribute(element, meta);
		// The id attribute is applied only when present.
		if (id.isPresent()) {
			locomotive.setId(id);
		}

		// NaN marks an absent delay attribute, so a given value such as 1.5 becomes the same delay
		// in both directions; a later delay child can still replace it.
		float delay = XmlUtil.floatAttribute(element, meta, "delay", Float.NaN);
		if (!Float.isNaN(delay)) {
			locomotive.setOwner(Delay2.ofSymmetric(delay));
		}

		state = LocomotiveParseState.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		switch (state) {
		case OPTIONS:
			if (child == optionsParser) {
				BitEnumSet<DetectionType2> flags = optionsParser.buildFlags();
				locomotive.setOptions(flags);
				// DETECTED replaces the feedback offsets with the occupancy summary, and
				// updateDetected removes the flag itself again at close.
				if (flags.contains(DetectionType2.DETECTED)) {
					LaneOccupancy occupancy = getContext().getResources().getSettings2();
					locomotive.setFeedbackOffsets(occupancy.summary());
				}
			}
			break;

		case CONFIGURATION:
			if (child == configurationParser)
				locomotive.setControl(configurationParser.buildConfiguration());
			break;

		case PERMISSIONS:
			if (child == permissionsParser)
				locomotive.setLayout(permissionsParser.buildPermissions());
			break;

		case FEEDBACK:
			if (child == feedbackParser) {
				locomotive.setFeedbackOffsets(feedbackParser.buildOffsets());
			}
			break;

		case FUNCTIONS:
			if (child == functionsParser)
				locomotive.setPinTable(functionsParser.buildFunctions());
			break;

		case SPEED_CONTROL:
			if (child == speedControlParser) {
				// Both profiles are built for the current speed-step count and attached one per
				// direction.
				int speedSteps = locomotive.getSpeedSteps();
				SpeedProfile forward = speedControlParser.getForwardSpeed(speedSteps);
				SpeedProfile backward = speedControlParser.getBackwardSpeed(speedSteps);
				locomotive.attach(forward, Direction.FORWARD);
				locomotive.attach(backward, Direction.BACKWARD);
			}
			break;

		case TOTAL:
			if (child == totalParser) {
				double dist = totalParser.getDistance();
				long time = totalParser.getTime();
				// moveTo runs only when a distance or a time was read, so 0 and 0 leave the totals
				// untouched.
				if (dist != 0.0 || time != 0)
					locomotive.moveTo(dist, time);
			}
			break;

		default:
			break;
		}
		// state returns to NONE for every finished child, including any not matched above, before
		// the base class is notified.
		state = LocomotiveParseState.NONE;
		super.childFinished(child);
	}

}
