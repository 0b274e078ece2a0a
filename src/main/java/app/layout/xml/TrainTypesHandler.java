/*
 * Declares the train-types element as a collection whose entries a TrainTypeHandler parses.
 */
package app.layout.xml;

import app.layout.model2.TrainType;

public final class TrainTypesHandler extends ElementCollection<TrainType> {
    public TrainTypesHandler(ParseContext context) {
        super(context, "train-types", new TrainTypeHandler(context));
    }
}
