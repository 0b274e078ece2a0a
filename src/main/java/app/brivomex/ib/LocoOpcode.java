/*
 * Maps Brivomex opcode bytes to named constants with their packet length and reply rules. The
 * length is derived from bits 5-6 of the code. When both bits are set the packet is
 * variable-length and several constants share one code, so those constants carry an explicit
 * length and fromBytes tells them apart by packet length. A 128-entry table indexed by the low
 * seven bits serves the direct lookups. isReplyTo, overridden by some constants, lets
 * LocoConnection decide whether an incoming message answers a request.
 */
package app.brivomex.ib;

/**
 * Convenience for handling the opcodes.
 */
public enum LocoOpcode {
    BUSY(0x81),
    OFF(0x82),
    ON(0x83),
    IDLE(0x85),
    MASTER_LIM(0x88),
    MASTER_NORM(0x89),
    LOCO_SPD(0xA0),
    LOCO_DIRF(0xA1),
    LOCO_SND(0xA2),
    LOCO_F912(0xA3),
    SW_REQ(0xB0),
    SW_REP(0xB1),
    INPUT_REP(0xB2),
    LONG_ACK(0xB4),
    SLOT_STAT1(0xB5),
    CONSIST_FUNC(0xB6),
    /**
     * Slot operations are answered by slot data or by a LONG_ACK.
     */
    UNLINK_SLOTS(0xB8) {

        @Override
        public boolean isReplyTo(LocoOpcode opcode) {
            return opcode == SL_RD_DATA || opcode == LONG_ACK;
        }
        
    },
    LINK_SLOTS(0xB9) {

        @Override
        public boolean isReplyTo(LocoOpcode opcode) {
            return opcode == SL_RD_DATA || opcode == LONG_ACK;
        }
        
    },
    MOVE_SLOTS(0xBA) {

        @Override
        public boolean isReplyTo(LocoOpcode opcode) {
            return opcode == SL_RD_DATA || opcode == LONG_ACK;
        }
        
    },
    /**
     * A slot data request is answered by slot data in normal or expanded form, not by a LONG_ACK.
     */
    RQ_SL_DATA(0xBB) {

        @Override
        public boolean isReplyTo(LocoOpcode opcode) {
            return opcode == SL_RD_DATA || opcode == SL_RD_DATA_EXP;
        }
        
    },
    SW_STATE(0xBC),
    SW_ACK(0xBD),
    LOCO_XADR(0xBE) {

        @Override
        public boolean isReplyTo(LocoOpcode opcode) {
            return opcode == SL_RD_DATA_EXP || opcode == LONG_ACK;
        }
        
    },
    LOCO_ADDR(0xBF) {

        @Override
        public boolean isReplyTo(LocoOpcode opcode) {
            return opcode == SL_RD_DATA || opcode == LONG_ACK;
        }
        
    },
    MULTI_SENSE(0xD0),
    SPD_LIM_SLOT(0xD1),
    EXP_CMD(0xD4),
    AUX_RD(0xD7),
    AUX_WR(0xDF),
    MULTI_SENSE_L(0xE0),
    LISSY_REP(0xE4),
    /**
     * SE and SE_LONG share 0xE4 with LISSY_REP; only LISSY_REP, having no fixed length, enters the
     * lookup table, and fromBytes picks among the three by length.
     */
    SE(0xE4, 9),
    SE_LONG(0xE4, 12),
    BSYNC(0xE5, 5),
    PEER_XFER_OEM2(0xE5, 7) {

        @Override
        public boolean expectsReply() {
            return false;
        }
        
    },
    ANALOGIO(0xE5, 8),
    FIND(0xE5, 9),
    THROT_STAT(0xE5, 10),
    PEER_XFER_OEM1(0xE5, 15),
    PEER_XFER(0xE5, 16),
    PEER_LXFER(0xE5, 17),
    RD_LIM_DATA(0xE6, 15),
    ALM_RD_ACCESS(0xE6, 16),
    SL_RD_DATA_EXP(0xE6, 21),
    SL_RD_DATA(0xE7, 14),
    IMM_PACKET(0xED, 11),
    /**
     * Answered only by PEER_XFER_OEM1, never by a LONG_ACK.
     */
    SPCL_OEM1(0xED, 15) {

        @Override
        public boolean isReplyTo(LocoOpcode opcode) {
            return opcode == PEER_XFER_OEM1;
        }
        
    },
    SPCL_OEM2(0xED, 31),
    WR_LIM_DATA(0xEE, 15),
    ALM_WR_ACCESS(0xEE, 16),
    WR_SL_DATA_EXP(0xEE, 21),
    WR_SL_DATA(0xEF, 14),
    /**
     * Returned for codes without a match; it is never placed in the table by the first loop of the
     * static block.
     */
    UNKNOWN(-1);

    private final int code;
    /**
     * Full packet length in bytes, 0 when the packet carries its length in its second byte.
     */
    private final int length;
    /** Number of bytes forming the opcode */
    private final int codeLength;

    private LocoOpcode(int code) {
        this(code, 0);
    }

