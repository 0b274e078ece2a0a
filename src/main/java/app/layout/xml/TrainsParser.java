/*
 * Binds the trains tag to an ElementCollection of RollingStock whose items are read by a
 * TrainParser.
 */
package app.layout.xml;

import app.layout.model2.RollingStock;

public final class TrainsParser extends ElementCollection<RollingStock> {

  public TrainsParser(ParseContext context) {
    super(context, "trains", new TrainParser(context));
  }
}
