/*
 * Builds the train actions of an "actions" element from SAX events as a small state machine. begin
 * reserves cache capacity and sets the state to NONE. Each "action" child creates or reuses a
 * cached TrainSection. Nested description, comment and id texts are stored when their end tag
 * arrives. Options, condition and items are handed to child parsers, and their results are
 * attached in childFinished. Every update goes to the item returned by actionCache.next(), and
 * result exposes the cache as an immutable list.
 */
package app.layout.xml;

import app.collect.immutable.ImmutableList;
import app.layout.model2.ActionType2;
import app.layout.model2.ControllerDevice;
import app.layout.model2.Lockable;
import app.layout.model2.TrainSection;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for a list of actions.
 */
public final class ActionsParser
		extends BaseElementParser<ImmutableList<TrainSection>> {

	/**
	 * The parser state.
	 */
	enum ActionState {

		/**
		 * Initial parser state.
		 */
		NONE,

		/**
		 * In a specific action element.
		 */
		ACTION,

		/**
		 * Loading of action description.
		 */
		DESCRIPTION,

		/**
		 * Loading of action identification.
		 */
		ID,

		/**
		 * Loading of action options.
		 */
		OPTIONS,

		/**
		 * Loading of action condition.
		 */
		CONDITION,

		/**
		 * Loading of action items.
		 */
		ITEMS,

		/**
		 * Loading of action comment.
		 */
		COMMENT;

	}

	/**
	 * The device that creates new actions.
	 */
	private final ControllerDevice controllerDevice;

	/**
	 * The cached action elements.
	 */
	private final ItemCache<TrainSection> actionCache;

	/**
	 * The collection of action options.
	 */
	private final OptionCollection<ActionType2> optionsParser;

	/**
	 * The parser for conditions.
	 */
	private final ConditionParser conditionParser;

	/**
	 * The parser for items.
	 */
	private final ItemsHandler itemsParser;

	/**
	 * The current parser state.
	 */
	private ActionState state;

	/**
	 * Creates a new action parser.
	 *
	 * @param context the parsing context
	 */
	public ActionsParser(ParseContext context) {
		super(context);
		controllerDevice = getContext().getRecorder();
		// Factory for names the cache has not seen: it creates the item with an empty string and
		// true as its active flag.
		actionCache = new ItemCache<TrainSection>(id ->
				controllerDevice.createItem(id, "", true));
		optionsParser = new OptionCollection<ActionType2>(context, ActionType2.class) {
			@Override
			protected ActionType2 parseValue(String name) {
				// Maps each option name to an ActionType2 constant of the collection's enum class.
				return EnumFlagsParser.parseEnum(getEnumClass(), name);
			}
		};
		conditionParser = new ConditionParser(context);
		itemsParser = new ItemsHandler(context);
	}

	/**
	 * Returns the current train action.
	 *
	 * @return the current action
	 */
	private TrainSection currentAction() {
		return actionCache.next();
	}

	@Override
	public void startChildElement(String localName, Attributes attrs)
			throws SAXException {
		// state is only set in begin, so begin must run before any child event; switching on a
		// null state would throw.
		switch (state) {
			case NONE: {
				if ("action".equals(localName)) {
					state = ActionState.ACTION;
					String name = XmlUtil.requiredStringAttribute(
							localName, attrs, "name");
					boolean active = XmlUtil.optionalBoolean(localName, attrs, "active", true);
					// A new name gets a fresh item that carries the parsed active flag, which
					// defaults to true. For a cached name, only an explicit active="false" changes
					// the item, and setLocked receives that false value.
					if (actionCache.isAbsent(name)) {
						actionCache.add(controllerDevice.createItem(name, "", active));
					} else {
						Lockable action = actionCache.getOrCreate(name);
						if (!active) {
							action.setLocked(active);
						}
					}
					break;
				}
				unexpectedChild(localName);
				break;
			}
			// Only a direct child of an action gets here. Text children just switch state, because
			// their content is only available in endElement.
			case ACTION: {
				if ("description".equals(localName)) {
					state = ActionState.DESCRIPTION;
					break;
				} else if ("options".equals(localName)) {
					state = ActionState.OPTIONS;
					BaseElementParser<?> parser = optionsParser;
					enterChild(parser, attrs);
					break;
				} else if ("condition".equals(localName)) {
					state = ActionState.CONDITION;
					BaseElementParser<?> parser = conditionParser;
					enterChild(parser, attrs);
				} else if ("items".equals(localName)) {
					state = ActionState.ITEMS;
					BaseElementParser<?> parser = itemsParser;
					enterChild(parser, attrs);
				} else if ("comment".equals(localName)) {
					state = ActionState.COMMENT;
				} else if ("id".equals(localName)) {
					state = ActionState.ID;
				} else {
					unexpectedChild(localName);
				}
				break;
			}
			// Elements nested inside description, comment, id or a delegated child are rejected
			// here.
			default: {
				unexpectedChild(localName);
			}
		}
	}

	@Override
	public void clear() {
		// Only the cache is emptied; state is reset in begin.
		actionCache.clear();
	}

	@Override
	public void endElement(String localName, CharSequence content)
			throws SAXException {
		// In NONE the end tag closes this parser only if it matches "actions". A text state stores
		// its content on the current action and returns to ACTION.
		switch (state) {
			case NONE: {
				closeIfMatches(localName);
				break;
			}
			case ACTION: {
				state = ActionState.NONE;
				break;
			}
			case DESCRIPTION: {
				currentAction().setDescription(XmlUtil.toText(localName, content));
				state = ActionState.ACTION;
				break;
			}
			case COMMENT: {
				String comment = XmlUtil.textOf(localName, content);
				currentAction().setComment(comment);
				state = ActionState.ACTION;
				break;
			}
			case ID: {
				currentAction().setId(XmlUtil.parseIdentifier(localName, content));
				state = ActionState.ACTION;
				break;
			}
			// Covers OPTIONS, CONDITION and ITEMS, so an end tag seen in these states still
			// returns to ACTION.
			default: {
				state = ActionState.ACTION;
			}
		}
	}

	@Override
	public String tagName() {
		return "actions";
	}

	@Override
	public void begin(Attributes attrs) throws SAXException {
		String tagName = tagName();
		// A missing count gives 0, so nothing is reserved in advance.
		int capacity = XmlUtil.intAttribute(tagName, attrs, "count", 0);
		actionCache.reserveCapacity(capacity);
		state = ActionState.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> parser) throws SAXException {
		switch (state) {
			case ITEMS: {
				// The identity check keeps a result from another handler off the action, but the
				// state still returns to ACTION. States without a case leave the state unchanged,
				// and the base handling always runs.
				if (parser == itemsParser) {
					currentAction().addListener(itemsParser.createResult());
				}
				state = ActionState.ACTION;
				break;
			}
			case CONDITION: {
				if (parser == conditionParser) {
					currentAction().setFirstElement(conditionParser.getCondition());
				}
				state = ActionState.ACTION;
				break;
			}
			case OPTIONS: {
				if (parser == optionsParser) {
					currentAction().setOptions(optionsParser.buildFlags());
				}
				state = ActionState.ACTION;
				break;
			}
		}
		super.childFinished(parser);
	}

	/**
	 * Returns the list of actions.
	 *
	 * @return the immutable list of actions.
	 */
	public ImmutableList<TrainSection> getActions() {
		// The list reflects the cache's contents at the time of the call.
		return actionCache.toView();
	}

	@Override
	public ImmutableList<TrainSection> result() {
		return getActions();
	}
}
