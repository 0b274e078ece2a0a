/*
 * Adapts a ControlHandler host into DecoderController and ConnectionSettings. Address, timeout and
 * display name are read straight from the host, and options are read from the host's specifics,
 * while option writes go into a specifics copy cached here. reset compares that cache with the
 * host and, if the host lacks any cached item, drops the cache and hands the old copy to the
 * host's onResponse. The notify methods forward changes to the host's controller, and
 * getVehicleSpeed sums bit counts across an address chain.
 */
package app.station;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.ResponseStatus;
import app.collect.immutable.Setting;
import app.layout.model.DeviceState;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.Address3;
import app.layout.model2.AddressChain;
import app.layout.model2.DeviceType;
import app.layout.model2.FeedbackInputType;
import app.layout.model2.LayoutEditor;
import app.layout.model2.RouteView;
import app.net.Target;
import app.signal.InterfaceListener;
import loco.protocol.AddressInfo;
import loco.protocol.MotorolaAddress;
import loco.protocol.ProtocolType;

/**
 * Base implementation of {@link DecoderController} and {@link ConnectionSettings}
 * which delegates to its host.
 */

public abstract class BaseAccessory implements DecoderController, ConnectionSettings {

	protected static final ImmutableSet<AccessoryOutputType>		DEFAULT_FLAG_SET, ALL_FLAG_SET;

	protected static final ImmutableSet<FeedbackInputType>		DEFAULT_MODE_SET;

	static {
		DEFAULT_FLAG_SET = ImmutableSet.singleton(AccessoryOutputType.DEFAULT);
		ALL_FLAG_SET = ImmutableSet.of(AccessoryOutputType.DEFAULT, AccessoryOutputType.ASPECT);
		
		DEFAULT_MODE_SET = ImmutableSet.singleton(FeedbackInputType.DEFAULT);
	}

	/**
	 * Every delegating method dereferences this, so it must be non-null for them; findOption alone
	 * checks for null.
	 */
	private final ControlHandler				host;

	protected BaseAccessory(ControlHandler host) {
		this.host = host;
	}
	

	///////////////////////////////////// option management //////////////////////////////////////////////

	@Override
	public final Target getAddress() {
		return this.host.getConnection();
	}

	@Override
	public final int getTimeout() {
		return this.host.getTimeout();
	}

	@Override
	public int getBufferSize() {
		return 1024;
	}

	@Override
	public Byte getFlags() {
		return null;
	}

	@Override
	public int getMaxPacketSize() {
		return 1024;
	}
	
	/**
	 * creates a handler for controlling a device over the given stream.
	 * @return the created handler
	 */
	public abstract AccessoryHandler createHandler(DuplexStream stream);

	@Override
	public final String getDisplayName() {
		return this.host.getName();
	}

	public DelayedCommandListener createSession() {
		return new DelayedCommandListener(this);
	}

	/**
	 * A method reference to the host's onError, so errors passed to the returned handler reach
	 * this host.
	 */
	public final ErrorHandler getCallback() {
		return this.host::onError;
	}

	/**
	 * Falls back to defaultValue when findOption yields null; reads go to the host's current
	 * specifics, not to the cache the set methods write.
	 */
	protected final int getIntValue(ConfigVariable key, int defaultValue) {
		final Setting setting = this.findOption(key);
		return setting != null ? setting.getIntValue() : defaultValue;
	}

	protected final boolean getBoolValue(ConfigVariable key, boolean defaultValue) {
		final Setting setting = this.findOption(key);
		return setting != null ? setting.getBooleanValue() : defaultValue;
	}

	protected final Setting findOption(ConfigVariable code) {
		return this.host != null ? this.host.getSpecifics().getItem(code.getCode()) : null;
	}

	/**
	 * Derives an updated specifics from the cached copy, which is taken from the host on first
	 * use, and stores it only if withIntItem returned a different instance; the host is not
	 * changed here.
	 */
	protected final void setIntOption(ConfigVariable key, int newValue, int defaultValue) {
		final Specifics doc = this.getCachedSpecifics();
		Specifics updatedDoc = doc.withIntItem(key.getCode(), newValue, defaultValue);
		this.updateSpecifics(doc, updatedDoc);
	}

	/**
	 * Compares by reference, so a with... call that returns the same instance counts as no change
	 * and leaves the cache as it is.
	 */
	private boolean updateSpecifics(Specifics currentSpecifics, Specifics newSpecifics) {
		if (currentSpecifics == newSpecifics) {
			return false;
		}
		this.setCachedSpecifics(newSpecifics);
		return true;
	}

	protected final void setBoolOption(ConfigVariable key, boolean newValue, boolean defaultValue) {
		final Specifics doc = this.getCachedSpecifics();
		Specifics updatedDoc = doc.withBoolItem(key.getCode(), newValue, defaultValue);
		this.updateSpecifics(doc, updatedDoc);
	}

	public final boolean isVirtual() {
		return this.getBoolValue(ConfigVariable.VIRTUAL, false);
	}

