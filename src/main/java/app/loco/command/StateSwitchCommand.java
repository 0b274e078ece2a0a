package app.loco.command;

import app.layout.model2.Block;
import app.layout.model2.ObjectType;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Command for the explicit switching of a block state.
 */
public final class StateSwitchCommand extends AccessoryCommand {

    private final ObjectType newState;
    private final int switchingTime;

    /**
     * Instantiates a block switching command.
     * 
     * @param block
     *            the block
     * @param newState
     *            the function to be switched
     * @param switchingTime
     *            the time needed for switching
     */
    public StateSwitchCommand(Block block, ObjectType newState, int switchingTime) {
        super(block);

        this.newState = newState;
        this.switchingTime = switchingTime;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        // Hands block, state and switching time to setSwitch.
        listener.setSwitch(this.accessory, this.newState, this.switchingTime);
    }

    @Override
    public void appendTo(StringBuilder b) {
        super.appendTo(b);

        b.append(", newState=");
        b.append(this.newState);
        // The switching time is shown only when positive. A value of 0 or below is left out.
        if (this.switchingTime > 0) {
            b.append(", switchingTime=");
            b.append(this.switchingTime);
        }
    }

    /**
     * Supersedes an entry for the same block and the same state. The switching time is not
     * compared, so entries with different times still supersede.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof StateSwitchCommand) {
            StateSwitchCommand c = (StateSwitchCommand) e;
            if (this.accessory == c.accessory && this.newState == c.newState) {
                return true;
            }
        }

        return false;
    }

}
