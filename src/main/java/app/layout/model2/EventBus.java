package app.layout.model2;

/**
 * What a signal's number display shows: nothing (OFF), one of the patterns D1 to D13, the
 * horizontal (H) or vertical (V) bar, or every lamp (ALL). The value is the display code; ALL has
 * no code of its own (-1).
 */
public enum EventBus {
    OFF(0),
    D1(1),
    D2(2),
    D3(3),
    D4(4),
    D5(5),
    D6(6),
    D7(7),
    D8(8),
    D9(9),
    D10(10),
    D11(11),
    D12(12),
    D13(13),
    H(14),
    V(15),
    ALL(-1);

    private final int value;

    EventBus(int value) {
        this.value = value;
    }

    /**
     * The display at the given position in the declaration order; OFF outside it.
     */
    public static EventBus fromIndex(int index) {
        EventBus[] all = values();
        return index >= 0 && index < all.length ? all[index] : OFF;
    }

    /**
     * The display with the given code; OFF for an unknown code.
     */
    public static EventBus fromValue(int value) {
        for (EventBus b : values()) {
            if (b.value == value) {
                return b;
            }
        }
        return OFF;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return name();
    }

    /**
     * One pattern or bar, neither OFF nor ALL.
     */
    public boolean isSpecific() {
        return this != OFF && this != ALL;
    }

    public boolean isInactive() {
        return this == OFF;
    }

    public boolean isHidden() {
        return this == OFF;
    }

    public boolean isDisabled() {
        return this == OFF;
    }

    /**
     * ALL shows every lamp while no pattern has been chosen yet.
     */
    public boolean isPending() {
        return this == ALL;
    }
}
