/*
 * Declares the device-control operations a handler performs: vehicle commands addressed through a
 * RouteView, accessory and CV operations on a Block, booster events, and lifecycle calls such as
 * onStart, onFinish, onDisconnect, close and forceClose. Every method except isBusy may throw
 * IOException, so callers must be ready for an I/O failure on each command.
 */
package app.station;

import app.layout.model2.AddressOptions;
import app.layout.model2.Address3;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.ObjectType;
import app.layout.model2.Register;
import app.layout.model2.RouteView;

import java.io.IOException;

/**
 * Handler for controlling a device,
 * created by {@link BaseAccessory#createHandler(DuplexStream)}.
 */

public
interface AccessoryHandler {

	void onEnable(RouteView state, int turnout, boolean on) throws IOException;
	
	void onSelect(RouteView state, int turnout) throws IOException;

	void onSend(RouteView state, int turnout, Direction direction) throws IOException;

	void setVehicleFunctions(RouteView state, FunctionSet f) throws IOException;

	void releaseVehicle(RouteView state, Address3 address, Object cvValue) throws IOException;
	
	void initVehicle(RouteView state) throws IOException;

	void requestVehicleState(RouteView state) throws IOException;

	/**
	 * Takes the same address, register and CV value as onOperation; this one targets a RouteView,
	 * while onOperation targets a Block.
	 */
	void onCommand(RouteView route, Address3 address, Register register, CvValue cv)
			throws IOException;

	void onStateChange(RouteView p, Direction direction) throws IOException;

	void onIdChanged(Address3 address, boolean inSafeMode) throws IOException;
	
	void checkFeedbackModule(int delay) throws IOException;
	
	void onDisconnect() throws IOException;
	
	void forceClose() throws IOException;
	
	/**
	 * Called for the REFRESH control action.
	 */
	void onIdle() throws IOException;

	void onAccessory(RouteView route, Accessory accessory, Address3 address) throws IOException;
	
	
	void onAttach(Block block, AddressOptions options) throws IOException;
	
	void requestAccessoryState(Block block) throws IOException;

	void onOperation(Block block, Address3 address, Register register, CvValue cv)
			throws IOException;

	void setSwitch(Block block, ObjectType response, int value) throws IOException;

	/**
	 * The only method here that declares no IOException, so it can be polled without I/O error
	 * handling.
	 */
	boolean isBusy();

	void onEvent(Booster booster, BoosterState state) throws IOException;

	void onComplete(Block block, ObjectType result2) throws IOException;

	void close() throws IOException;

	void onStart() throws IOException;

	void onFinish() throws IOException;

}
