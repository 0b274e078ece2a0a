/*
 * Single-constant enumeration with a stored code and a label translated once in the constructor
 * from the key it is given. fromValue looks codes up in a map built from values() and returns NONE
 * for any code not found, so every code yields NONE.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum Station implements ValueEnum<Station> {

    NONE(0, "station.none");

    private static final EnumValueMap<Station> LOOKUP = EnumValueMap.of(Station.values());
    private final int value;
    private final String label;

    Station(int value, String label) {
        this.value = value;
        this.label = Messages.translate(label);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public Station fromValue(int value) {
        return LOOKUP.getOr(value, Station.NONE);
    }

    @Override
    public String toString() {
        return label;
    }
}
