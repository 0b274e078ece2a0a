/*
 * Lists the module kinds, each with a code, a display label and a channel count. typeOf picks a
 * kind from a class and version pair, formatAddress renders a 0-based output number for display,
 * and toString returns the label.
 */
package accessory.pm32;

/** Module type. */
public enum ModuleType {

    UNKWOWN(0x00, "???", 0),

    TMH(0x10, "TM-H", 16),
    TM44(0x11, "TM44", 2 * 16),
    UCCI(0x12, "UCCI", 16),

    PM32(0x20, "PM32", 8),

    OC32(0x30, "OC32", 16);

    private final int code;
    private final String label;
    private final int channels;

    ModuleType(int code, String label, int channels) {
        this.code = code;
        this.label = label;
        this.channels = channels;
    }

    /** Obtains the module type from its class and version. */
    public static ModuleType typeOf(int cls, int ver) {
        // Classes 3 and 2 decide the type whatever the version; any other class is resolved by
        // version 0 to 2, and anything else gives UNKWOWN, so typeOf(1,1) is TM44 and typeOf(2,5)
        // is PM32.
        if (cls == 3)
            return OC32;

        if (cls == 2)
            return PM32;

        switch (ver) {
        case 0: return ModuleType.TMH;
        case 1: return ModuleType.TM44;
        case 2: return ModuleType.UCCI;
        }
        return ModuleType.UNKWOWN;
    }

    /**
     * Format an output address within the module.
     * @param nr 0-based number
     * @return output address
     */
    public String formatAddress(int nr) {
        // Every type except TM44 shows the 1-based number, so 0 becomes "1".
        if (this != TM44)
            return Integer.toString(1 + nr);
        // TM44 pairs outputs under one number, with even outputs marked "p" and odd ones "s": 0
        // gives "1p", 1 gives "1s" and 5 gives "3s".
        return String.valueOf((nr >> 1) + 1) + ((nr & 1) == 0 ? "p" : "s");
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isTm44() {
        return this == ModuleType.TM44;
    }

    public boolean isOc32() {
        return this == ModuleType.OC32;
    }

}
