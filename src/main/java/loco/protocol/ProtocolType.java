/*
 * Lists known protocols, each with an integer value and a display label, and maps values back to
 * constants through an EnumValueMap. The analog label comes from translated messages. Values do
 * not follow declaration order (BRAREVAN is 1, DCC is 3), so getValue, not the ordinal, is what
 * fromValue expects.
 */
package loco.protocol;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.NamedValue;

public enum ProtocolType implements NamedValue<ProtocolType>, ProtocolCapabilities {

    NONE(-1, "-"),
    ANALOG(0, Messages.translate("protocol.analog")),
    DCC(3, "DCC"),
    MOTOROLA(4, "Motorola"),
    BRAREVAN(1, "Brarevan"),
    BRAREVAN2(2, "Brarevan2"),
    MFX(5, "MFX"),
    FMZ(6, "FMZ"),
    MCC(7, "MCC"),
    MULTI(8, "MULTI");

    /**
     * NONE is left out of this table; fromValue supplies NONE as the fallback when the table lacks
     * a value.
     */
    private static final EnumValueMap<ProtocolType> LOOKUP
            = EnumValueMap.of(new ProtocolType[]{
                ANALOG, BRAREVAN, BRAREVAN2, DCC, MOTOROLA,
                MFX, FMZ, MCC, MULTI});

    private final int value;
    private final String label;

    private ProtocolType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean isAnalog() {
        return (this == ANALOG);
    }

    public boolean isKnown() {
        return (this != NONE);
    }

    public boolean isMcc() {
        return (this == MCC);
    }

    public boolean isMulti() {
        return (this == MULTI);
    }

    public boolean isBrarevan2() {
        return (this == BRAREVAN2);
    }

    /**
     * Whether decoders of this protocol have more functions than F0 to F4: DCC, MFX and Brarevan2.
     */
    public boolean isExtended() {
        return this == DCC || this == MFX || this == BRAREVAN2;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public boolean isBrarevan() {
        return (this == BRAREVAN);
    }

    @Override
    public boolean isMfx() {
        return (this == MFX);
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public ProtocolType fromValue(int value) {
        return LOOKUP.getOr(value, NONE);
    }

    @Override
    public boolean isDcc() {
        return (this == DCC);
    }

    @Override
    public boolean isMotorola() {
        return (this == MOTOROLA);
    }
}
