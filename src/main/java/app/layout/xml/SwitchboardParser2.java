/*
 * Reads a "switchboards" list element, parsing each board with one shared SwitchboardParser, and
 * passes the built board list to the observer.
 */
package app.layout.xml;

import app.board.item.Board;
import app.board.item.BoardObserver;
import app.collect.immutable.ImmutableList;
import app.xml.CountedListHandler;

import org.xml.sax.SAXException;

/**
 * XML parser for switchboard layouts
 */
public final class SwitchboardParser2 extends CountedListHandler<Board, ParseContext, SwitchboardParser> {

  private final BoardObserver observer;

  public SwitchboardParser2(final ParseContext context, final BoardObserver observer) {
    super(context, "switchboards", new SwitchboardParser(context));
    this.observer = observer;
  }

  @Override
  public final void endElement(final String tag, final CharSequence text) throws SAXException {
    super.endElement(tag, text);
    // Runs on every end tag this handler receives, rebuilding the list through buildList each
    // time.
    observer.setBoards(getBoards());
  }

  public final ImmutableList<Board> getBoards() {
    return buildList();
  }
}
