/*
 * Queues writing a value to a register of a device on an accessory block. Block, device id,
 * register and value reach the handler's operation callback in one call, and the same fields drive
 * both the log text and the supersedes check.
 */
package app.loco.command;

import app.layout.model2.Address3;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.Register;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Command for register value operations.
 */
public final class RegisterValueCommand extends AccessoryCommand {

    private final Address3 id;
    private final Register register;
    private final CvValue value;

    /**
     * Instantiates a new register value command.
     * 
     * @param accessory
     *            the accessory
     * @param id
     *            the id
     * @param register
     *            the register
     * @param value
     *            the value
     */
    public RegisterValueCommand(Block accessory, Address3 id, Register register, CvValue value) {
        super(accessory);

        this.id = id;
        this.register = register;
        this.value = value;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        listener.onOperation(accessory, this.id, this.register, this.value);
    }

    /**
     * Appends id, register and value after the accessory name written by the base class; the id
     * formats itself into the builder.
     */
    @Override
    public void appendTo(StringBuilder b) {
        super.appendTo(b);

        b.append(", id=");
        this.id.appendTo(b);

        b.append(", register=");
        b.append(this.register);

        b.append(", value=");
        b.append(this.value);
    }

    /**
     * Matches when all three keys agree: same block by reference, same id by isSameAs, and same
     * register index; the value is not compared, so two writes of different values to one register
     * match.
     */
    @Override
    public boolean supersedes(QueueEntry previous) {
        if (previous instanceof RegisterValueCommand) {
            RegisterValueCommand prev = (RegisterValueCommand) previous;

            if (this.accessory == prev.accessory && this.id.isSameAs(prev.id)
                    && this.register.hasSameIndex(prev.register)) {
                return true;
            }
        }

        return false;
    }

}
