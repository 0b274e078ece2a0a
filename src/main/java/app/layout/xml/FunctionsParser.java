/*
 * Collects "function" children into a table indexed by function number. Each "nr" selects a slot
 * in an array that grows as needed. The catalog entry found by the normalized "id" supplies the
 * default description and is copied with the parsed details. highest records the largest slot
 * written, so buildFunctions passes the prefix up to it and unused slots below it stay null.
 */
package app.layout.xml;

import app.layout.model2.FunctionCatalog;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Platform2;
import app.layout.model2.RollingStockType;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Read function descriptions.
 */
public final class FunctionsParser extends BaseElementParser<NamedPinTable> {
  private Platform2 [] functions;
  /**
   * -1 means no function has been stored, so highest + 1 is the length of the used prefix.
   */
  private int highest = -1;
  private final FunctionCatalog functions2;

  public FunctionsParser(ParseContext context, FunctionCatalog function2, int size) {
    super(context);
    this.functions2 = function2;
    this.functions = new Platform2[size];
  }

  public FunctionsParser(ParseContext context, RollingStockType type) {
    // Uses the catalog for the rolling-stock type and room for 12 functions at first.
    this(context, FunctionCatalog.forType(type), 12);
  }

  private void ensureCapacity(int n) {
    // The size doubles until it exceeds n; for a length of 12 and n = 30 it goes 24, then 48.
    if (n >= this.functions.length) {
      int newSize = this.functions.length;
      do {
        newSize *= 2;
      } while (newSize <= n);

      var newFunctions = new Platform2[newSize];
      // Only slots up to highest can be non-null, so only they are copied.
      for (var i = 0; i <= highest; ++i) {
        newFunctions[i] = this.functions[i];
      }
      this.functions = newFunctions;
    }
  }
  
  private enum FunctionState {
    NONE, FUNCTION
  }

  private FunctionState state = FunctionState.NONE;

  @Override
  public void startChildElement(String qName, Attributes attributes) throws SAXException {
    switch (state) {
    case NONE:
      if ("function".equals(qName)) {
        state = FunctionState.FUNCTION;
        var number = XmlUtil.requiredIntAttribute(qName, attributes, "nr");
        // Negative numbers are rejected; large ones only grow the array.
        if (number < 0)
          throw XmlErrors.invalidAttributeValue(qName, "nr", Integer.toString(number));
        
        var idName = FunctionCatalog.normalizeName(attributes.getValue("id"));
        var td = functions2.findOrNone(idName);
        var momentary = XmlUtil.optionalBoolean(qName, attributes, "momentary", false);
        var inverted = XmlUtil.optionalBoolean(qName, attributes, "inverted", false);
        var duration = XmlUtil.intAttribute(qName, attributes, "duration", 0);
        var description = attributes.getValue("description");
        // An explicit "description" attribute overrides the catalog's description.
        if (description == null)
          description = td.getDescription();
        ensureCapacity(number);
        // A repeated "nr" replaces the earlier entry in the same slot.
        functions[number] = td.withDetails(description, momentary, inverted, duration);
        if (number > highest)
          highest = number;
        break;
      }
      //$FALL-THROUGH$
    default:
      unexpectedChild(qName);
    }
  }

  /**
   * Clear the temporary parse results.
   */
  @Override
  public void clear() {
    // Only the used prefix is nulled; the array keeps its grown size for the next element.
    for (var i = 0; i <= highest; ++i) {
      functions[i] = null;
    }
    this.highest = -1;
  }

  @Override
  public void endElement(String qName, CharSequence cc) throws SAXException {
    switch (state) {
    case NONE:
      closeIfMatches(qName);
      break;
    case FUNCTION:
      state = FunctionState.NONE;
      break;
    }
  }

  @Override
  public String tagName() {
    return "functions";
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    super.begin(attributes);
    this.state = FunctionState.NONE;
  }

  /**
   * Build the function table from the parsed entries.
   */
  public final NamedPinTable buildFunctions() {
    // With functions 0 and 3, highest is 3, so the table gets a prefix of 4 with slots 1 and 2
    // null.
    return NamedPinTable.ofPrefix(functions, highest + 1);
  }
  
  @Override
  public NamedPinTable result() {
    return buildFunctions();
  }
}
