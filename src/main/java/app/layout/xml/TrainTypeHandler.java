/*
 * Reads one "train-type" element into a TrainType made by the context's DriverFactory from the
 * name, description and active attributes. Some children set a field from their text at the end
 * tag (description, id, comment). Others set fields straight from their attributes at start
 * (speed, speed-limit, reservation). The rest hand off to a nested parser whose result
 * childFinished stores (options, permissions). state records the open child and returns to NONE
 * when it closes, so children cannot nest.
 */
package app.layout.xml;

import app.collect.immutable.SpeedUnit;
import app.layout.model2.DriverFactory;
import app.layout.model2.Priority;
import app.layout.model2.SpeedLimit;
import app.layout.model2.TrainOption;
import app.layout.model2.TrainType;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class TrainTypeHandler extends BaseElementParser<TrainType> {

	private TrainType trainType;
	private ParseState state = ParseState.NONE;
	/**
	 * Options parser whose parseValue maps each option text to a TrainOption through parseEnum.
	 */
	private final OptionCollection<TrainOption> optionParser;
	private final PermissionsParser permissionsParser;
	private final DriverFactory trainTypeBuilder;
	
	private static enum ParseState {
		NONE, DESCRIPTION, ID, SPEED, SPEED_LIMIT, RESERVATION,
		OPTIONS, PERMISSIONS, COMMENT
	}
	
	public TrainTypeHandler(ParseContext context) {
		super(context);
		this.optionParser = new OptionCollection<TrainOption>(context, TrainOption.class) {
			@Override
			protected TrainOption parseValue(String value) {
				return EnumFlagsParser.parseEnum(getEnumClass(), value);
			}
		};
		this.permissionsParser = new PermissionsParser(context);
		// Taken from the context once, so every type built by this handler comes from the same
		// factory.
		this.trainTypeBuilder = getContext().getHistory();
	}

	@Override
	public void startChildElement(String localName, Attributes atts) throws SAXException {
		switch (state) {
		case NONE:
			ParseState next;
			if ("description".equals(localName)) {
				next = ParseState.DESCRIPTION;
			} else if ("comment".equals(localName)) {
				next = ParseState.COMMENT;
			} else if ("id".equals(localName)) {
				next = ParseState.ID;
			} else if ("speed".equals(localName)) {
				// The speed is converted from its unit before being stored as the limit, and a
				// missing "max" gives 0. "speed" and "speed-limit" both call setSpeedLimit, so
				// whichever comes later wins.
				state = ParseState.SPEED;
				String attr = localName;
				SpeedUnit unitFactor = parseSpeedUnit(attr, atts);
				float value = XmlUtil.floatAttribute(attr, atts, "max", 0);
				trainType.setSpeedLimit(SpeedLimit.of(unitFactor.transform(value)));
				return;
			} else if ("speed-limit".equals(localName)) {
				state = ParseState.SPEED_LIMIT;
				String attr = localName;
				trainType.setSpeedLimit(parseSpeedChange(attr, atts));
				return;
			} else if ("reservation".equals(localName)) {
				state = ParseState.RESERVATION;
				String attr = localName;
				// count is required, start defaults to 1 and priority defaults to
				// Priority.DEFAULT's value. For example, count="2" alone gives a reserved start
				// count of 1, a reservation count of 2 and the default priority.
				int reserved = XmlUtil.requiredIntAttribute(attr, atts, "count");
				int spacing = XmlUtil.intAttribute(attr, atts, "start", 1);
				int priValue = XmlUtil.intAttribute(attr, atts, "priority", Priority.DEFAULT.getValue());
				Priority pri = Priority.ofValue(priValue);
				trainType.setReservedStartCount(spacing);
				trainType.setReservationCount(reserved);
				trainType.setPriority(pri);
				return;
			} else if ("options".equals(localName)) {
				state = ParseState.OPTIONS;
				enterChild(optionParser, atts);
				return;
			} else if ("permissions".equals(localName)) {
				state = ParseState.PERMISSIONS;
				// The permissions result is stored only when childFinished sees this parser
				// finish.
				parseChild(permissionsParser, localName, atts);
				return;
			} else {
				break;
			}
			state = next;
			return;
		default:
			break;
		}
		unexpectedChild(localName);
	}

	@Override
	public void clear() {
		trainType = null;
	}

	@Override
	public void endElement(String tagName, CharSequence content) throws SAXException {
		switch (state) {
		case NONE:
			closeIfMatches(tagName);
			return;
		case DESCRIPTION:
			trainType.setDescription(XmlUtil.toText(tagName, content));
			break;
		case ID:
			trainType.setId(XmlUtil.parseIdentifier(tagName, content));
			break;
		case COMMENT:
			trainType.setComment(XmlUtil.textOf(tagName, content));
			break;
		// For these states the work happens at start or in childFinished, so reaching this point
		// only resets the state.
		default:
		case SPEED:
		case SPEED_LIMIT:
		case RESERVATION:
		case OPTIONS:
		case PERMISSIONS:
			break;
		}
		state = ParseState.NONE;
	}

	@Override
	public String tagName() {
		return "train-type";
	}
	
	@Override
	public void begin(Attributes atts) throws SAXException {
		String tagName = tagName();
		// Clearing first means that if reading the required "name" fails, result returns null
		// rather than an earlier type.
		clear();
		String label = XmlUtil.requiredStringAttribute(tagName, atts, "name");
		String description = XmlUtil.stringAttribute(tagName, atts, "description", "");
		boolean enabled = XmlUtil.optionalBoolean(tagName, atts, "active", true);
		DriverFactory trainTypeBuilder = this.trainTypeBuilder;
		trainType = trainTypeBuilder.createDriver(label, description, enabled);
		state = ParseState.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		switch (state) {
		case OPTIONS:
			// The result is taken only from the parser this handler opened, but the state is reset
			// for any finished child.
			if (child == optionParser) {
				trainType.setOptions(optionParser.buildFlags());
			}
			state = ParseState.NONE;
			break;
		case PERMISSIONS:
			if (child == permissionsParser) {
				trainType.setPermissions(permissionsParser.buildPermissions());
			}
			state = ParseState.NONE;
			break;
		default:
			break;
		}
		super.childFinished(child);
	}

	@Override
	public TrainType result() {
		return trainType;
	}
}
