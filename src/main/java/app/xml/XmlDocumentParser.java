/*
 * Builds an XmlNode tree from SAX events, using a linked chain of ElementFrame objects as the
 * stack of open elements. startElement flushes pending character data into the current frame and
 * opens a child frame, and characters collect into one shared buffer. endElement moves the buffer
 * into the frame, builds its node, and attaches it to the parent, or stores it as the root when no
 * parent is open. Text from all parts of an element is concatenated, wherever it sits between the
 * children.
 */
package app.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX document handler for parsing XML into a node tree
 */
public final class XmlDocumentParser extends DefaultHandler {

   static final class ElementFrame {

      private final ElementFrame parent;
      private String text;
      private final String tag;
      private final String[] attributes; // pairs: name, value
      private ArrayBuilder<XmlNode> childBuilder;

      public ElementFrame(ElementFrame parent, String tag, String[] attributes) {
         this.parent = parent;
         this.tag = tag;
         this.attributes = attributes;
      }

      private ImmutableList<XmlNode> buildChildren() {
         return (this.childBuilder != null) ? this.childBuilder.build()
               : ImmutableList.empty();
      }

      public void addChild(final XmlNode child) {
         if (this.childBuilder == null) {
            this.childBuilder = ArrayBuilder.create();
         }
         this.childBuilder.add(child);
      }

      public ElementFrame getParent() {
         return this.parent;
      }

      public void setText(String text) {
         this.text = text;
      }

      public void appendText(CharSequence chunk) {
         // Because endElement always appends the buffer, even when it is empty, every built node
         // has non-null text, at least the empty string.
         this.text = (this.text == null) ? chunk.toString() : this.text + chunk;
      }

      public XmlNode build() {
         return new XmlNode(this.tag, this.attributes, this.text,
               buildChildren());
      }

   }

   private final StringBuilder textBuffer;
   private XmlNode root;
   private ElementFrame currentFrame;

   public XmlDocumentParser() {
      this.textBuffer = new StringBuilder();
   }

   public XmlNode getRoot() {
      return this.root;
   }

   @Override
   public final void characters(char[] ch, int start, int length) {
      this.textBuffer.append(ch, start, length);
   }

   @Override
   public void endDocument() {
      this.textBuffer.setLength(0);
      this.currentFrame = null;
   }

   @Override
   public final void endElement(String uri, String localName, String qName) {
      // SAX delivers balanced start and end events, so currentFrame is the element being closed
      // here.
      ElementFrame parentFrame = this.currentFrame.getParent();
      this.currentFrame.appendText(this.textBuffer);
      this.textBuffer.setLength(0);
      XmlNode node = this.currentFrame.build();
      if (parentFrame != null) {
         parentFrame.addChild(node);
      } else {
         this.root = node;
      }
      this.currentFrame = parentFrame;
   }

   @Override
   public void startDocument() {
      // Clearing root and the frame at the start lets one parser instance be reused for several
      // documents; endDocument keeps root for getRoot.
      this.root = null;
      this.currentFrame = null;
   }

   @Override
   public final void startElement(String uri, String localName, String qName,
         Attributes attributes) {
      int n = attributes.getLength();
      // Attributes are stored as flat name/value pairs: two attributes give an array of length 4,
      // laid out as [name0, value0, name1, value1].
      String[] attrs = new String[n << 1];
      for (int i = 0; i < n; i++) {
         int j = i << 1;
         attrs[j] = attributes.getQName(i);
         attrs[j + 1] = attributes.getValue(i);
      }
      if (this.currentFrame != null) {
         this.currentFrame.appendText(this.textBuffer);
      }
      this.currentFrame = new ElementFrame(this.currentFrame, qName, attrs);
      this.textBuffer.setLength(0);
   }

}
