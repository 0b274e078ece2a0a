/*
 * Builds one route from a route element. begin creates it through the context cache from name,
 * description and active flag. Text children set description, comment and id, and repeat sets a
 * count as soon as it opens. Options and items blocks go to sub-parsers, and childFinished stores
 * their results. RouteState tracks which child is open and returns to NONE after each one.
 */
package app.layout.xml;

import app.layout.model2.Locomotive2;
import app.layout.model2.ViewBase;
import app.layout.model2.RouteStatus;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RouteParser extends BaseElementParser<Locomotive2> {

	static enum RouteState {

		NONE,

		DESCRIPTION,

		ID,

		OPTIONS,

		REPEAT,

		COMMENT,

		ITEMS;

	}

	/**
	 * Set only by begin, so begin must run before any child event.
	 */
	private RouteState state;

	private final OptionCollection<RouteStatus> options;

	private final LaneGroupParser items;

	private final ViewBase routeFactory;

	private Locomotive2 route;

	public RouteParser(ParseContext context) {
		super(context);

		this.options = new OptionCollection<>(context, RouteStatus.class) {

			@Override
			protected RouteStatus parseValue(String value) {
				return parseEnum(getEnumClass(), value);
			}

		};

		this.items = new LaneGroupParser(context);

		// The same cache object that CarParser passes to lookupNamed when a car names a route.
		this.routeFactory = getContext().getCache();
	}

	@Override
	public void startChildElement(String element, Attributes atts) throws SAXException {
		switch (state) {
		case NONE:
			if ("description".equals(element)) {
				state = RouteState.DESCRIPTION;
				return;

			}

			if ("options".equals(element)) {
				state = RouteState.OPTIONS;
				enterChild(options, atts);
				return;
			}

			if ("comment".equals(element)) {
				state = RouteState.COMMENT;
				return;
			}

			if ("id".equals(element)) {
				state = RouteState.ID;
				return;
			}

			if ("repeat".equals(element)) {
				state = RouteState.REPEAT;

				// count is required; its value is stored with setAddress at once, so the repeat
				// element needs no closing work.
				final int repeat = XmlUtil.requiredIntAttribute(element, atts, "count");
				route.setAddress(repeat);
				return;
			}

			if ("items".equals(element)) {
				state = RouteState.ITEMS;
				// The items handler is pushed directly and then given the group attributes, rather
				// than going through enterChild.
				context.pushHandler(items);

				items.parseGroupAttributes(element, atts);
				return;
			}

			break;

		default:
		}

		unexpectedChild(element);
	}

	@Override
	public void clear() {
		this.route = null;
	}

	@Override
	public void endElement(String element, CharSequence value) throws SAXException {
		switch (state) {
		case NONE:
			closeIfMatches(element);
			return;

		case DESCRIPTION:
			route.setDescription(XmlUtil.toText(element, value));
			break;

		case COMMENT:
			route.setComment(XmlUtil.textOf(element, value));
			break;

		case ID:
			route.setId(XmlUtil.parseIdentifier(element, value));
			break;

		default:
		}

		state = RouteState.NONE;
	}

	@Override
	public String tagName() {
		return "route";
	}

	@Override
	public void begin(Attributes atts) throws SAXException {
		final String element = tagName();

		clear();

		final String name = XmlUtil.requiredStringAttribute(element, atts, "name");
		final String description = XmlUtil.stringAttribute(element, atts,
				"description", "");

		// active defaults to true when the attribute is absent.
		final boolean active = XmlUtil.optionalBoolean(element,
				atts, "active", true);

		this.route = routeFactory.createRoute(name, description, active);
		this.state = RouteState.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		switch (state) {
		case OPTIONS:
			if (child == options) {
				route.setOptions(options.buildFlags());
			}
			state = RouteState.NONE;
			break;

		case ITEMS:
			// The group is applied without an identity check, so whichever child finishes while in
			// ITEMS state triggers buildGroup.
			route.setFunctions(items.buildGroup());
			state = RouteState.NONE;
			break;

		default:
		}

		super.childFinished(child);
	}

	@Override
	public Locomotive2 result() {
		return route;
	}

}
