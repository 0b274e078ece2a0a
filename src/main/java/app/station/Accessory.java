package app.station;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ResponseStatus;
import app.event.listener.AccessoryListener;
import app.layout.model.DeviceState;
import app.layout.model.NodeList;
import app.layout.model.Zone;
import app.layout.model2.Address3;
import app.layout.model2.ControlType;
import app.layout.model2.Delay;
import app.layout.model2.DeviceList;
import app.layout.model2.ImageFile;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.Lockable;
import app.layout.model2.PropertyStore;
import app.net.Target;
import app.signal.InterfaceListener;
import app.signal.ItemSource;
import loco.protocol.SelectableProtocol;

import java.io.IOException;
import java.util.Set;

/**
 * interface for accessories.
 */
public
interface Accessory extends PropertyStore<Accessory, AccessoryProperty, AccessoryListener>, ItemSource<InterfaceFlags>, Lockable {
	
	/**
	 * Holds every InterfaceFlags constant. Fields in an interface are implicitly public, static
	 * and final.
	 */
	BitEnumSet<InterfaceFlags>	OPTIONS_TYPE	= BitEnumSet.allOf(InterfaceFlags.class);
	
	///////////////////////////// properties //////////////////////////////
	
	void setConnection(Target connection);
	
	
	/**
	 * returns the timeout of this accessory
	 * @return	the timeout
	 */
	int getTimeout();

	/**
	 * check whether some action represented by the given view
	 * can be executed on this accessory
	 * @param action	the action to check
	 * @return			true if execution possible
	 */
	boolean isSupported(ControlType action);
	
	/**
	 * checks whether this accessory has the given connection
	 * @param connections	the connections to check
	 * @return	true if given connection exists
	 */
	boolean containsConnection(ImmutableList<DeviceState> connections);

	/**
	 * get the current location on layout
	 * @return	the location of the accessory relative to layout
	 */
	ResponseStatus getLocation();
	
	/**
	 * checks whether this accessory has the given connection
	 * @param layoutPoint	the connection point to check
	 * @return	true if given connection exists
	 */
	boolean containsPoint(ResponseStatus layoutPoint);

	/**
	 * BaseAccessory.getAddress returns this value as the connection address of its settings.
	 */
	Target getConnection();

	/**
	 * sets the switch time.
	 * 
	 * @param switchTime	The switch time to set
	 */
	void setSwitchTime(int switchTime);
	
	/**
	 * sets the response time (timeout).
	 * 
	 * @param timeout	the timeout to set
	 */
	void setTimeout(int timeout);

	/**
	 * gets the switch time.
	 * 
	 * @return
	 * 		The switch time.
	 */
	int getSwitchTime();
	
	/**
	 * sets the feedback delay.
	 * @param delay		the delay
	 */
	void setFeedbackDelay(Delay delay);

	/**
	 * gets the feedback delay of this accessory. 
	 * @return	the delay
	 */
	Delay getFeedbackDelay();

	/**
	 * returns this accessory's ControlTypes.
	 * @return	the ControlTypes.
	 */
	BitEnumSet<ControlType> getControlTypes();
	
	/**
	 * sets the ControlTypes of this accessory.
	 * @param controlTypes	the new set of ControlTypes to set
	 */
	void setControlTypes(Set<ControlType> controlTypes);
	
	
	/**
	 * returns the options of this accessory.
	 * @return	the options as {@link TrackState}
	 */
	TrackState getOptions();
	
	

	/**
	 * requests the given track state.
	 * 
	 * @param accessory	the track state to request
	 */
	void requestStatus(TrackState accessory);

	/**
	 * sets the given track state.
	 * 
	 * @param accessory	the track state to set 
	 * @return	true if the track state was changed
	 */
	boolean updateStatus(TrackState accessory);

	/**
	 * sets the accessory protocol of this accessory.
	 */
	void setSpecifics(SelectableProtocol item);

	/**
	 * BaseAccessory reads its option values from these specifics by ConfigVariable code, and hands
	 * cached specifics back through the host.
	 */
	Specifics getSpecifics();

	///////////////////////// dynamic properties ///////////////////////////

	/**
	 * returns the image of this accessory, if any
	 * @return the image or null
	 */
	ImageFile getImage();
	
	/**
	 * Counterpart of getImage, which may return null when no image is set.
	 */
	void setImage(ImageFile image);
	
	/**
	 * returns the DCC nodes for this accessory.
	 * @return	the DCC nodes in form of a NodeList
	 */
	NodeList getNodes();
	
	/**
	 * sets the DCC nodes for this accessory.
	 */
	void setNodes(NodeList nodes);

	/**
	 * returns the measurement devices of this accessory,
	 * if any.
	 * @return	the measurement devices
	 */
	DeviceList getMeasurementDevices();
	
	/**
	 * returns the name of this accessory
	 * @return	the accessory name as {@link String}
	 */
	String getName();
	
	/**
	 * returns the connection states of this accessory
	 * @return	the connection states
	 */
	ImmutableList<DeviceState> getConnections();
	
	/**
	 * sets the identification of this accessory.
	 * @param addressInfo the new identification 
	 */
	void setIdentity(Address3 addressInfo, boolean notify);
	
	/**
	 * returns the device data of this accessory.
	 * 
	 * @return		the device data of this accessory
	 */
	Zone getDeviceData();
	
	/**
	 * returns this accessories {@link CommandStation} type
	 * @return	the command station
	 */
	CommandStation getType();
	
	/**
	 * Counterpart of setAccessoryProtocol.
	 */
	SelectableProtocol getAccessoryProtocol();

	/**
	 * The interface's display text (set by matchesName); the server sends it to its clients.
	 */
	String getTitle();
	
	
	/////////////////////////// static view /////////////////////////
	
	/**
	 * returns the list containing this accessory.
	 * @return	the list containing this accessory
	 */
	@Override
	ClearableHolder<Accessory> getElements();

	/**
	 * sets the event sink of this accessory
	 * @param eventSink	the event sink
	 */
	void setController(InterfaceListener eventSink);
	
	/**
	 * QuietAccessory ignores the observer passed here.
	 */
	void setObserver(EventListener observer);
	
	/**
	 * checks if this accessory's name matches the given string.
	 * @param pattern	the name to check against
	 * @return	true if match, false otherwise
	 */
	boolean matchesName(String pattern);
	
	/**
	 * isEnabled and isActive are separate queries; this interface does not relate them.
	 */
	boolean isEnabled();
	
	/**
	 * BaseAccessory implements DecoderController and delegates many of its values back to this
	 * accessory.
	 */
	DecoderController getBehavior();
	
	/////////////////////////// internal behavior //////////////////////
	
	boolean isActive();
	
	/**
	 * refresh this accessory
	 */
	void refresh2();

	/**
	 * close this accessory
	 * @throws IOException 
	 */
	void close() throws IOException;


}
