/*
 * Reads a boosters element into a collection, delegating each entry to BoosterParser.
 */
package app.layout.xml;

import app.layout.model2.Booster;

public final class BoostersParser extends ElementCollection<Booster> {
    public BoostersParser(ParseContext context) {
        super(context, "boosters", new BoosterParser(context));
    }
}
