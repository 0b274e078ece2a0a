/*
 * Queues a reservation change for an accessory block and passes block and reservation to the
 * handler's attach callback.
 */
package app.loco.command;

import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Reservation commands.
 */
public final class ReservationCommand extends AccessoryCommand {

    /**
     * Compared by reference in supersedes, so equal but separate reservation objects count as
     * different.
     */
    private final AddressOptions reservation;

    /**
     * Instantiates a new reservation command.
     * 
     * @param accessory
     *            the accessory block
     * @param reservation
     *            the reservation
     */
    public ReservationCommand(Block accessory, AddressOptions reservation) {
        super(accessory);
        this.reservation = reservation;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        listener.onAttach(this.accessory, this.reservation);
    }

    @Override
    public void appendTo(StringBuilder b) {
        super.appendTo(b);

        b.append(", newReservation=");
        b.append(this.reservation);
    }

    /**
     * Returns true only when both the block and the reservation are the same objects; a different
     * reservation for the same block does not match.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof ReservationCommand) {
            ReservationCommand c = (ReservationCommand) e;
            if (this.accessory == c.accessory && this.reservation == c.reservation) {
                return true;
            }
        }

        return false;
    }
}
