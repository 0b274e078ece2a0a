package app.layout.model2;

/**
 * A shift table element.
 */
public interface ShiftTableControl extends Section {

	/**
	 * The connection set is replaced as a whole through setConnections.
	 */
	ConnectionSet getConnections();

	void setConnections(ConnectionSet connections);

	DecoderType getDecoderType();

	/**
	 * Returns the current state of the table.
	 * 
	 * @return the table state
	 */
	ShiftTableState getCurrentState();

	/**
	 * Returns the next state of the table.
	 * 
	 * @return the table state
	 */
	ShiftTableState getNextState();

}
