package app.control.feedback;

import loco.protocol.SelectableProtocol;
import app.station.Payload;

/**
 * Accessory command for a bus channel: one bit of a channel that is set
 * or cleared.
 */
public interface FeedbackMessage extends Payload {
    
    /**
     * FeedbackController creates these commands as BrarevanFeedback, one per output bit, with a
     * channel address that carries no bus number.
     */
    SelectableProtocol getProtocol();
    
    /**
     * Returns the bit of the output within its channel.
     *
     * @return output bitmask
     */
    public int getBitmask();
    
    /**
     * Tells whether a command that does not initialise the output clears it.
     * 
     * @return {@code true} if the output is to be cleared
     */
    public boolean needsRelease();
    
    /**
     * Returns the channel address, with the bus number in the thousands.
     *
     * @return channel address
     */
    public int getAddress();
    
    /**
     * Indicates whether the output is set when it is initialised.
     *
     * @return {@code true} if the output is set
     */
    public boolean isActive();
}
