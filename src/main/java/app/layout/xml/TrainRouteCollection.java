/*
 * Parses a list of Locomotive items read by a RouteParser2, under "train-routes" by default.
 * withName returns a collection under another tag that shares the same item handler.
 */
package app.layout.xml;

import app.layout.model2.Locomotive;
import app.xml.XmlElementHandler;

public final class TrainRouteCollection extends ElementCollection<Locomotive> {
	
	public TrainRouteCollection(ParseContext context) {
		this(context, "train-routes", new RouteParser2(context));
	}
	
	private TrainRouteCollection(ParseContext context, String name, XmlElementHandler<Locomotive> handler) {
		super(context, name, handler);
	}

	public TrainRouteCollection withName(String name) {
		if (name.equals(tagName()))
			return this;
		return new TrainRouteCollection(context, name, handler);
	}
}
