package app.signal;

import app.layout.model2.RailDevice;

/**
 * The Class ConnectionFactory.
 */
public final class ConnectionFactory extends LaneCollection {

	/**
	 * Instantiates a new connection factory.
	 *
	 * @param supplier the supplier
	 */
	public ConnectionFactory(final ComponentProvider supplier) {
		super(supplier);
	}

	/**
	 * Creates the point.
	 *
	 * @param name  the name
	 * @param owner the owner
	 * @return the block controller
	 */
	@Override
	public RailDevice createPoint(final String name, final String owner) {
		// Every point is created as a BlockController with the given name and owner.
		return new BlockController(name, owner);
	}
}
