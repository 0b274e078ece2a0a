/*
 * Collects the "block" children of a "blocks" element into an immutable BlockList. It is a
 * two-state machine. startChildElement reads one block's attributes into pending fields, and the
 * end of that block appends a StationBlock built from them and resets the fields. An end tag seen
 * between blocks closes the parser when it matches. begin hands the optional "count" to the
 * builder and resets the pending fields, and result and buildBlocks build the list from whatever
 * the builder holds at that point.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.layout.model2.BlockList;
import app.layout.model2.Locomotive4;
import app.layout.model2.StationBlock;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackSide;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse a "block configuration". This looks like
 *
 * <pre>
 * &lt;block name="FB4" shuttle="1" pass="1" wait="true"/&gt;
 * </pre>
 */
public final class BlocksParser extends BaseElementParser<BlockList> {
  /**
   * NONE is between blocks; BLOCK is inside a block element, where any nested child is rejected.
   */
  private enum BlockState {
    NONE, BLOCK
  }

  private BlockState state = BlockState.NONE;

  private final ArrayBuilder<StationBlock> blocks = ArrayBuilder.create();
  /**
   * Pending values for the block being read; resetBlock gives them their defaults, and attributes
   * override those defaults.
   */
  private TrackConnection block;
  private int shuttle;
  private int pass;
  private boolean wait;
  private boolean length;
  private int track;

  public BlocksParser(ParseContext context) {
    super(context);
  }

  private void resetBlock() {
    block = null;
    shuttle = 0;
    pass = 0;
    // A block without "wait" or "length" gets true for them, while the numeric fields default to
    // 0.
    wait = true;
    length = true;
    track = 0;
  }

  private TrackSide resolveSide(Locomotive4 monitorBlock, String qName,
      Attributes attributes) {
    // For a monitor block with a directional capability, any "side" attribute is ignored and NEXT
    // is used.
    if (monitorBlock.getCapability().isDirectional()) {
      return TrackSide.NEXT;
    }
    TrackSide side = XmlUtil.enumAttributeOrDefault(qName, attributes, "side",
        TrackSide.NONE);
    // An unset side, including a missing "side" that defaults to NONE, widens to BOTH.
    return side.isSet() ? side : TrackSide.BOTH;
  }

  @Override
  public void startChildElement(String qName, Attributes attributes) throws SAXException {
    switch (state) {
    case NONE:
      if ("block".equals(qName)) {
        state = BlockState.BLOCK;
        var name = XmlUtil.requiredStringAttribute(qName, attributes, "name");
        var findBlock = findBlock(name);
        // A name that no block resolves to fails the parse with the offending name.
        if (findBlock == null)
          throw XmlErrors.invalidValue(qName, name);
        block = TrackConnection.of(findBlock, resolveSide(findBlock, qName, attributes));
        // Each attribute falls back to the value resetBlock left, so every block starts from the
        // same defaults.
        track = XmlUtil.intAttribute(qName, attributes, "track", track);
        shuttle = XmlUtil.intAttribute(qName, attributes, "shuttle", shuttle);
        pass = XmlUtil.intAttribute(qName, attributes, "pass", pass);
        wait = XmlUtil.optionalBoolean(qName, attributes, "wait", wait);
        length = XmlUtil.optionalBoolean(qName, attributes, "length", length);
        break;
      }
      //$FALL-THROUGH$
    default:
      // Reached for any child other than "block" in NONE, and for every child while inside a
      // block.
      unexpectedChild(qName);
    }
  }

  @Override
  public void clear() {
    blocks.clear();
    resetBlock();
  }

  @Override
  public void endElement(String qName, CharSequence cc) throws SAXException {
    switch (state) {
    case NONE:
      closeIfMatches(qName);
      break;
    case BLOCK:
      // Since a block may not have children, the end seen in BLOCK is the block's own end tag,
      // which completes the entry.
      blocks.add(StationBlock.create(block, track, shuttle, pass, wait, length));
      state = BlockState.NONE;
      resetBlock();
      break;
    }
  }

  @Override
  public String tagName() {
    return "blocks";
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    int count = XmlUtil.intAttribute(tagName(), attributes, "count", 0);
    // The "count" attribute, or 0 when it is absent, is passed to the builder before any block of
    // this element is added.
    blocks.reset(count);
    resetBlock();
    state = BlockState.NONE;
  }

  /**
   * Return the built model value.
   */
  @Override
  public BlockList result() {
    return buildBlocks();
  }

  public BlockList buildBlocks() {
    return BlockList.of(blocks.build());
  }
}
