package app.net.framing;

/**
 * Inspects the replies to a message that was sent with a listener
 */
public interface ChannelFilter {

    /**
     * Implementations may collect the message as a side effect, as the database reader does.
     */
    boolean matchesLocDatabase(RmxMessage message);

    boolean matchesAckOk(RmxMessage message);

    /**
     * Returns whether the message has opcode {@link RmxOpcode#ACK}.
     * @param message a message
     * @return whether it is an ACK message
     */
    boolean isAck(RmxMessage message);
}
