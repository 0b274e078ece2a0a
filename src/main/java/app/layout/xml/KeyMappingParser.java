/*
 * Reads key-mappings into a list of TrackKey entries, each pairing a key stroke with a layout
 * object. A key element sets currentKey from its name or numeric code plus its modifiers. A nested
 * target element, such as track, turnout, block or station, is looked up by name and paired with
 * that key. state tracks nesting from NONE through KEY to ITEM and back, and endElement drops the
 * pending key when its key element closes.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyCode;
import app.collect.immutable.KeyStroke;
import app.layout.model2.Block;
import app.layout.model2.SortableObject;
import app.layout.model2.TrackKey;
import app.model.ModifierSet;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/// Parser for [TrackKey] values
public class KeyMappingParser extends BaseElementParser<ImmutableList<TrackKey>> {

	/// Enumeration of parse states
	private enum KeyMappingParseState {
		NONE,
		KEY,
		ITEM
	}

	/**
	 * Set to NONE in the constructor and in begin; clear leaves it unchanged.
	 */
	private KeyMappingParseState state;

	/// Mappings being built
	private final ArrayBuilder<TrackKey> mappings;

	/// Current key
	private KeyStroke currentKey;


	public KeyMappingParser(ParseContext context) {
		super(context);
		state = KeyMappingParseState.NONE;
		mappings = ArrayBuilder.create();
	}

	/**
	 * currentKey is cleared after the first pairing, so a key with several targets records only
	 * the first one that resolves; a key containing two track elements yields one mapping.
	 */
	private void addItem(SortableObject item) {
		if (currentKey != null) {
			mappings.add(new TrackKey(currentKey, item));
			currentKey = null;
		}
	}

	@Override
	public void startChildElement(String element, Attributes meta) throws SAXException {
		switch (state) {
		case NONE:
			if ("key".equals(element)) {
				state = KeyMappingParseState.KEY;
				// A name attribute takes precedence, and the code attribute is required only when
				// name is absent.
				String name = meta.getValue("name");
				KeyCode code = (name != null) ?
						KeyCode.parse(name) :
						KeyCode.of(XmlUtil.requiredIntAttribute(element, meta, "code"));
				currentKey = KeyStroke.of(code, ModifierSet.parse(meta.getValue("modifier")));
				return;
			}
			break;

		case KEY: {
			SortableObject item;
			if ("track".equals(element)) {
				state = KeyMappingParseState.ITEM;
				String name = XmlUtil.requiredStringAttribute(element, meta, "name");
				item = findTrack(name);
			} else if ("turnout".equals(element) || "signal".equals(element) || "relay".equals(element) ||
					"light".equals(element) || "sound".equals(element) || "decoupler".equals(element) ||
					"crossing".equals(element) || "turntable".equals(element) || "transfer-table".equals(element)) {
				state = KeyMappingParseState.ITEM;
				String name = XmlUtil.requiredStringAttribute(element, meta, "name");
				// All of these kinds share a single lookup in the context buffer.
				item = (Block) getContext().getBuffer().findByName(name);
			} else if ("booster".equals(element)) {
				state = KeyMappingParseState.ITEM;
				String name = XmlUtil.requiredStringAttribute(element, meta, "name");
				item = findBooster(name);
			} else if ("feedback".equals(element)) {
				state = KeyMappingParseState.ITEM;
				String name = XmlUtil.requiredStringAttribute(element, meta, "name");
				item = findFeedback(name);
			} else if ("block".equals(element)) {
				state = KeyMappingParseState.ITEM;
				String name = XmlUtil.requiredStringAttribute(element, meta, "name");
				item = findBlock(name);
			} else if ("lane".equals(element)) {
				state = KeyMappingParseState.ITEM;
				String name = XmlUtil.requiredStringAttribute(element, meta, "name");
				item = findLane(name);
			} else if ("station".equals(element)) {
				state = KeyMappingParseState.ITEM;
				String name = XmlUtil.requiredStringAttribute(element, meta, "name");
				item = findStation(name);
			} else if ("intersection".equals(element)) {
				state = KeyMappingParseState.ITEM;
				String name = XmlUtil.requiredStringAttribute(element, meta, "name");
				item = findIntersection(name);
			} else
				break;

			// A name that resolves to nothing is skipped without an error, and currentKey stays
			// pending, so a later sibling target can still be paired with it.
			if (item == null)
				return;
			addItem(item);
			return;
		}

		default:
			break;
		}

		// Reached for anything other than key at the top level, for unrecognized targets inside a
		// key, and for any element nested inside a target.
		unexpectedChild(element);
	}

	@Override
	public void clear() {
		mappings.clear();
		currentKey = null;
	}

	@Override
	public void endElement(String element, CharSequence text) throws SAXException {
		switch (state) {
		case NONE:
			closeIfMatches(element);
			return;

		case KEY:
			state   = KeyMappingParseState.NONE;
			// Dropping the pending key here keeps an unpaired key from attaching to a target
			// inside a later key element.
			currentKey = null;
			return;

		case ITEM:
			state = KeyMappingParseState.KEY;
			break;

		default:
			break;
		}
	}

	@Override
	public String tagName() {
		return "key-mappings";
	}

	@Override
	public void begin(Attributes meta) throws SAXException {
		// count only presizes the builder, and state and currentKey are reset so that a reused
		// parser starts again at the top level.
		int count   = XmlUtil.intAttribute(tagName(), meta, "count", 0);
		mappings.reset(count);
		currentKey = null;
		state      = KeyMappingParseState.NONE;
	}

	public ImmutableList<TrackKey> getMappings() {
		return mappings.build();
	}

	@Override
	public ImmutableList<TrackKey> result() {
		return getMappings();
	}

}
