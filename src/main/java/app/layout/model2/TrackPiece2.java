/*
 * Declares a property store for track pieces with listener support that also supplies car options
 * and acts as locomotive, mode holder, marker and interface device. It pairs setters and getters
 * for stops, reservations, permissions and the route provider, and supplies the route-view address
 * by default from the decoder address.
 */
package app.layout.model2;

import loco.protocol.Address;
import app.pathing.RouteProvider;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.model.Scale;
import app.event.listener.ListenerSupport;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.signal.ItemSource;
import app.signal.RelayListener;

public interface TrackPiece2 extends PropertyStore<TrackPiece2, PropertyKey5, ListenerSupport>,
		ItemSource<CarOption>, Locomotive3, ModeHolder, Marker, InterfaceDevice {

	/**
	 * Shared empty set of car options.
	 */
	BitEnumSet<CarOption> NO_OPTIONS = BitEnumSet.noneOf(CarOption.class);
	
	@Override
	void setDisplay (Address display);

	void setRoutes (StopSelection stops);

	boolean setState (LaneReservation reservation);

	boolean setControl (VehicleControl control);
	
	void setSpeedProfile (SpeedProfile profile);

	LaneReservation getReservation();

	int getCount();

	void setPermissions (TurnoutSet turnouts);

	StopSelection getRoutes();

	/**
	 * Narrows the element holder to one typed for track pieces.
	 */
	@Override
	ClearableHolder<TrackPiece2> getElements();
	
	RouteProvider getRouteProvider();

	void setRelay (RelayListener listener);

	AddressChain getChain ();
	
	CarType getCarType ();
	
	/**
	 * The PROFILE property.
	 */
	int getProfile();
	
	TurnoutSet getPermissions ();
	
	/**
	 * Returns nothing, unlike setState with the same parameter type, which reports a boolean
	 * result.
	 */
	void setReservation (LaneReservation reservation);
	
	void setRouteProvider (RouteProvider p);

	Address getDecoder();

	/**
	 * The car's main light ("light.main" function) as a light state; NONE when the car names no
	 * main light.
	 */
	LightState getLightState();

	/**
	 * RouteView's decoder getter: the DECODER property (getDecoder).
	 */
	@Override
	default Address getAddressInfo() {
		return getDecoder();
	}
}
