/*
 * Lists DCC packet kinds with numeric codes whose ranges drive the predicates. F0_F4 to F61_F68
 * are the function groups, and SPEED to F21_F28 is the range that PacketGenerator keeps for
 * refresh. STATE and ASPECT route to its state queue, and SPEED and SPEED_FUNC to its speed queue.
 */
package calnevan.vendor;

import app.station.MessageInfo;

/**
 * Type of Digital Command Control messages.
 *
 */
public enum PacketType implements MessageInfo {
    UNKNOWN(0),
    IDLE(1),
    RESET(2), SPEED(3), F0_F4(4), F5_F8(5), F9_F12(6), F13_F20(7), F21_F28(8),
    F29_F36(9), F37_F44(10), F45_F52(11), F53_F60(12), F61_F68(13),
    SPEED_FUNC(18), BINARY(19), STATE(20), ASPECT(21), CV(22);

    private final int code;

    private PacketType(int code) {
        this.code = code;
    }

    public boolean isFunctionRange() {
        int code = this.code;
        return (code >= F0_F4.code && code <= F61_F68.code) || this == BINARY || this == SPEED_FUNC;
    }

    public boolean isSpeedRange() {
        int code = this.code;
        return code >= SPEED.code && code <= F21_F28.code;
    }

    @Override
    public boolean isValid() {
        return this == STATE || this == ASPECT;
    }

    @Override
    public boolean isBroadcast() {
        return this == SPEED || this == SPEED_FUNC;
    }

    @Override
    public int getIndex() {
        int code = this.code;
        // A group's offset from F0_F4; for example, F13_F20 (code 7) gives 3, and a non-group type
        // gives -1.
        return (code >= F0_F4.code && code <= F61_F68.code) ? code - F0_F4.code : -1;
    }

    public boolean isCv() {
        return this == CV;
    }
}
