/*
 * Collects car-routes children, each parsed by a RouteParser, as Locomotive2 values.
 */
package app.layout.xml;

import app.layout.model2.Locomotive2;

public final class CarRoutesParser extends
		ElementCollection<Locomotive2> {

	public CarRoutesParser(final ParseContext context) {
		super(context, "car-routes", new RouteParser(context));
	}
	
}
