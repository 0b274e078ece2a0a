/*
 * Immutable numeric element id that canonicalizes zero to the shared ZERO instance, can be parsed
 * from decimal or 0x-prefixed hex text, and prints as hex.
 */
package app.layout.model2;

import app.collect.immutable.ByteCodec;
import app.collect.immutable.Comparisons;
import app.collect.immutable.ParseUtil;

public final class ElementId implements Comparable<ElementId> {

    public static final ElementId ZERO = new ElementId(0);

    private final int value;

    private ElementId(int value) {
        this.value = value;
    }

    public static ElementId of(int value) {
        if (value == 0) {
            return ZERO;
        }
        return new ElementId(value);
    }

    /**
     * Null or empty text gives ZERO; a leading 0x selects hex parsing of the rest, anything else
     * is parsed as decimal, and a result of 0 still comes back as ZERO through of.
     */
    public static ElementId parse(String value) {
        if (value != null && !value.isEmpty()) {
            int id;
            if (value.startsWith("0x")) {
                id = ParseUtil.parseHexInt(value.substring(2), 0);
            } else {
                id = ParseUtil.parseInt(value, 0);
            }
            return of(id);
        }
        return ZERO;
    }

    public int getValue() {
        return value;
    }

    /**
     * The identity check works because the constructor is private and both of and parse return
     * ZERO for the value 0.
     */
    public boolean isSet() {
        return this != ZERO;
    }

    public String toHex() {
        return toHexWithPrefix("0x");
    }

    public String toHexWithPrefix(String prefix) {
        return ByteCodec.hexString(value, 4, prefix);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || ElementId.class != o.getClass())
            return false;
        ElementId id = (ElementId) o;
        return sameValue(id);
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public int compareTo(ElementId o) {
        return Comparisons.compareUnsignedInt(this.value, o.value);
    }

    @Override
    public String toString() {
        // Same hex form as toHex, but with the ID=0x prefix.
        return toHexWithPrefix("ID=0x");
    }

    public boolean sameValue(ElementId id) {
        return this.value == id.value;
    }
}
