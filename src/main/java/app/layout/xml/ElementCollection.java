/*
 * Binds CountedListHandler to ParseContext, so that one element handler reads each child of a
 * named list tag into a SortableObject.
 */
package app.layout.xml;

import app.layout.model2.SortableObject;
import app.xml.CountedListHandler;
import app.xml.XmlElementHandler;

public class ElementCollection<C extends SortableObject>
extends CountedListHandler<C, ParseContext, XmlElementHandler<C>> {

	public ElementCollection(ParseContext context, String tagName,
			XmlElementHandler<C> handler) {
		super(context, tagName, handler);
	}
}
