package app.loco.command;

import app.layout.model2.Block;
import app.layout.model2.ObjectType;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Command for the state of a block.
 */
public final class StateChangeCommand extends AccessoryCommand {

    private final ObjectType newState;

    /**
     * Instantiates a block state change command.
     * 
     * @param block
     *            the block
     * @param state
     *            the new state of the block
     */
    public StateChangeCommand(Block block, ObjectType state) {
        super(block);
        this.newState = state;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        // Reports the block and its new state through onComplete.
        listener.onComplete(this.accessory, this.newState);
    }

    @Override
    public void appendTo(StringBuilder b) {
        super.appendTo(b);

        b.append(", newState=");
        b.append(this.newState);
    }

    /**
     * Supersedes only an entry for the same block with the same state. A change to a different
     * state is not superseded.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof StateChangeCommand) {
            StateChangeCommand c = (StateChangeCommand) e;
            // Block and state are both compared by reference.
            if (this.accessory == c.accessory && this.newState == c.newState) {
                return true;
            }
        }

        return false;
    }

}
