/*
 * Queues a request for an accessory block's state; it carries no data beyond the block inherited
 * from the base command.
 */
package app.loco.command;

import app.layout.model2.Block;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Reset command for an accessory.
 */
public final class ResetCommand extends AccessoryCommand {

    /**
     * Creates a new instance of ResetCommand
     * 
     * @param accessory
     *            the accessory
     */
    public ResetCommand(Block accessory) {
        super(accessory);
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        listener.requestAccessoryState(this.accessory);
    }

    /**
     * A cast to the base type is enough because only the inherited accessory is compared; any
     * earlier reset for the same block object matches.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof ResetCommand) {
            AccessoryCommand c = (AccessoryCommand) e;

            if (this.accessory == c.accessory) {
                return true;
            }
        }

        return false;
    }
}
