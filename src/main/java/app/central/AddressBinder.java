/*
 * Binds MFX locomotives found on the track to vehicle records and gives each one a session id.
 * Before vehicles are set up, the module's MFX counter is seeded from the counter module, or from
 * one past the current counter when that reads zero or less. On each discovery the code reuses the
 * id stored in a vehicle's address or draws a new one, then binds and verifies the decoder. Only
 * after verification does it write the uid and the id plus 1024 into the vehicle, finding or
 * creating a loc by the decoder's name when no vehicle matched.
 */
package app.central;

import app.can.schnitte.CounterModule;
import app.collect.immutable.ByteCodec;
import app.layout.model2.AddressChain;
import app.layout.model2.Direction;
import app.layout.model2.ElementId;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.LocomotiveType;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Platform2;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteView;
import app.layout.model2.Train;
import app.station.DuplexStream;
import loco.protocol.MfxAddress;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Binds discovered MFX locs to vehicles.
 */
public final class AddressBinder extends CentralStation {
	private static final Logger LOG24 = Logger.getLogger(AddressBinder.class.getName());
	
	/**
	 * Read once at construction; zero or negative means no counter is configured.
	 */
	private final int defaultSid;

	public AddressBinder(DuplexStream stream, CounterModule counter) {
		super(stream, counter);
		this.defaultSid = counter.readCounter();
	}

	@Override
	protected void setupVehicles() throws IOException {
		// Example: a counter of 0 with a current MFX counter of 7 seeds the module with 8, while a
		// counter of 12 seeds it with 12; the seed is set before super.setupVehicles runs.
		int sid = defaultSid;
		if (sid <= 0) {
			sid = mfxCounterValue() + 1; // no counter configured
		}
		setMfxCount(getModuleId(), sid);
		super.setupVehicles();
	}

	@Override
	protected void onMfxDiscovery(int uid) throws IOException {
		RouteView loc = findVehicleByAddress(uid);
		AddressChain addrChain = loc != null ? loc.getChain() : null;
		// Stored addresses carry a 1024 offset, so address 1029 yields session id 5; a vehicle
		// without an address gets a fresh id from nextMfxCounter.
		int sid = addrChain != null ? addrChain.getAddress() - 1024 : nextMfxCounter();

		if (addrChain != null) { // check either bound addresses or pre-configured loc
			// A vehicle that still verifies under its id needs nothing more; otherwise its address
			// is cleared first, so a failed bind leaves no stale address behind.
			if (verifyDiscovery(uid, sid)) {
				if (LOG24.isLoggable(Level.CONFIG))
					LOG24.config("Loc " + loc.getName() + " already bound to SID " + sid);
				return;
			}
			unbindVehicle(loc, sid);
		}

		// Binding and verification must both succeed before any vehicle is changed; either failure
		// only logs and returns.
		if (!bindDiscovery(uid, sid)) {
			if (LOG24.isLoggable(Level.CONFIG))
				LOG24.config(ByteCodec.hexString(uid, 4, "Loc with UID=") + " could not be bound to SID " + sid);
			return;
		}

		if (!verifyDiscovery(uid, sid)) {
			if (LOG24.isLoggable(Level.CONFIG))
				LOG24.config(ByteCodec.hexString(uid, 4, "Loc with UID=") + " could be bound, but not verified to SID " + sid);
			return; // could not even check device
		}

		if (loc == null) {
			// A null result, such as from an unreadable device name, leaves the decoder bound but
			// assigned to no vehicle.
			loc = findOrCreateLoc(uid, sid);
			if (loc == null) {
				return;
			}
		}

		/*
		 * make address unique by adding 1K
		 */
		sid += 1024; 
		// findOrCreateLoc compares against this element id when deciding whether a named loc or
		// wagon may be reused.
		loc.setElementId(ElementId.of(uid));
		loc.setAddress(AddressChain.ofCached(sid));
		if (LOG24.isLoggable(Level.CONFIG))
			LOG24.config("Vehicle " + loc.getName() + " assigned address " + sid);
	}

	private void unbindVehicle(RouteView loc, int sid) {
		loc.setAddress(null);
		if (LOG24.isLoggable(Level.CONFIG))
			LOG24.config("Vehicle " + loc.getName() + " could not be verified to SID " + sid);
	}

	@Override
	public void onFinish() throws IOException {
		// Track power goes off only when the status request fails and no vehicles are known.
		if (!requestStatus(0)) {
			if (!hasVehicles()) {
				setTrackPowerOff();
			}
		}
	}

	@Override
	public void onDisconnect() throws IOException {
		// Power goes on only when the power-on request fails and no vehicles are known.
		if (!requestPowerOn(0)) {
			if (!hasVehicles()) {
				setTrackPowerOn();
			}
		}
	}

	private RouteView findOrCreateLoc(int uid, int sid) throws IOException {
		// The name is read at the session id plus 0x4000, so session id 5 reads 0x4005.
		String name = readDeviceName(sid + 0x4000);
		if (name == null) {
			if (LOG24.isLoggable(Level.WARNING))
				LOG24.warning(ByteCodec.hexString(uid, 4, "Could not read name for UID=") + " and SID " + sid);
			return null;
		}
		RouteView loc = findLocByName(name);
		/*
		 * reuse a loc or wagon with that name unless it is bound to another UID
		 */
		if (loc != null) {
			ElementId id = loc.getElementId();
			// A loc is reused when it is bound to no uid or already to this one; one bound to
			// another uid falls through to the wagon search and then to a new loc.
			if (!id.isSet() || id.getValue() == uid) {
				return loc;
			}
			if (LOG24.isLoggable(Level.CONFIG)) {
				LOG24.config("Loc with " + id + " already has name " + name);
			}
		}
		RouteLink wagon = findWagonByName(name);
		if (wagon != null) {
			ElementId id = wagon.getElementId();
			if (!id.isSet() || id.getValue() == uid) {
				return wagon;
			}
			if (LOG24.isLoggable(Level.CONFIG)) {
				LOG24.config("Wagon with " + id + " already has name " + name);
			}
		}
		return createDefaultLoc(name);
	}

	private Train createDefaultLoc(String name) {
		String uniqueName = makeUniqueLocName(name);
		var locs = getLocStore();					
		Train loc = locs.create(uniqueName, name, LocomotiveType.MISC, true, Direction.FORWARD);
		loc.setDisplay(MfxAddress.INSTANCE);
		/*
		 * only "light" is set for MFX
		 */
		Platform2 light = FunctionCatalog.getLocomotiveCatalog().find("light.main");
		if (light != null) {
			loc.setPinTable(NamedPinTable.of(light));
		}
		// The new loc is initialised before it is added to the store.
		initializeWith(loc);
		locs.add(loc);
		if (LOG24.isLoggable(Level.CONFIG))
			LOG24.config("Default MFX Loc created with name " + name);
		return loc;
	}

}
