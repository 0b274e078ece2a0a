package dradanix;

import app.collect.immutable.ByteCodec;

/**
 * Manufacturer codes from Art-Net replies, each covering an inclusive code range.
 */
public enum Manufacturer {

    /**
     * NONE covers only code 0, so describe(0) gives the prefixed hex form.
     */
    NONE(0, "???", null),
    ENTTEC(0x190, 0x19f, "Enttec", "Enttec"),
    BOTEX(0x420, "Botex", "Botex"),
    BUEHLER(0x294f, "LSdigital", "Bühler electronic GmbH");

    /**
     * fromCode scans in declaration order, and the first matching range wins.
     */
    private static final Manufacturer VALUES[] = values();
    private final int rangeStart, rangeEnd;
    private final String name, description;

    // for single code + indiv name
    private Manufacturer(int code, String text, String description) {
        this(code, code, text, description);
    }

    // full constructor
    private Manufacturer(int from, int to, String text, String description) {
        this.rangeStart = from;
        this.rangeEnd = to;
        // A null text falls back to the constant's own name.
        this.name = text == null ? this.name() : text;
        this.description = description;
    }

    /**
     * Get the enum representing the manufacturer code used within Art-Net
     * messages.
     *
     * @param rawVal the manufacturer code
     * @return the matching element, or NONE
     */
    public static Manufacturer fromCode(int rawVal) {
        for (Manufacturer v : VALUES) {
            if (v.inRange(rawVal)) {
                return v;
            }
        }
        return NONE;
    }

    /**
     * Get the manufacturer description for a code, or the formatted code
     * with prefix "OEM=#" if it is unknown.
     *
     * @param rawVal the manufacturer code
     * @return the description
     */
    public static String describe(int rawVal) {
        Manufacturer iv = fromCode(rawVal);
        // Unknown codes and code 0 give the hex code with prefix "OEM=#" instead of a description.
        return iv.isNone() ? ByteCodec.hexString(rawVal, 1, "OEM=#") : iv.description;
    }

    public boolean inRange(int rawVal) {
        return rawVal >= rangeStart && rawVal <= rangeEnd;
    }

    @Override
    public String toString() {
        // Bounds print in decimal. A range 0x190..0x19f prints as "(400-415) " followed by the
        // description.
        StringBuilder sb = rangeStart == rangeEnd ? new StringBuilder().append("(").append(rangeStart)
                : new StringBuilder().append("(").append(rangeStart).append("-").append(rangeEnd);
        return sb.append(") ").append(description).toString();
    }

    public boolean isNone() {
        return this == Manufacturer.NONE;
    }
}
