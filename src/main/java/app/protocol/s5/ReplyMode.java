package app.protocol.s5;

/**
 * The reply bits (0x20, 0x40) of an MX1 message header.
 */
public enum ReplyMode {
    PRIMARY, ACK_LEVEL1, REPLY_LEVEL2, ACK_LEVEL2
}
