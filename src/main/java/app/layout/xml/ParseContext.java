package app.layout.xml;

import app.layout.model2.LayoutEditor;
import app.station.CommandStation;
import app.xml.HandlerStack;

/**
 * Shared context for parsing a file.
 *
 * <p>
 * This keeps a handler stack that is used for handling tags, along with some other values that are
 * shared between parsers.
 */
public interface ParseContext extends HandlerStack {

  /**
   * Test if the given command station is accepted.
   *
   * @param rollingStock the command station to test
   * @return if accepted for use
   */
  boolean accepts(CommandStation rollingStock);

  boolean isActive();

  LoadMode getMode();

  NestedTagParser<Object> getFilter();

  /**
   * Return the editor model for the file being parsed.
   *
   * @return the layout editor model
   */
  LayoutEditor getDisplay();
}
