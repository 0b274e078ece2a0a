/*
 * Parses a "locomotives" list tag, with each child read by a LocomotiveParser into a Train.
 */
package app.layout.xml;

import app.layout.model2.Train;

public final class LocomotiveCollection extends ElementCollection<Train> {
	
	public LocomotiveCollection(ParseContext context) {
		super(context, "locomotives", new LocomotiveParser(context));
	}
}
