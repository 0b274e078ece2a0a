/*
 * Parses a "memory" list tag, with each child read by a TrackParser into a TrainController.
 */
package app.layout.xml;

import app.layout.model2.TrainController;

public final class MemoryCollection extends ElementCollection<TrainController> {

	public MemoryCollection(ParseContext context) {
		super(context, "memory", new TrackParser(context));
	}
}
