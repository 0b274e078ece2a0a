/*
 * Names the OM32 command codes and maps an output count to the matching steady or blinking
 * multi-output command. Counts 2 to 7 have their own entries, and any other count falls back to
 * LEVEL or BLINK. codeForMulti and getCodeWithFlag return raw ints with extra bits ORed into the
 * base code, which callers place straight into messages.
 */
package accessory.pm32;

public enum Om32Level {
    ASPECT(1),
    LEVEL(5),
    LEVEL_LOG(4),
    PULSE_HIGH(9),
    PULSE_LOW(8),
    BLINK(10),
    BLINK_ALTERNATE(6),
    RANDOM(11),
    CLONE(7),
    MULTI2(12),
    MULTI3(13),
    MULTI4(14),
    MULTI5(15),
    MULTI6(32),
    MULTI7(33),
    LEVEL_PWM(38),
    POSITION(39),
    MULTI_BLINK2(42),
    MULTI_BLINK3(43),
    MULTI_BLINK4(44),
    MULTI_BLINK5(45),
    MULTI_BLINK6(46),
    MULTI_BLINK7(47);

    private final int code;

    private Om32Level(int code) {
        this.code = code;
    }

    /**
     * Counts 7 down to 2 map to MULTI7 through MULTI2. Any other count, including 0, 1 or 8, gives
     * LEVEL.
     */
    public static final Om32Level multiFromCount(int value) {
        Om32Level level;
        switch (value) {
        case 7:
            return MULTI7;
        case 6:
            return MULTI6;
        case 5:
            return MULTI5;
        case 4:
            return MULTI4;
        case 3:
            level = MULTI3;
            break;
        case 2:
            level = MULTI2;
            break;
        default:
            level = LEVEL;
            break;
        }
        return level;
    }

    /**
     * ORs in 0x04 for counts 6 and 7, and 0x40 for counts 2 to 5. For example, 6 gives 32 | 4 = 36
     * and 2 gives 12 | 0x40 = 76. Any other count returns LEVEL's plain code 5.
     */
    public static final int codeForMulti(int count) {
        Om32Level base;
        boolean off;
        switch (count) {
        case 7:
            base = MULTI7;
            off = true;
            break;
        case 6:
            base = MULTI6;
            off = true;
            break;
        case 5:
            base = MULTI5;
            off = false;
            break;
        case 4:
            base = MULTI4;
            off = false;
            break;
        case 3:
            base = MULTI3;
            off = false;
            break;
        case 2:
            base = MULTI2;
            off = false;
            break;
        default:
            return LEVEL.getCode();
        }
        int code = base.getCode();
        if (off) {
            code |= 0x04;
        } else {
            code |= 0x40;
        }
        return code;
    }

    /**
     * Counts outside 2 to 7 fall back to single BLINK.
     */
    public static final Om32Level blinkMultiFromCount(int count) {
        Om32Level result;
        switch (count) {
        case 7:
            result = MULTI_BLINK7;
            break;
        case 6:
            result = MULTI_BLINK6;
            break;
        case 5:
            result = MULTI_BLINK5;
            break;
        case 4:
            result = MULTI_BLINK4;
            break;
        case 3:
            result = MULTI_BLINK3;
            break;
        case 2:
            result = MULTI_BLINK2;
            break;
        default:
            result = BLINK;
            break;
        }
        return result;
    }

    public int getCode() {
        return code;
    }

    /**
     * Sets bit 0x10 when flag is true. For example, MULTI3's 13 becomes 29, and BLINK's 10 becomes
     * 26.
     */
    public int getCodeWithFlag(boolean flag) {
        int code = getCode();
        if (flag) {
            code |= 0x10;
        }
        return code;
    }

}
