/*
 * Declares outgoing protocol operations: sending speed, functions, aspects, accessory states and
 * CV service commands, purging by address or by vehicle, and reacting to power changes, plus flush
 * and close. The boolean methods return a result to the caller, leaving its meaning to
 * implementations.
 */
package app.station;

import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.RouteView;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;

/**
 * Handler for receiving events.
 */

public
interface ProtocolHandler {

	void purgeAddress(ProtocolType protocol, int address);
	void sendSpeed(LocoSpeedInfo speed, int function);
	boolean sendAspect(SelectableProtocol protocol, int address, int timeout);
	boolean sendCvService(ProtocolType protocol, int address, int linkState, CvValue cv);
	void purgeVehicle(RouteView p);
	
	void sendFunctions(SpeedSteps status, int hardwareVersion, int softwareVersion);
	
	void onPowerChanged(boolean active);
	
	boolean sendAccessoryState(SelectableProtocol protocol, Address4 address, boolean on);

	void close();

	void flush();

	boolean onCommandSent(Block block, SelectableProtocol protocol, int address, int timout, CvValue cv);


}
