package app.loco.command;

import app.layout.model2.Block;
import app.station.EventListener;
import app.queue2.QueueItem;

/**
 * Abstract command for any type of operation to be done on a switching block
 * object.
 */
public abstract class AccessoryCommand extends QueueItem implements EventListener {

    /**
     * The switching control block
     */
    protected final Block accessory;

    /**
     * Instantiates a new abstract accessory command.
     * 
     * @param accessory
     *            the accessory
     */
    public AccessoryCommand(Block accessory) {
        this.accessory = accessory;
    }

    @Override
    public void appendTo(StringBuilder b) {
        // Starts a new line with the accessory name. Subclasses call this first, then append ",
        // key=value" parts.
        b.append("\nAccessory: ").append(accessory.getName());
    }

}
