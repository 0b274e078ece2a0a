/*
 * Reads a permissions element listing block children into an action set. Each block name is looked
 * up in the display's filter set; a known block becomes a directed point with a track side that
 * defaults to BOTH, while an unknown one is logged and skipped. The access-forbidden attribute,
 * true when absent, is stored alongside the points, and result packs both into an ActionSet.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.layout.model2.ActionSet;
import app.layout.model2.DirectedPoint;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainBlockManager;
import app.xml.XmlUtil;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class PermissionsParser extends BaseElementParser<ActionSet> {
  private static final Logger LOGGER =
          Logger.getLogger(PermissionsParser.class.getName());
  private static final int MAX_INITIAL_CAPACITY = 1024;

  private final ArrayBuilder<DirectedPoint> entries;
  private final TrainBlockManager blocks;
  private boolean accessForbidden;
  private PermissionsState state;

  public PermissionsParser(ParseContext context) {
    super(context);
    entries = ArrayBuilder.create();
    // The block registry is fetched once here and reused for every lookup during parsing.
    blocks = context.getDisplay().getFilterSet();

    accessForbidden = true;
    state = PermissionsState.NONE;
  }

  private enum PermissionsState {
    NONE,
    BLOCK
  }

  @Override
  public void startChildElement(String localName, Attributes attributes)
          throws SAXException {
    switch (state) {
      case NONE:
        if ("block".equals(localName)) {
          state = PermissionsState.BLOCK;
          String name = XmlUtil.requiredStringAttribute(localName, attributes, "name");
          Locomotive4 locomotive = blocks.findByName(name);
          // The state is already BLOCK, so the block's end tag still returns the parser to NONE
          // even though nothing was added.
          if (locomotive == null) {
            LOGGER.warning("Block '" + name + "' does not exist so permission is dropped.");
            break;
          }
          TrackSide side =
                  XmlUtil.enumAttributeOrDefault(localName, attributes, "side", TrackSide.BOTH);
          DirectedPoint point = DirectedPoint.create(locomotive, side);
          entries.add(point);
          break;
        }
        // No break intended.
      default:
        unexpectedChild(localName);
        break;
    }
  }

  @Override
  public void clear() {
    entries.clear();
  }

  @Override
  public void endElement(String localName, CharSequence text)
          throws SAXException {
    switch (state) {
      case BLOCK:
        state = PermissionsState.NONE;
        break;

      // Only in NONE can the end tag close the permissions element.
      case NONE:
        closeIfMatches(localName);
        break;
    }
  }

  @Override
  public String tagName() {
    return "permissions";
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    String tag = tagName();
    int count = XmlUtil.intAttribute(tag, attributes, "count", 0);
    // The count attribute only presizes the list, clamped to 0..1024; e.g. count=10 reserves 10
    // slots.
    entries.reset(Math.max(0, Math.min(count, MAX_INITIAL_CAPACITY)));
    // Read on every begin, because clear does not reset this flag and a previous element's value
    // would otherwise remain.
    accessForbidden = XmlUtil.optionalBoolean(tag, attributes, "access-forbidden", true);
    state = PermissionsState.NONE;
  }

  @Override
  public ActionSet result() {
    return buildPermissions();
  }

  public final ActionSet buildPermissions() {
    ImmutableList<DirectedPoint> list = entries.build();
    return ActionSet.create(list, accessForbidden);
  }
}
