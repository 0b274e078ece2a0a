package nl.gallafen.ftdi.usb;

/**
 * Modem status received from the FTDI device, which is a bitfield.
 */
public class ModemStatus {

    /**
     * Sixteen shared instances, one per value of bits 4 to 7. The instances are never modified
     * after creation.
     */
    private static final ModemStatus[] CACHE;

    static {
        CACHE= new ModemStatus[16];
        for (int i= 0; i < 16; ++i) {
            CACHE[i]= new ModemStatus(i << 4);
        }
    }

    private int bits;

    private ModemStatus(final int bits) {
        this.bits= bits;
    }

    /**
     * Returns the cached status for the given modem status bits.
     * @param bits the status bits
     * @return the cached status object for bits 4 to 7.
     */
    public static ModemStatus fromBits(final int bits) {
        // Only bits 4 to 7 are kept. Example: 0x35 maps to the instance holding 0x30, whose
        // isCts() is true.
        return CACHE[(bits >> 4) & 0x0F];
    }

    public boolean isCts() {
        return (bits & 0x10) != 0;
    }
}
