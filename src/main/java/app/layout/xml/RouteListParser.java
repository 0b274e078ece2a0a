/*
 * Reads a routes element whose route children name routes that the subclass resolves through
 * lookupRoute, collecting them in document order and remembering which one is marked selected. A
 * name that resolves to null is raised as an invalid attribute value. Subclasses build their own
 * result from getRouteList and getSelectedIndex.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.layout.model2.Marker;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Common functionality to read list of routes. */
public abstract class RouteListParser<R extends Marker, T> extends BaseElementParser<T> {
  private static final int MAX_INITIAL_CAPACITY = 1024;
  protected final ArrayBuilder<R> routes;
  /**
   * Index in routes of the selected route, or -1 if none is marked; e.g. marking the second of
   * three routes stores 1, since size() is read before the add.
   */
  private int selectedIndex;
  private RouteListState state = RouteListState.NONE;

  private enum RouteListState {
    NONE,
    ITEM
  }

  public RouteListParser(ParseContext context) {
    super(context);
    routes = ArrayBuilder.create();
  }

  @Override
  public final void startChildElement(String localName, Attributes attributes) throws SAXException {
    switch (state) {
      case NONE:
        if ("route".equals(localName)) {
          state = RouteListState.ITEM;
          String routeId = XmlUtil.requiredStringAttribute(localName, attributes, "name");
          R route = lookupRoute(routeId);
          if (route == null) {
            throw XmlErrors.invalidAttributeValue(localName, "name", routeId);
          }
          if (XmlUtil.optionalBoolean(localName, attributes, "selected", false)) {
            // If several routes are marked selected, the later one overwrites the index.
            selectedIndex = routes.size();
          }
          routes.add(route);
          break;
        }
        // No break intended.
      default:
        unexpectedChild(localName);
        break;
    }
  }

  protected abstract R lookupRoute(String routeId);

  @Override
  public final void clear() {
    routes.clear();
    selectedIndex = -1;
  }

  @Override
  public final void endElement(String localName, CharSequence text) throws SAXException {
    switch (state) {
      case NONE:
        closeIfMatches(localName);
        break;
      default:
        // Any end tag while a route is open returns to NONE; the element's own closing tag is
        // matched only from NONE.
        state = RouteListState.NONE;
        break;
    }
  }

  @Override
  public final String tagName() {
    return "routes";
  }

  @Override
  public final void begin(Attributes attributes) throws SAXException {
    int size = XmlUtil.intAttribute(tagName(), attributes, "count", 0);
    // Count only presizes the builder, clamped to 0..1024.
    routes.reset(Math.max(0, Math.min(size, MAX_INITIAL_CAPACITY)));
    selectedIndex = -1;
    state = RouteListState.NONE;
  }

  protected final ImmutableList<R> getRouteList() {
    return routes.build();
  }

  protected final int getSelectedIndex() {
    return selectedIndex;
  }
}
