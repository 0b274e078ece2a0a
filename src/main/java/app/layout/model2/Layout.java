/*
 * Extends a section with head and tail transfer tables, an owner state and entry connections.
 */
package app.layout.model2;

public interface Layout extends Section {

	void setOwner(AccessoryState3 location);
	
	TransferTable getHead();

	TransferTable getTail();

	DecoderVendor count();

	void setEntry(ConnectionSet2 resolve);

	AccessoryState3 getOwner2();

	ConnectionSet2 getOptions();

}