    /**
     * An explicit length must equal the one derived from the code unless the code is
     * variable-length; e.g. (0xE4, 9) is accepted because 0xE4 derives 0, while (0xA0, 3) would
     * throw.
     */
    private LocoOpcode(int code, int length) {
        int codeLength = lengthFromCode(code);
        if (length == 0) {
            this.length = codeLength;
        } else if (codeLength == length || codeLength == 0) {
            this.length = length;
        } else {
            throw new IllegalArgumentException("Size of brivomex opcode incorrect");
        }
        this.code = code;
        // Two for extended codes, the same case in which lengthFromCode returns 0.
        this.codeLength =  isExtended(code) ? 2 : 1;
    }

    public static boolean isExtended(int code) {
        // Bits 5-6 both set; e.g. 0xE5 >>> 5 is 7, and 7 & 3 is 3.
        return ((code >>> 5) & 3) == 3;
    }

    private static final LocoOpcode[] byCode = new LocoOpcode[128];
    static {
        // Filled once at class load; an extended constant with a fixed length is skipped, so the
        // 0xE4 entry holds LISSY_REP and the 0xE5 entry stays empty.
        for (LocoOpcode opcode : LocoOpcode.values()) {
            if (opcode != UNKNOWN) {
                if (opcode.length == 0 || !isExtended(opcode.code)) {
                    byCode[opcode.code & 0x7f] = opcode;
                }
            }
        }
        // Every unset index becomes UNKNOWN, so lookups never return null.
        for (int index = 0; index < byCode.length; index++) {
            if (byCode[index] == null) {
                byCode[index] = UNKNOWN;
            }
        }
    }

    /**
     * Look up the opcode. Extended codes with a fixed length are told apart
     * by the length of the packet.
     *
     * @param code the first (base) code of the packet.
     * @param length the full length of the packet.
     * @return the code or {@code UNKNOWN}.
     */
    public static LocoOpcode fromBytes(int code, int length) {
        LocoOpcode found = byCode[code & 0x7f];
        // Extended codes reach this branch because their table entry is UNKNOWN or LISSY_REP; the
        // switch compares the full code, top bit included.
        if (found == UNKNOWN || found == LISSY_REP) {
            // Retry with the extended codes of the same base code
            switch (code) {
                case 0xE4:
                    found = SE;
                    if (length == found.length
                            || length == (found = SE_LONG).length) {
                        return found;
                    }
                    // An 0xE4 packet of any other length is taken as LISSY_REP rather than
                    // UNKNOWN.
                    return LISSY_REP;
                case 0xE5:
                    // Lengths are tried in this order; e.g. length 9 ends at FIND and length 5 at
                    // BSYNC, other lengths give UNKNOWN.
                    found = PEER_XFER;
                    if (length == found.length
                            || length == (found = PEER_LXFER).length
                            || length == (found = PEER_XFER_OEM1).length
                            || length == (found = PEER_XFER_OEM2).length
                            || length == (found = THROT_STAT).length
                            || length == (found = FIND).length
                            || length == (found = ANALOGIO).length
                            || length == (found = BSYNC).length) {
                        return found;
                    }
                    break;
                case 0xE6:
                    found = RD_LIM_DATA;
                    if (length == found.length
                            || length == (found = SL_RD_DATA_EXP).length
                            || length == (found = ALM_RD_ACCESS).length) {
                        return found;
                    }
                    break;
                case 0xE7:
                    found = SL_RD_DATA;
                    if (length == found.length) {
                        return found;
                    }
                    break;
                case 0xED:
                    found = IMM_PACKET;
                    if (length == found.length
                            || length == (found = SPCL_OEM1).length
                            || length == (found = SPCL_OEM2).length) {
                        return found;
                    }
                    break;
                case 0xEE:
                    found = WR_LIM_DATA;
                    if (length == found.length
                            || length == (found = WR_SL_DATA_EXP).length
                            || length == (found = ALM_WR_ACCESS).length) {
                        return found;
                    }
                    break;
                case 0xEF:
                    found = WR_SL_DATA;
                    if (length == found.length) {
                        return found;
                    }
                    break;
                default:
                    // A code without an extended case keeps what the table held.
                    return found;
            }
            return UNKNOWN;
        }
        return found;
    }

    public static int lengthFromCode(int code) {
        // Example: 0xA0 >>> 5 is 5, and 5 & 3 is 1, so 4 bytes; 0x81 gives 0, so 2 bytes.
        switch ((code >>> 5) & 3) {
            case 0:
                return 2;
            case 1:
                return 4;
            case 2:
                return 6;
            default:
                return 0;
        }
    }

    public int getCode() {
        return code;
    }

    public boolean expectsReply() {
        // Bit 3 of the code; e.g. 0xBB and 0xBF set it, 0xA0 does not.
        return (code & 0x8) != 0;
    }

    public boolean isReplyTo(LocoOpcode opcode) {
        // By default a request expecting a reply is answered by a LONG_ACK; several constants
        // above override this with their own reply opcodes.
        return expectsReply() && opcode == LONG_ACK;
    }

    public boolean isImmediate() {
        return this == IMM_PACKET;
    }

    /**
     * @return 2 for an extended opcode, 1 otherwise.
     */
    public int getCodeLength() {
        return codeLength;
    }

    public int getLength() {
        return length;
    }
}
