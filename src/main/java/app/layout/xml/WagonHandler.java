/*
 * Builds one wagon object from a wagon XML element. begin creates the wagon through the settings
 * store from the element's attributes. startChildElement and endElement then move a state field
 * through the child elements, copying their attributes or text into the wagon. Nested handlers for
 * options, configuration, functions and feedback report their results back in childFinished. The
 * wagon's own end tag finalises the object, and result returns it.
 */
package app.layout.xml;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.SpeedUnit;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;
import app.model.Category;
import app.layout.model2.ElementId;
import app.layout.model2.ImageFile;
import app.layout.model2.LaneOccupancy;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteStore;
import app.layout.model2.SpeedLimit;
import app.layout.model2.VehicleEvent;
import app.layout.model2.VehicleSide;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.RollingStockType;
import app.layout.model2.WagonType;
import loco.protocol.DecoderType;
import loco.protocol.ProtocolType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class WagonHandler extends DecoderAwareParser<RouteLink> {

	/**
	 * Wagon under construction; it is null after clear and until begin creates it, so child
	 * callbacks need begin to have run first.
	 */
	private RouteLink wagon;

	/**
	 * Tracks which child element is open; NONE means directly inside the wagon element, so an end
	 * tag seen in NONE is the wagon's own.
	 */
	private ParseState state = ParseState.NONE;

	private final OptionCollection<VehicleEvent> options;

	private final ConfigurationHandler configuration;

	private final RouteStore factory;

	private final FunctionsParser functions;

	private final PermissionsParser permissions;

	private final FeedbackParser2 feedback;

	public WagonHandler(ParseContext context) {
		super(context,2);
		// Options are parsed as VehicleEvent enum names, collected by the nested handler and
		// turned into a flag set in childFinished.
		this.options = new OptionCollection<VehicleEvent>(context,VehicleEvent.class) {

			@Override
			protected VehicleEvent parseValue(String value) {
				return EnumFlagsParser.parseEnum(getEnumClass(),value);
			}
		};
		this.configuration = new ConfigurationHandler(context);
		this.functions = new FunctionsParser(context,FunctionCatalog.forType(RollingStockType.WAGON),32);
		this.feedback = new FeedbackParser2(context);
		this.permissions = new PermissionsParser(context);
		// The settings object serves as the store that creates the wagon in begin.
		this.factory = getContext().getSettings();
	}

	/**
	 * Runs at the wagon end tag and removes DETECTED after childFinished has already used it to
	 * set feedback offsets; setOptions is skipped when without returns the same set instance.
	 */
	private void syncDetectedFlag() {
		BitEnumSet<VehicleEvent> oldFlags = this.wagon.getItems();
		BitEnumSet<VehicleEvent> flags = oldFlags.without(VehicleEvent.DETECTED);
		if (oldFlags==flags) {
			return;
		}
		this.wagon.setOptions(flags);
	}

	@Override
	public RouteLink result() {
		return this.wagon;
	}

	@Override
	public void startChildElement(String child, Attributes merged) throws SAXException {
		// Direct children are recognised only in NONE, and inside INTERFACE only address is
		// allowed. Every other combination falls through to unexpectedChild.
		switch (this.state) {
		case NONE: {
			if ("description".equals(child)) {
				this.state = ParseState.DESCRIPTION;
				return;
			}
			if ("id".equals(child)) {
				this.state = ParseState.ID;
				readMode(child,merged);
				return;
			}
			if ("options".equals(child)) {
				this.state = ParseState.OPTIONS;
				enterChild(this.options,merged);
				return;
			}
			if ("interface".equals(child)) {
				this.state = ParseState.INTERFACE;
				// The interface element binds the wagon as a vehicle and reads its address
				// attribute; nested address elements add more addresses through the ADDRESS state.
				assignVehicle(child,merged,this.wagon,true);
				addAddressAttribute(child,merged);
				return;
			}
			if ("length".equals(child)) {
				this.state = ParseState.LENGTH;
				readUnit(child,merged);
				return;
			}
			if ("image".equals(child)) {
				this.state = ParseState.IMAGE;
				ImageFile image = parseImage(merged);
				if (image != null) {
					this.wagon.setImage(image);
				}
				return;
			}
			if ("feedback".equals(child)) {
				this.state = ParseState.FEEDBACK;
				enterChild(this.feedback,merged);
				return;
			}
			if ("feedback-offset".equals(child)) {
				this.state = ParseState.FEEDBACK;
				// Offsets are replaced only when the wagon already has some. Front and rear
				// default to 0 and are converted through the element's length unit before the
				// occupancy settings map them.
				if (!this.wagon.getFeedbackOffsets().isEmpty()) {
					LaneOccupancy occupancy = getContext().getResources().getSettings2();
					LengthUnit unit = getDefaultUnit(child,merged);
					float frontOffset = unit.transform(XmlUtil.floatAttribute(child,merged,"front",0.0F));
					float backOffset = unit.transform(XmlUtil.floatAttribute(child,merged,"rear",0.0F));
					this.wagon.setFeedbackOffsets(occupancy.forPosition(frontOffset,backOffset));
				}
				return;
			}
			if ("comment".equals(child)) {
				this.state = ParseState.COMMENT;
				return;
			}
			if ("speed".equals(child)) {
				this.state = ParseState.SPEED;
				SpeedUnit unit = parseSpeedUnit(child,merged);
				// A missing max attribute gives a limit of 0 after unit conversion.
				float speed = XmlUtil.floatAttribute(child,merged,"max",0.0F);
				this.wagon.setSpeedLimit(SpeedLimit.of(unit.transform(speed)));
				return;
			}
			if ("speed-limit".equals(child)) {
				this.state = ParseState.SPEED_LIMIT;
				SpeedLimit speedLimit = parseSpeedChange(child,merged);
				this.wagon.setSpeedLimit(speedLimit);
				return;
			}
			if ("decoder".equals(child)) {
				this.state = ParseState.DECODER;
				assignDefaultVehicle(this.wagon);
				// An unset id leaves the wagon's element id unchanged; the protocol, direction and
				// old-style flags together select the decoder rule.
				ElementId id = parseIdRef(child,merged); // optional
				ProtocolType protocol = XmlUtil.enumAttributeOrDefault(child,merged,"protocol",ProtocolType.NONE);
				boolean direction = XmlUtil.optionalBoolean(child,merged,"direction",false);
				boolean oldStyle = XmlUtil.optionalBoolean(child,merged,"old",false);
				DecoderType rule = DecoderType.forProtocol(protocol,direction,oldStyle);
				if (id.isSet()) {
					this.wagon.setElementId(id);
				}
				this.wagon.applyRule(rule);
				return;
			}
			if ("configuration".equals(child)) {
				this.state = ParseState.CONFIGURATION;
				enterChild(this.configuration,merged);
				return;
			}
			if ("functions".equals(child)) {
				this.state = ParseState.FUNCTIONS;
				enterChild(this.functions,merged);
				return;
			}
			if ("permissions".equals(child)) {
				this.state = ParseState.PERMISSIONS;
				parseChild(this.permissions,child,merged);
				return;
			}
			break;
		}
		case INTERFACE: {
			if ("address".equals(child)) {
				this.state = ParseState.ADDRESS;
				return;
			}
			break;
		} // case
		default:
			break;
		} // switch
		unexpectedChild(child);
	}

	@Override
	public void clear() {
		super.clear();
		this.wagon = null;
	}

	@Override
	public void endElement(String localName, CharSequence text) throws SAXException {
		ParseState nextState = ParseState.NONE;
		switch (this.state) {
		case NONE: {
			// Reached only at the wagon's own end tag. The order is fixed: first defaults for a
			// set decoder rule, then DETECTED removal, then applyTo, then closing the handler.
			if (!this.wagon.getRule().isNone()) {
				assignDefaultVehicle(this.wagon);
			}
			syncDetectedFlag();
			applyTo(this.wagon);
			closeIfMatches(localName);
			return;
		}
		case INTERFACE: {
			this.wagon.setAddress(getAddresses());
			break;
		}
		case DESCRIPTION: {
			this.wagon.setDescription(XmlUtil.toText(localName,text));
			break;
		}
		case ID: {
			readDecoderId(localName,text);
			break;
		}
		case LENGTH: {
			this.wagon.setLength(readValue(localName,text));
			break;
		}
		case COMMENT: {
			this.wagon.setComment(XmlUtil.textOf(localName,text));
			break;
		}
		// After an address the state returns to INTERFACE, so further address elements are
		// accepted. Every other case returns to NONE, which also closes elements without text,
		// such as image or speed.
		case ADDRESS: {
			addAddressText(localName,text);
			nextState = ParseState.INTERFACE;
			break;
		}
		default: {
			break;
		}
		}
		this.state = nextState;
	}

	@Override
	public String tagName() {
		return "wagon";
	}

	@Override
	public void begin(Attributes merged) throws SAXException {
		// clear comes first so nothing of a previous wagon survives. Name is required; active
		// defaults to true, type to UNKNOWN, gauge to DEFAULT and cabin to NONE.
		String tag = tagName();
		clear();
		String name = XmlUtil.requiredStringAttribute(tag,merged,"name");
		String desc = XmlUtil.stringAttribute(tag, merged, "description", "");
		boolean visible = XmlUtil.optionalBoolean(tag,merged,"active",true);
		WagonType type = XmlUtil.enumAttributeOrDefault(tag,merged,"type",WagonType.UNKNOWN);
		Category category = XmlUtil.enumAttributeOrDefault(tag,merged,"gauge",Category.DEFAULT);
		VehicleSide cabin = XmlUtil.enumAttributeOrDefault(tag,merged,"cabin",VehicleSide.NONE);
		this.wagon = this.factory.createRoute(name,desc,visible);
		this.wagon.connectTo(type);
		this.wagon.setGraph(category);
		this.wagon.setReservation(cabin);
		this.state = ParseState.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		switch (this.state) {
		case OPTIONS: {
			// The identity check stores only the expected nested handler's result. The state
			// returns to NONE either way before the superclass is notified.
			if (child == this.options) {
				BitEnumSet<VehicleEvent> flags = this.options.buildFlags();
				this.wagon.setOptions(flags);
				// DETECTED sets summary feedback offsets, and CONTROL overrides the cabin
				// attribute from begin with BOTH.
				if (flags.contains(VehicleEvent.DETECTED)) {
					LaneOccupancy occupancy = getContext().getResources().getSettings2();
					this.wagon.setFeedbackOffsets(occupancy.summary());
				}
				if (flags.contains(VehicleEvent.CONTROL)) {
					this.wagon.setReservation(VehicleSide.BOTH);
				}
			}
			this.state = ParseState.NONE;
			break;
		}
		case CONFIGURATION: {
			if (child == this.configuration) {
				this.wagon.setControl(this.configuration.buildConfiguration());
			}
			this.state = ParseState.NONE;
			break;
		}
		case PERMISSIONS: {
			if (child == this.permissions) {
				this.wagon.setLayout(this.permissions.buildPermissions());
			}
			this.state = ParseState.NONE;
			break;
		}
		case FEEDBACK: {
			if (child == this.feedback) {
				this.wagon.setFeedbackOffsets(this.feedback.buildOffsets());
			}
			this.state = ParseState.NONE;
			break;
		}
		case FUNCTIONS: {
			if (child == this.functions) {
				this.wagon.setPinTable(this.functions.buildFunctions());
			}
			this.state = ParseState.NONE;
			break;
		}
		default: {
			break;
		}
		} // switch
		super.childFinished(child);
	}

	/**
	 * One state for each child element of wagon, plus ADDRESS for the element nested inside
	 * interface.
	 */
	private static enum ParseState {

		NONE,
		DESCRIPTION,
		ID,
		OPTIONS,
		INTERFACE,
		ADDRESS,
		DECODER,
		CONFIGURATION,
		TYPE,
		LENGTH,
		FEEDBACK,
		IMAGE,
		SPEED,
		SPEED_LIMIT,
		FUNCTIONS,
		PERMISSIONS,
		COMMENT;

	}

}
