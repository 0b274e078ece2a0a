/*
 * Collects one value per matching child element into an immutable list. begin sizes the builder
 * from the count attribute. startChildElement hands each matching child to the single shared child
 * handler by pushing it on the context stack, and childFinished takes that handler's result once
 * the child ends. Any other child tag goes to unexpectedChild.
 */
package app.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML handler for a list element with an optional "count" attribute; it
 * collects the result of the child handler for every matching child element
 */
public class CountedListHandler<C, P extends HandlerStack,
H extends XmlElementHandler<C>> extends AbstractXmlHandler<ImmutableList<C>, P> {

   private static final int MAX_INITIAL_CAPACITY = 1024;

   protected final String tagName;
   protected final H handler;
   private final ArrayBuilder<C> items;

   public CountedListHandler(P parent, String tagName, H handler) {
      super(parent);
      this.tagName = tagName;
      this.handler = handler;
      this.items = ArrayBuilder.create();
   }

   @Override
   public void startChildElement(String nameAndAttrs, Attributes attrs)
         throws SAXException {
      if (handler.tagName().equals(nameAndAttrs)) {
         context.pushHandler(handler);
         this.handler.begin(attrs);
      } else {
         unexpectedChild(nameAndAttrs);
      }
   }

   @Override
   public void clear() {
      this.items.clear();
   }

   @Override
   public void endElement(String name, CharSequence cdata)
         throws SAXException {
      closeIfMatches(name);
   }

   @Override
   public String tagName() {
      return this.tagName;
   }

   @Override
   public void begin(Attributes attrs) throws SAXException {
      super.begin(attrs);
      // pre-size the builder from the declared count; the builder still
      // grows as needed when more children follow
      int count = XmlUtil.intAttribute(this.tagName(), attrs, "count", 0);
      // The count is clamped to the range 0 to 1024: a count of 5000 pre-sizes 1024, and a
      // negative or missing count gives 0.
      this.items.reset(Math.max(0, Math.min(count, MAX_INITIAL_CAPACITY)));
   }

   @Override
   public void childFinished(XmlElementHandler<?> child) throws SAXException {
      if (child == this.handler) {
         Object value = this.handler.result();
         // Null child results are dropped, so the list can be shorter than the count attribute.
         if (value != null) {
            this.items.add((C)value);
         }
      }
      // The superclass is notified only after the value is collected, whichever child finished.
      super.childFinished(child);
   }

   public final ImmutableList<C> buildList() {
      return this.items.build();
   }

   @Override
   public final ImmutableList<C> result() {
      return buildList();
   }

}
