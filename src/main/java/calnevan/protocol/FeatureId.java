/*
 * Lists the feature identifiers and gives each a fixed integer code, with a shared table for
 * turning a received code back into a constant. Codes are unique but neither contiguous nor in
 * declaration order, and a code without a constant resolves to NONE.
 */
package calnevan.protocol;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

public enum FeatureId implements ValueLookup<FeatureId> {

    BM_SIZE(0),
    BM_ON(1),

    BM_SECACK_AVAILABLE(2),
    BM_SECACK_ON(3),

    BM_CURMEAS_AVAILABLE(4),
    BM_CURMEAS_INTERVAL(5),

    BM_DC_MEAS_AVAILABLE(6),
    BM_DC_MEAS_ON(7),

    BM_ADDR_DETECT_AVAILABLE(8),
    BM_ADDR_DETECT_ON(9),

    BM_ADDR_AND_DIR(10),

    BM_ISTSPEED_AVAILABLE(11),
    BM_ISTSPEED_INTERVAL(12),

    BM_CV_AVAILABLE(13),
    BM_CV_ON(14),

    BM_DYN_STATE_INTERVAL(28),

    BM_POSITION_ON(31),
    BM_POSITION_SECACK(32),

    BST_VOLT_ADJUSTABLE(15),
    BST_VOLT(16),
    BST_CUTOUT_AVAIALABLE(17),
    BST_CUTOUT_ON(18),
    BST_TURNOFF_TIME(19),
    BST_INRUSH_TURNOFF_TIME(20),
    BST_AMPERE_ADJUSTABLE(21),
    BST_AMPERE(22),
    BST_CURMEAS_INTERVAL(23),
    BST_CV_AVAILABLE(24),
    BST_CV_ON(25),
    BST_INHIBIT_AUTOSTART(26),
    BST_INHIBIT_LOCAL_ONOFF(27),

    ACCESSORY_COUNT(40),
    ACCESSORY_SURVEILLED(41),
    ACCESSORY_MACROMAPPED(42),

    CTRL_INPUT_COUNT(50),
    CTRL_INPUT_NOTIFY(51),
    CTRL_SPORT_COUNT(52),
    CTRL_LPORT_COUNT(53),
    CTRL_SERVO_COUNT(54),
    CTRL_SOUND_COUNT(55),
    CTRL_MOTOR_COUNT(56),
    CTRL_ANALOG_COUNT(57),
    CTRL_STRETCH_DIMM(58),
    CTRL_BACKLIGHT_COUNT(59),

    CTRL_MAC_LEVEL(60),
    CTRL_MAC_SAVE(61),
    CTRL_MAC_COUNT(62),
    CTRL_MAC_SIZE(63),
    CTRL_MAC_START_MAN(64),
    CTRL_MAC_START_DCC(65),

    CTRL_PORT_QUERY_AVAILABLE(66),
    CTRL_PORT_FLAT_MODEL(70),
    CTRL_PORT_FLAT_MODEL_EXTENDED(71),

    SWITCH_CONFIG_AVAILABLE(67),

    GEN_SPYMODE(100),
    GEN_WATCHDOG(101),
    GEN_DRIVE_ACK(102),
    GEN_SWITCH_ACK(103),
    GEN_LOC_DB_SIZE(104),
    GEN_LOC_DB_STRING(105),
    GEN_POM_REPEAT(106),
    GEN_DRIVE_BUS(107),
    GEN_LOK_LOST_DETECT(108),
    GEN_NOTIFY_DRIVE_MANUAL(109),
    GEN_START_STATE(110),
    GEN_EXT_AVAILABLE(111),
    GEN_REFERENCE(112),
    GEN_RF_CHANNEL(113),

    STRING_SIZE(252),
    RELEVANT_PID_BITS(253),
    FW_UPDATE_MODE(254),
    /**
     * NONE also owns code 255, so looking up 255 and looking up an unlisted code such as 30 give
     * the same constant.
     */
    NONE(255);

    /**
     * Built once from values() when the class loads, after all constants exist, and shared by both
     * lookup methods.
     */
    private static final EnumValueMap<FeatureId> LOOKUP = EnumValueMap.of(values());

    /**
     * For example fromCode(1) gives BM_ON and fromCode(30) gives NONE, since no constant has code
     * 30.
     */
    public static FeatureId fromCode(int code) {
        return LOOKUP.getOr(code, NONE);
    }

    private final int code;

    private FeatureId(int code) {
        this.code = code;
    }

    @Override
    public int getValue() {
        return code;
    }

    /**
     * @return {@code true} if this option indicates no known option,
     *         {@code false} otherwise
     */
    public boolean isNone() {
        return this == FeatureId.NONE;
    }

    @Override
    public String toString() {
        // BM_ON prints as "BM_ON(1)".
        return name() + "(" + code + ")";
    }

    /**
     * Ignores the constant it is called on and does the same table lookup as fromCode, so
     * NONE.fromValue(5) gives BM_CURMEAS_INTERVAL.
     */
    @Override
    public FeatureId fromValue(int value) {
        return LOOKUP.getOr(value, NONE);
    }
}
