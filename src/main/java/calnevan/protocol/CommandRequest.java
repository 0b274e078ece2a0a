package calnevan.protocol;

import app.station.Payload;

/**
 * An accessory command for one node: the accessory address, the operation byte (bit 0 selects the
 * modern form, bit 5 is set when the output is switched on) and the switch time.
 */
public final class CommandRequest implements Payload {

	private final Node node;
	private final int address;
	private final int operation;
	private final int value;

	public CommandRequest(Node node, int address, int operation, int value) {
		this.node = node;
		this.address = address;
		this.operation = operation;
		this.value = value;
	}

	public Node getNode() {
		return node;
	}

	public int getAddress() {
		return address;
	}

	public int getOperation() {
		return operation;
	}

	public int getValue() {
		return value;
	}

}
