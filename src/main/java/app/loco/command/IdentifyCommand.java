package app.loco.command;

import app.layout.model2.Address3;
import app.station.AccessoryHandler;
import app.station.EventListener;
import app.queue2.QueueEntry;
import app.queue2.QueueItem;

import java.io.IOException;

/**
 * Identify command for a device ID.
 * <p>
 * This command supersedes an earlier one with same ID.
 */
public final class IdentifyCommand extends QueueItem implements EventListener {

    private final Address3 id;
    private boolean enabled;

    /**
     * Instantiates a new identify command.
     * 
     * @param id
     *            the id of the device
     * @param enabled
     *            {@code true} to switch identification on, {@code false} to
     *            switch it off
     */
    public IdentifyCommand(Address3 id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        // Hands the id and the on/off flag to onIdChanged.
        listener.onIdChanged(id, this.enabled);
    }

    @Override
    public void appendTo(StringBuilder b) {
        // "0x" is written before whatever Address3.appendTo produces.
        b.append("\nIdentify: ID=0x");
        this.id.appendTo(b);
        b.append(" -> ").append(this.enabled ? "on" : "off");
    }

    /**
     * Supersedes an earlier identify command whose id isSameAs this one. The on/off flag is not
     * compared, so a later off supersedes a queued on.
     */
    @Override
    public boolean supersedes(QueueEntry e) {
        if (e instanceof IdentifyCommand) {
            IdentifyCommand prev = (IdentifyCommand) e;

            return this.id.isSameAs(prev.id);
        }

        return false;
    }
}
