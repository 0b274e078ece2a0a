/*
 * Builds one turnout from an intersection element. begin creates it through the context's model
 * from name, description and category, and text children then set its fields. Options and lanes
 * blocks go to sub-parsers, and childFinished stores their results. The IntersectionState field
 * tracks the open child; state and turnout are set only by begin, so begin must come before any
 * child event.
 */
package app.layout.xml;

import app.layout.model2.IntersectionOption;
import app.layout.model2.ItemCategory;
import app.layout.model2.SwitchFactory;
import app.layout.model2.Turnout;
import app.collect.immutable.DurationUnit;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class IntersectionParser extends BaseElementParser<Turnout> {

	enum IntersectionState {

		NONE,

		DESCRIPTION,

		ID,

		OPTIONS,

		COMMENT,

		LANES

	}

	private final OptionCollection<IntersectionOption> options;

	private final LaneTimingParser lanes;

	private final SwitchFactory intersectionFactory;

	private IntersectionState state;

	private Turnout turnout;

	public IntersectionParser(ParseContext context) {
		super(context);

		// Each option string becomes an IntersectionOption constant by enum name.
		this.options = new OptionCollection<>(context, IntersectionOption.class) {

			@Override
			protected IntersectionOption parseValue(String value) {
				return parseEnum(getEnumClass(), value);
			}

		};

		this.lanes = new LaneTimingParser(context);

		this.intersectionFactory = getContext().getModel();
	}

	@Override
	public void startChildElement(String element, Attributes atts) throws SAXException {
		switch (state) {
		case NONE:
			if ("description".equals(element)) {
				state = IntersectionState.DESCRIPTION;
				return;
			}

			if ("options".equals(element)) {
				state = IntersectionState.OPTIONS;
				enterChild(options, atts);
				return;
			}

			if ("comment".equals(element)) {
				state = IntersectionState.COMMENT;
				return;
			}

			if ("id".equals(element)) {
				state = IntersectionState.ID;
				return;
			}

			if ("lanes".equals(element)) {
				state = IntersectionState.LANES;

				// Times default to milliseconds; transition-time falls back to the turnout's
				// current time, and the setter runs only when the parsed value differs from it.
				final DurationUnit unit = parseTimeUnit(element, atts, DurationUnit.MS);
				final float currentTime = turnout.getTransitionTime();
				final float transitionTime = unit.transform(XmlUtil.floatAttribute(element,
						atts, "transition-time", currentTime));

				if (transitionTime != currentTime) {
					turnout.setTransitionTime(transitionTime);
				}

				// The lanes sub-parser receives the same attributes once the transition time has
				// been read from them.
				enterChild(lanes, atts);
				return;
			}

			break;

		default:
		}

		unexpectedChild(element);
	}

	@Override
	public void clear() {
		// Only the turnout is dropped; begin resets the state.
		this.turnout = null;
	}

	@Override
	public void endElement(String element, CharSequence value) throws SAXException {
		// Every closing child returns the state to NONE; only description, comment and id carry
		// text to store.
		switch (state) {
		case NONE:
			closeIfMatches(element);
			return;

		case DESCRIPTION:
			turnout.setDescription(XmlUtil.toText(element, value));
			break;

		case COMMENT:
			turnout.setComment(XmlUtil.textOf(element, value));
			break;

		case ID:
			turnout.setId(XmlUtil.parseIdentifier(element, value));
			break;

		default:
		}

		this.state = IntersectionState.NONE;
	}

	@Override
	public String tagName() {
		return "intersection";
	}

	@Override
	public void begin(Attributes atts) throws SAXException {
		final String element = tagName();

		clear();

		final String name = XmlUtil.requiredStringAttribute(element, atts, "name");
		final String description = XmlUtil.stringAttribute(element, atts, "description", "");

		// type falls back to OTHER when the attribute is absent.
		final ItemCategory type = XmlUtil.enumAttributeOrDefault(element, atts,
				"type", ItemCategory.OTHER);

		this.turnout = intersectionFactory.createSwitch(name, description, type);
		this.state = IntersectionState.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		switch (state) {
		case OPTIONS:
			if (child == options) {
				turnout.setOptions(options.buildFlags());
			}
			state = IntersectionState.NONE;
			break;

		case LANES:
			// Applied without checking which handler finished, so any child finishing while in
			// LANES state triggers buildLanes.
			turnout.setState(lanes.buildLanes());
			state = IntersectionState.NONE;
			break;

		default:
		}

		super.childFinished(child);
	}

	@Override
	public Turnout result() {
		return turnout;
	}

}
