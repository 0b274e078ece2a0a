/*
 * Writes XML to a PrintWriter, putting a newline and space indentation before each start tag and
 * each element. It keeps a stack of open tag names so every end tag is checked against the
 * innermost one. tagOpen marks that "<tag" has been written without its ">", so attributes may
 * still follow. lastWasElement decides whether an end tag goes on its own line. With pretty false,
 * a pending start tag is closed implicitly by the next text, element or child tag. With pretty
 * true, closeStartTag must be called first, otherwise an IllegalStateException is thrown.
 */
package app.xml;

import app.collect.immutable.ArrayStack;
import app.collect.immutable.SimpleStack;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Adds in CR and indenting for pretty printing xml files.
 * 
 * Adds prettiness as follows:
 * <ul>
 * <li>XML definition always on own line
 * <li>Elements always on own line when can allow childen (i.e., not start + text + end all on one
 * line)
 * </ul>
 */
public final class PrettyXmlWriter extends AbstractXmlWriter {

  /**
   * Counts the spaces written after each newline. It rises by indentStep with every startTag and
   * falls by indentStep with every closed tag.
   */
  private int indent = 0;

  private final PrintWriter out;

  private final SimpleStack<String> openTags;

  private boolean tagOpen;

  private boolean lastWasElement;

  private final boolean pretty;
  
  private final int indentStep;

  public PrettyXmlWriter(Writer writer, String encoding) {
    this(writer,encoding,2,false);
  }
  
  public PrettyXmlWriter(Writer writer, String encoding,int indentStep,boolean pretty) {
    this.indentStep = indentStep;
    this.pretty = pretty;
    this.openTags = ArrayStack.create();
    this.out = new PrintWriter(writer);
    out.print("<?xml");
    // tagOpen is set only so beforeAttribute accepts version and encoding inside the declaration.
    // It is reset once "?>" is written.
    tagOpen = true;
    attribute("version", "1.0");
    if (encoding != null)
      attribute("encoding", encoding);
    out.print("?>");
    tagOpen = false;
  }

  @Override
  protected final void beforeText() {
    if (tagOpen) {
      // In pretty mode text is refused until the start tag has been closed explicitly. Otherwise
      // the ">" is supplied here.
      if (pretty)
        fail("Cannot add text/data, because tag still open");
      writeChar('>');
      tagOpen = false;
    }
    lastWasElement = false;
  }

  @Override
  protected final void beforeAttribute() {
    if (!tagOpen)
      fail("Cannot add attribute, because tag not open anymore");
  }

  @Override
  public XmlWriter element(String tag, String data) {
    closeOpenTag();
    super.element(tag, data);
    lastWasElement = true;
    return this;
  }

  @Override
  public XmlWriter endTag(String tag) {
    if (pretty && tagOpen)
      fail("Cannot end tag, because tag still open");
    if (openTags.isEmpty())
      fail("Cannot close tag, because no tags open");
    // The name is popped before it is compared, so the stack shrinks even when the names differ.
    String t = openTags.pop();
    if (t.equals(tag))
      closeTag(tag);
    else
      throw new IllegalArgumentException("Cannot end tag '" + tag + "' as tag '" + t + "' should be ended");
    return this;
  }

  @Override
  public final XmlWriter closeEmptyTag() {
    if (openTags.isEmpty())
      fail("Cannot close tag, because no tags open");
    if (pretty && !tagOpen)
      fail("Cannot close tag, because tag not open");

    String tag = openTags.pop();
    closeTag(tag);
    return this;
  }

  @Override
  public XmlWriter closeStartTag() {

    // With pretty false nothing is written here. The pending ">" is added later by the next text,
    // element or child tag, or "/>" is added by closeTag.
    if (pretty) {
      if (tagOpen) {
        super.closeStartTag();
        tagOpen = false;
      } else
        fail("Cannot stop tag, because tag not open");
    }

    return this;
  }

  private void closeOpenTag() {
    if (tagOpen) {
      if (pretty)
        fail("Cannot open new tag when still in current tag: " + openTags.peek());
      writeChar('>');
      tagOpen = false;
    }
  }

  private void closeTag(String tag) {
    // The indent drops before any newline, so an end tag lines up with its start tag.
    indent -= indentStep;
    // A start tag still open means the element has no content, so it closes as "/>". Otherwise
    // lastWasElement decides the line. After "<a>" and text, the flag is false, so "</a>" stays on
    // the same line and the flag turns true. A parent's end tag that follows then starts on a new
    // line.
    if (tagOpen) {
      writeRaw("/>");
      tagOpen = false;
    } else {
      if (lastWasElement)
        newline();
      else
        lastWasElement = true;
      writeRaw("</");
      writeRaw(tag);
      writeChar('>');
    }
  }

  @Override
  public final void newline() {
    out.println();
    writeIndent(indent);
  }

  @Override
  protected final void writeChar(char ch) {
    out.append(ch);
  }

  @Override
  protected final void writeRaw(String s) {
    out.append(s);
  }

  @Override
  public final XmlWriter startTag(String tag) {
    closeOpenTag();
    super.startTag(tag);
    openTags.push(tag);
    tagOpen = true;
    lastWasElement = true;
    // The indent rises only after super.startTag has already called newline at the parent's level.
    // So with step 2, a root sits at 0 spaces and its children at 2.
    indent += indentStep;
    return this;
  }
  
  @Override
  public XmlWriter startTagClosed(String tag) {
      startTag(tag);
      // In non-pretty mode the tag is left open, because the next write closes it implicitly.
      if (pretty)
        closeStartTag();
    return this;
  }

  private void fail(String s) {
    throw new IllegalStateException(s);
  }

  private void writeIndent(int level) {
    for (int i = 0; i < level; ++i)
      writeChar(' ');
  }

}
