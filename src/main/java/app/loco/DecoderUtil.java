package app.loco;

import app.archive.Version;

import java.util.logging.Logger;

/**
 * Various decoding methods to process data obtained from the Digital Command Station.
 */
public final class DecoderUtil {

    private static final Logger log = Logger.getLogger(DecoderUtil.class.getName());

    private DecoderUtil() {
    }


    /**
     * Marks an address of 100 or above as a long address by setting the bits 0xC000.
     *
     * @param xNetAddress the address.
     *
     * @return the address, with the bits 0xC000 set when it is a long address.
     */
    public static int toExtendedAddress(int xNetAddress) {
        if (xNetAddress >= 100) {
            // Example: 100 (0x64) becomes 0xC064; smaller values pass through unchanged.
            return xNetAddress | 0xC000;
        }
        return xNetAddress;
    }

    /**
     * Convert a speed code to the actual speed-step number.
     * <p>
     * In 27 and 28 steps mode bit 4 of the code is the least significant bit of the step and the first
     * step is at 4; in all other modes the first step is at 2. Values below the first step yield zero.
     * </p>
     *
     * @param speedCode the speed code
     * @param steps the actual number of steps
     *
     * @return the corresponding speed-step number.
     */
    public static int convertSpeedSteps(int speedCode, int steps) {
        if (steps == 27 || steps == 28) {
            // Bit 4 becomes bit 0 and the low nibble moves up one place: code 0x12 gives 5, i.e.
            // step 2; code 0x1F gives 31, i.e. step 28.
            steps = ((speedCode >>> 4) & 0x01) | ((speedCode & 0x0f) << 1);
            // Raw values 0 to 3 all mean stop.
            if (steps <= 3) {
                steps = 0; // emergency/stop
            } else {
                steps -= 3;
            }
        } else {
            if (speedCode <= 1) {
                steps = 0; // emergency/stop
            } else {
                // Example: code 2 gives step 1.
                steps = speedCode - 1;
            }
        }
        return steps;
    }

    public final static int decoderTypeToStepCode(int decoderType) {
        // Types 3 and 4 both map to 126; unknown types fall back to 28 with a warning.
        switch (decoderType) {
            case 0:
                return 14;
            case 1:
                return 27;
            case 2:
                return 28;
            case 3:
            case 4:
                return 126;
            default:
                log.warning("Unknown decoder type: " + decoderType);
                return 28;
        }
    }

    /**
     * The value between 0 and 3 for speed code.
     *
     * @param steps 14, 27, 28 or 126
     *
     * @return 0 for 14, 1 for 27, 2 for 28 and 3 for 126 steps
     */
    public final static int stepCodeToIndex(int steps) {
        switch (steps) {
            case 14:
                return 0;
            case 28:
                return 2;
            case 27:
                return 1;
            case 126:
                return 3;
            default:
                // The fallback index 2 matches the 28-step fallback in decoderTypeToStepCode.
                log.warning("Unknown step count: " + steps);
                return 2;
        }
    }

    /**
     * Calculates the next encoded steps value given the current encoded steps value and steps count.
     *
     * @param steps the current encoded step
     * @param calculatingSteps the number of steps the decoder supports (14, 27, 28 in which case the bit 4 is being skipped)
     *
     * @return next encoded step; 1 if step is -1, and 0 if step is greater than {@code calculatingSteps} or equals 0.
     */
    public static int nextStepValue(int steps, int calculatingSteps) {
        if (steps == -1) {
            return 1;
        }
        if ((steps == 0) || (steps > calculatingSteps)) {
            return 0;
        }
        // Inverse of convertSpeedSteps for 27 and 28 steps: step 2 becomes 5, then code 0x12. The
        // shift binds tighter than the mask, so masking happens after shifting.
        if (calculatingSteps == 27 || calculatingSteps == 28) {
            steps += 3;
            return (steps >>> 1 & 0x0f) | ((steps << 4) & 0x10);
        }
        // Other modes are offset by one, so step 1 gives code 2.
        return steps + 1;
    }

    public static int getSpeedStepCode(int steps) {
        switch (steps) {
            case 14:
                return 16;
            case 27:
                return 17;
            case 126:
                return 19;
            case 28:
            // 28 and any unknown step count share code 18.
            default:
                return 18;
        }
    }

    /**
     * Designates the hardware's name of the Digital Command Station.
     *
     * @param hardwareCode the hardware code.
     *
     * @return the hardware name.
     */
    public static String getHardwareName(int hardwareCode) {
        switch (hardwareCode) {
            case 0:
                return "LZ 100";
            case 1:
                return "LH 200";
            case 2:
                return "DPC";
            case 3:
                return "Control Plus";
            case 16:
                return "MultiMaus";
            case 18:
                return "Z21";
            // Codes 18 and 19 differ only in the letter case of the name.
            case 19:
                return "z21";
            default:
                return "Station=" + hardwareCode;
        }
    }
    /**
     * Decodes a version byte in BCD format, one digit per nibble.
     *
     * @param bcd the value in BCD format.
     *
     * @return the version
     */
    public static Version decodeDefault(int bcd) {
        return decodeWithMode(bcd, -1);
    }

    /**
     * Decodes a version byte in BCD format, one digit per nibble.
     *
     * @param bcd the value in BCD format.
     * @param  controlMode  the mode in which the decoder is controlled
     *
     * @return the version
     */
    public static Version decodeWithMode(int bcd, int controlMode) {
        // Example: 0x36 gives firmware 3 and hardware 6.
        int firmware = (bcd >>> 4) & 0x0f;
        int hardware = bcd & 0x0f;
        return Version.of(firmware, hardware, -1, controlMode);
    }
}