	public final void setVirtual(boolean isVirtual) {
		this.setBoolOption(ConfigVariable.VIRTUAL, isVirtual, false);
	}

	///////////////////////////////////// callbacks //////////////////////////////////////////////

	public final void notifyOption(TrackState option) {
		// Each notify method sends nothing when the host has no controller; otherwise it reports
		// the host, not this object, as the source.
		final InterfaceListener l = this.getEventSink();
		if (l != null) {
			l.onDecoderChanged(this.getHost(), option);
		}
	}

	public final void notifyProperty(AccessoryProperty p, Object value) {
		// The registry sets the property on the host and passes the change on to its clients.
		final InterfaceListener l = this.getEventSink();
		if (l != null) {
			l.setValue(this.getHost(), p, value);
		}
	}
	
	public final void notifyConnections(ImmutableList<DeviceState> connections) {
		final InterfaceListener l = this.getEventSink();
		if (l != null) {
			l.onEventsChanged(this.getHost(), connections);
		}	
	}

	public final void notifyIdChanged(Address3 id, boolean inSafeMode) {
		final InterfaceListener l = this.getEventSink();
		if (l != null) {
			l.onIdentityUpdated(this.getHost(), id, inSafeMode);
		}	
	}

	public final void notifyName(String name) {
		final InterfaceListener l = this.getEventSink();
		if (l != null) {
			l.onNameChanged(this.getHost(), name);
		}
	}
	
	public final void notifyDelay(int delay) {
		final InterfaceListener l = this.getEventSink();
		if (l != null) {
			l.onIndexChanged(this.getHost(), delay);
		}
	}
	
	public final void notifyPosition(ResponseStatus location) {
		final InterfaceListener l = this.getEventSink();
		if (l != null) {
			l.onStatusChanged(this.getHost(), location);
		}	
	}

	
	////////////////////////////////////// convenience class access ////////////////////////////////////
	
	public final Accessory getHost() {
		return this.host;
	}

	public final LayoutEditor getSettings() {
		return this.host.getLayoutEditor();
	}
	
	private synchronized void setCachedSpecifics(Specifics specifics) {
		this.cachedSpecifics = specifics;
	}

	//returns the cached specifics, taking them from the host if none cached yet
	private synchronized Specifics getCachedSpecifics() {
		if (this.cachedSpecifics == null) {
			this.cachedSpecifics = this.host.getSpecifics();
		}
		return this.cachedSpecifics;
	}
	
	private InterfaceListener getEventSink() {
		return this.host.getController();
	}
	
	@Override
	public final void reset() {
		// If nothing is cached, or the host's specifics contain every cached item, nothing
		// happens. Otherwise the cache is cleared under the lock, and the old copy goes to
		// onResponse after the lock is released, so the host is not called while this object's
		// monitor is held.
		Specifics originalSpecifics = null;
		synchronized (this) {
			originalSpecifics = this.cachedSpecifics;
			//check whether nothing is cached
			//or the host's specifics still match the cached ones
			if (originalSpecifics == null 
				|| this.host.getSpecifics().containsAll(originalSpecifics)) {
				return;
			}
			//reset cached reference:
			this.cachedSpecifics = null;
		}
		this.host.onResponse(originalSpecifics);
	}

	protected final int getChannelLimit(final AddressInfo p) {
		// MFX addresses and the M28 Motorola address are capped at 14; any other address uses its
		// own number().
		return p.protocol() == ProtocolType.MFX || p == MotorolaAddress.M28 ? 14 : p.number();
	}

	@Override
	public final int getVehicleSpeed(RouteView packet) {
		final AddressInfo accessory = packet.getAddressInfo();
		final int maxBits = this.getDefaultLimit(accessory);
		int bits = Math.min(accessory.bits(), maxBits);
		final AddressChain chain = packet.getChain();
		// Example: bits() 10 with a chain of length 3 that is not at its last element and
		// effectiveBits() 8 gives 10 + (3 - 1) * 8 = 26; with no chain, or at the last element,
		// the result stays 10.
		if (chain != null && !chain.isLast()) {
			bits += (chain.getLength() - 1) * this.getLimit(accessory, maxBits);
		}
		return bits;
	}

	public int getLimit(AddressInfo packet, int defaultLimit) {
		return Math.min(packet.effectiveBits(), defaultLimit);
	}

	public int getDefaultLimit(AddressInfo defaultBits) {
		// The same cap for every address, 1024 << 5 = 32768; the argument is not consulted here.
		return 1024 << 5;
	}

	@Override
	public int getSupportedSteps(AddressInfo defaultBits) {
		return defaultBits.number();
	}

	@Override
	public ImmutableSet<FeedbackInputType> getFunctionList() {
		return DEFAULT_MODE_SET;
	}
	
	@Override
	public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType deviceType) {
		return DEFAULT_FLAG_SET;
	}

	/**
	 * Null until getCachedSpecifics first fills it, and again after reset finds the host missing
	 * cached items; guarded by this object's lock.
	 */
	private Specifics cachedSpecifics;

}
