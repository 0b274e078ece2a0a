/*
 * Parses a "cars" collection, using a CarParser for each child when the parse context is active
 * and otherwise a NestedTagParser that only walks "car" tags.
 */
package app.layout.xml;

import app.layout.model2.TrackPiece2;
import app.xml.XmlElementHandler;

public final class CarsParser extends ElementCollection<TrackPiece2> {

    public CarsParser(ParseContext context) {
        super(context, "cars", createSource(context));
    }

    private static XmlElementHandler<TrackPiece2> createSource(ParseContext ctx) {

        return ctx.isActive() ? new CarParser(ctx) : new NestedTagParser<TrackPiece2>("car", ctx);
    }
}
