/*
 * Collects RouteLink items from a "wagons" element, handing each child to a WagonHandler built on
 * the same context.
 */
package app.layout.xml;

import app.layout.model2.RouteLink;

public final class WagonListParser extends ElementCollection<RouteLink> {
  public WagonListParser(ParseContext context) {
    super(context, "wagons", new WagonHandler(context));
  }
}
