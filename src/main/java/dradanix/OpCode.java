/*
 * Maps Art-Net opcode numbers to constants through a lookup built from all values. fromValue4
 * returns UNKNOWN for unmatched numbers, while fromValue falls back to the constant it is called
 * on.
 */
package dradanix;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

public enum OpCode implements ValueLookup<OpCode> {

    POLL(32),
    POLL_REPLY(33),
    DMX(80),
    NZS(81),
    SYNC(82),
    ADDRESS(96),
    INPUT(112),
    IP_PROG(248),
    IP_PROG_REPLY(249),
    COMMAND(36),
    TOD_REQ(128),
    TOD_DATA(129),
    TOD_CTRL(130),
    RDM(131),
    RDM_SUB(132),
    TIME_CODE(151),
    TIME_SYNC(152),
    TRIGGER(153),
    DIAG_DATA(35),
    FRMW_MASTER(242),
    FRMW_REPLY(243),
    DIR(154),
    DIR_REPLY(155),
    FILE_TN_MASTER(244),
    FILE_FN_MASTER(245),
    FILE_FN_REPLY(246),
    /**
     * The packet constructor passes only 0..255, which never equals -1, so UNKNOWN is reached only
     * as the fallback.
     */
    UNKNOWN(-1); // fallback for unknown codes
    private final static EnumValueMap<OpCode> LOOKUP = EnumValueMap.of(OpCode.values());

    private OpCode(int value) {
        this.value = value;
    }

    public static OpCode fromValue4(int code) {
        return LOOKUP.getOr(code, UNKNOWN);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public OpCode fromValue(int value) {
        return LOOKUP.getOr(value, this);
    }

    private final int value;
}
