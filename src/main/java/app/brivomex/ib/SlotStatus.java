/*
 * Decodes the usage state of a slot from its status byte: bit 6 marks an up-consisted slot,
 * otherwise bits 4-5 give free, common, idle or in use.
 */
package app.brivomex.ib;

/**
 * Usage states of a slot, decoded from the slot status byte.
 */
public enum SlotStatus {
    UNKNOWN(-1),
    FREE(0),
    COMMON(1),
    IDLE(2),
    IN_USE(3),
    UP_CONSISTED(0x40);
    
    private final int value;
    
    private SlotStatus(int value) {
        this.value = value;
    }
    
    public static SlotStatus fromStat1(int statusByte) {
        // Bit 6 is checked first, so it wins over any value in bits 4-5.
        if ((statusByte & 0x40) != 0) {
            return UP_CONSISTED;
        }
        // Example: 0x30 gives 3, IN_USE; 0x10 gives 1, COMMON.
        switch ((statusByte >> 4) & 3) {
            case 0: return FREE;
            case 1: return COMMON;
            case 2: return IDLE;
            case 3: return IN_USE;
        }
        return UNKNOWN;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }
    
    public int getValue() {
        return value;
    }

    public boolean isCommonOrInUse() {
        return this == COMMON || this == IN_USE;
    }

    public boolean isInUse() {
        return this == IN_USE;
    }
    
}
