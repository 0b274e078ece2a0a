/*
 * Builds one track item from a track element. begin creates it through the context's index with
 * name and description and sets its rhythm. Children set text fields, resolve named feedbacks, or
 * hand options and items blocks to sub-parsers. The selected attribute is held in the activation
 * field until the track element closes, and only then is the route state applied.
 */
package app.layout.xml;

import app.layout.model2.ItemManager;
import app.layout.model2.Signal3;
import app.layout.model2.RouteOption;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrainController;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class TrackParser extends BaseElementParser<TrainController> {

	private static final Logger logger = Logger
			.getLogger(TrackParser.class.getName());

	private static enum TrackState {

		NONE,

		DESCRIPTION,

		ID,

		OPTIONS,

		ITEMS,

		FEEDBACK,

		COMMENT;
	}

	private final OptionCollection<RouteOption> options;

	private final AccessoryItemsParser items;

	private final ItemManager trackFactory;

	private TrainController track;

	/**
	 * Pending route state: INACTIVE after clear, ACTIVE when selected is true, and stored on the
	 * track only in endElement.
	 */
	private TrackRouteState activation;

	private TrackState state;

	public TrackParser(ParseContext context) {
		super(context);

		this.state = TrackState.NONE;

		this.trackFactory = getContext().getIndex();

		this.options = new OptionCollection<>(context, RouteOption.class) {

			@Override
			protected RouteOption parseValue(String value) {
				return parseEnum(getEnumClass(), value);
			}

		};

		this.items = new AccessoryItemsParser(context);
	}

	@Override
	public void startChildElement(String element, Attributes atts) throws SAXException {
		switch (state) {
		case NONE:
			if ("description".equals(element)) {
				state = TrackState.DESCRIPTION;
				return;
			}

			// Matches any name ending in feedback, such as release-feedback or activate-feedback;
			// the named feedback must exist, or parsing stops with an invalid attribute error
			// after a severe log line.
			if (element.endsWith("feedback")) {
				state = TrackState.FEEDBACK;
				final String name = XmlUtil.requiredStringAttribute(element, atts, "name");

				final Signal3 target = findFeedback(name);

				if (target == null) {
					logger.severe("Feedback '" + name + "' does not exist.");
					throw XmlErrors.invalidAttributeValue(element, "name", name);
				}

				// The prefix picks the setter; a name matching neither prefix, such as plain
				// feedback, is checked for existence but not stored.
				if (element.startsWith("release")) {
					track.setReleaseFeedback(target);
					return;
				}

				if (element.startsWith("activate")) {
					track.setActivateFeedback(target);
				}
				return;
			}

			if ("id".equals(element)) {
				state = TrackState.ID;
				return;
			}

			if ("options".equals(element)) {
				state = TrackState.OPTIONS;
				enterChild(options, atts);
				return;
			}

			if ("items".equals(element)) {
				state = TrackState.ITEMS;
				enterChild(items, atts);
				return;
			}

			if ("comment".equals(element)) {
				state = TrackState.COMMENT;
				return;
			}

		// Case NONE has no break, so a name it does not match falls into default and reaches
		// unexpectedChild, like any child opened in another state.
		default:
		}

		unexpectedChild(element);
	}

	@Override
	public void clear() {
		this.track = null;
		this.activation = TrackRouteState.INACTIVE;
	}

	@Override
	public void endElement(String element, CharSequence value) throws SAXException {
		switch (state) {
		case NONE:
			// Applied on close, so the selection read in begin reaches the track after all of its
			// children.
			track.setRouteState(activation);
			closeIfMatches(element);
			return;

		case DESCRIPTION:
			track.setDescription(XmlUtil.toText(element, value));
			break;

		case COMMENT:
			track.setComment(XmlUtil.textOf(element, value));
			break;

		case ID:
			track.setId(XmlUtil.parseIdentifier(element, value));
			break;

		default:
		}

		state = TrackState.NONE;
	}

	@Override
	public String tagName() {
		return "track";
	}

	@Override
	public void begin(Attributes atts) throws SAXException {
		final String element = tagName();

		clear();

		final String name = XmlUtil.requiredStringAttribute(element, atts, "name");
		final String description = XmlUtil.stringAttribute(element, atts, "description", "");

		// Rhythm defaults to 250 when the attribute is absent.
		final int rhythm = XmlUtil.intAttribute(element, atts, "rhythm", 250);

		final boolean selected = XmlUtil.optionalBoolean(element,
				atts, "selected", false);

		this.track = trackFactory.createItem(name, description);
		this.track.setRhythm(rhythm);

		this.activation = selected ? TrackRouteState.ACTIVE : TrackRouteState.INACTIVE;
		this.state = TrackState.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		switch (state) {
		case OPTIONS:
			if (child == options) {
				track.setOptions(options.buildFlags());
			}
			state = TrackState.NONE;
			break;

		case ITEMS:
			// Only the items handler entered for this state supplies the route.
			if (child == items) {
				track.setRoute(items.buildItems());
			}
			state = TrackState.NONE;
			break;

		default:
		}

		super.childFinished(child);
	}

	@Override
	public TrainController result() {
		return track;
	}

}
