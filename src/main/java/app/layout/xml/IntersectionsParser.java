/*
 * Collects intersections children, each parsed by an IntersectionParser, as Turnout values.
 */
package app.layout.xml;

import app.layout.model2.Turnout;

public final class IntersectionsParser extends
		ElementCollection<Turnout> {

	public IntersectionsParser(final ParseContext context) {
		super(context, "intersections", new IntersectionParser(context));
	}
}
