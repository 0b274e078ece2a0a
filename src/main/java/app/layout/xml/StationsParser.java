/*
 * Reads a stations element into an Accessory collection, delegating each entry to StationParser.
 */
package app.layout.xml;

import app.layout.model2.Accessory;

public final class StationsParser extends ElementCollection<Accessory> {

    public StationsParser(ParseContext context) {
        super(context, "stations", new StationParser(context));
    }
}
