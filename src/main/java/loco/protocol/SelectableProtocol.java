/*
 * Lists selectable protocol choices, each with a value and a label. They mirror some ProtocolType
 * names but use their own numbering and add DEFAULT and BUS. forValue and fromValue resolve a
 * value through a table built from every constant and fall back to DEFAULT.
 */
package loco.protocol;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.NamedValue;

public enum SelectableProtocol implements ProtocolCapabilities, NamedValue<SelectableProtocol> {

    DEFAULT(0, Messages.translate("protocol.default")),
    ANALOG(1, Messages.translate("protocol.analog")),
    /**
     * DCC is 2 here but 3 in ProtocolType, so values cannot be passed between the two enums
     * without conversion.
     */
    DCC(2, "DCC"),
    MOTOROLA(3, "Motorola"),
    BRAREVAN(4, "Brarevan"),
    FMZ(5, "FMZ"),
    BUS(6, "Bus"),
    ;

    /**
     * Built from values(), so every constant can be looked up, DEFAULT included; values run 0 to 6
     * in declaration order.
     */
    private static final EnumValueMap<SelectableProtocol> LOOKUP
            = EnumValueMap.of(values());

    private final int value;
    private final String label;

    private SelectableProtocol(int value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * A value the table lacks, such as 9, returns DEFAULT.
     */
    public static SelectableProtocol forValue(int value) {
        return LOOKUP.getOr(value, DEFAULT);
    }

    public boolean isBus() {
        return this == BUS;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }

    @Override
    public SelectableProtocol fromValue(int value) {
        return forValue(value);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public boolean isBrarevan() {
        return this == BRAREVAN;
    }

    @Override
    public boolean isMfx() {
        // No selectable choice is MFX, so this returns false for every constant.
        return false;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean isDcc() {
        return this == DCC;
    }

    @Override
    public boolean isMotorola() {
        return this == MOTOROLA;
    }
}
