package app.station;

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
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ResponseStatus;
import app.net.Target;
import app.signal.AbstractTrackItem;
import app.signal.InterfaceListener;
import app.signal.TrainChecks;
import loco.protocol.SelectableProtocol;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Base class for accessories.
 */
public abstract class AbstractAccessory extends AbstractTrackItem<Accessory, AccessoryProperty, AccessoryListener, InterfaceListener> implements ControlHandler
{
    private static final Logger LOG = Logger.getLogger(AbstractAccessory.class.getName());

    /** The command station model. */
    private volatile BaseAccessory model;

    /** Status of the accessory. */
    private final AtomicReference<TrackState> status = new AtomicReference<>(TrackState.OFFLINE);
    /** Last accessory status. */
    private final AtomicReference<ResponseStatus> mode    = new AtomicReference<>(ResponseStatus.NONE);
    /** Name of the accessory. */
    private final AtomicReference<String>      label = new AtomicReference<>("");
    /** Associated items. */
    private final AtomicReference<ImmutableList<DeviceState>> observers = new AtomicReference<>(ImmutableList.empty());

    /**
     * Constructor.
     *
     * @param id        The identifier of the accessory.
     * @param name      The name of the accessory.
     * @param station   The command station the accessory is connected to.
     * @param enabled   {@code true} to enable the accessory.
     */
    protected AbstractAccessory(String id, String name, CommandStation station, boolean enabled)
    {
        // Every property gets a value here, so the getters below never meet a missing entry. The
        // model is not created here; getBehavior returns null until createModel runs.
        super(id, name, AccessoryProperty.PROPERTY_SET);

        storeValue(AccessoryProperty.OPTIONS,               Accessory.OPTIONS_TYPE);
        storeValue(AccessoryProperty.ACTIVE,                enabled);
        storeValue(AccessoryProperty.TYPE,                  station);
        storeValue(AccessoryProperty.CONTROL_TYPES,         station.getDevices());
        storeValue(AccessoryProperty.CONNECTION,            station.getConnectionParams());
        // getType() reads the TYPE value stored at the line above, so this line must stay after
        // it.
        storeValue(AccessoryProperty.ACCESSORY_PROTOCOL,    getType().getPrimaryProtocol());
        storeInt  (AccessoryProperty.SWITCH_TIME,           250);
        storeValue(AccessoryProperty.FEEDBACK_DELAY,        Delay.NO_DELAY);
        storeInt  (AccessoryProperty.TIMEOUT,               station.getTimeout());
        storeValue(AccessoryProperty.IMAGE,                 ImageFile.EMPTY);
        storeValue(AccessoryProperty.NODES,                 NodeList.EMPTY);
        storeValue(AccessoryProperty.DEVICE_DATA,           Zone.EMPTY);
        storeValue(AccessoryProperty.SPECIFICS,             Specifics.EMPTY);
        storeValue(AccessoryProperty.MEASUREMENT_DEVICES,   DeviceList.EMPTY);
    }

    /**
     * Notify a listener that the name has changed.
     *
     * @param listener  The listener to notify.
     */
    private void notifyReady(AccessoryListener listener)
    {
        listener.onReady(this);
    }

    /**
     * Notify a listener about changed associated items.
     *
     * @param devices   The changed items.
     * @param listener  The listener to notify.
     */
    private void notifyOptions(ImmutableList<DeviceState> devices, AccessoryListener listener)
    {
        listener.onEventsChanged(this, devices);
    }

    /**
     * Notify a listener that the last accessory status has changed.
     *
     * @param listener  The listener to notify.
     */
    private void notifyStarted(AccessoryListener listener)
    {
        listener.onStarted(this);
    }

    /**
     * Notify a listener about changes in status.
     *
     * @param status    The previous status.
     * @param listener  The listener to notify.
     */
    private void notifyStatus(TrackState status, AccessoryListener listener)
    {
        listener.onStateChanged(this, status);
    }

    /**
     * Notify a listener about changes in connection parameters.
     *
     * @param params    The new connection parameters.
     * @param complete  {@code true} if the connection parameters are completely filled.
     * @param listener  The listener to notify.
     */
    private void notifyConnection(Address3 params, boolean complete, AccessoryListener listener)
    {
        listener.onConnectionChanged(this, params, complete);
    }

    @Override
    public final boolean isSupported(ControlType control)
    {
        // Reads the stored CONTROL_TYPES, which start as station.getDevices() and are later
        // replaced by setControlTypes.
        return getControlTypes().containsBit(control);
    }

    @Override
    protected void onValueChanged(AccessoryProperty property, Object oldValue)
    {
        // The model is rebuilt only when getType() and the new value are different objects.
        // Identity, not equals, decides, and the switch happens before super is called.
        if (property == AccessoryProperty.TYPE)
        {
            CommandStation type = getType();
            if (type != oldValue)       // If command station model has changed
                switchModel(type);      // Switch control model
        }

        super.onValueChanged(property, oldValue);
    }

    /**
     * Notify all listeners that the name has changed.
     */
    protected final void publishReady()
    {
        // All publish methods hand each listener to dispatchListenerEvent. They fire only from the
        // setters below, and only when a value really changed.
        dispatchListenerEvent((AccessoryListener listener) -> notifyReady(listener));
    }

    @Override
    public final void setNodes(NodeList nodes)
    {
        putValue(AccessoryProperty.NODES, nodes);
    }

    /**
     * Notify all listeners about changed associated items.
     *
     * @param devices   The changed items.
     */
    protected final void publishOptions(ImmutableList<DeviceState> devices)
    {
        dispatchListenerEvent((AccessoryListener listener) -> notifyOptions(devices, listener));
    }

    @Override
    public final ImageFile getImage()
    {
        return getValue2(AccessoryProperty.IMAGE, ImageFile.class);
    }

    @Override
    public void setConnection(Target type)
    {
        putValue(AccessoryProperty.CONNECTION, type);
    }

    /**
     * Notify all listeners that the last accessory status has changed.
     */
    protected final void publishStarted()
    {
        dispatchListenerEvent((AccessoryListener listener) -> notifyStarted(listener));
    }

    /**
     * Notify all listeners about changes in status.
     *
     * @param status    The previous status.
     */
    protected final void publishStatus(TrackState status)
    {
        dispatchListenerEvent((AccessoryListener listener) -> notifyStatus(status, listener));
    }

    @Override
    public final void setImage(ImageFile image)
    {
        putValue(AccessoryProperty.IMAGE, image);
    }

    @Override
    public final boolean containsPoint(ResponseStatus mode)
    {
        // The swap is atomic, and listeners are told only when the new status is a different
        // object from the previous one. The return value reports whether that happened.
        boolean changed = this.mode.getAndSet(mode) != mode;

        if (changed)
            publishStarted();

        return changed;
    }

    @Override
    public final BaseAccessory getBehavior()
    {
        // This stays null until createModel has run, either through a TYPE change in
        // onValueChanged or a direct subclass call.
        return model;
    }

    /**
     * Create a new command station model.
     *
     * @param control   The type of interface used.
     */
    protected void createModel(CommandStation control)
    {
        // The station builds the driver for this accessory. Each call replaces the previous model.
        this.model = control.createDriver(this);
    }

    @Override
    public final Specifics getSpecifics()
    {
        return getValue2(AccessoryProperty.SPECIFICS, Specifics.class);
    }

    @Override
    public final int getSwitchTime()
    {
        return getInt(AccessoryProperty.SWITCH_TIME);
    }

    @Override
    public final void setFeedbackDelay(Delay value)
    {
        putValue(AccessoryProperty.FEEDBACK_DELAY, value);
    }

    @Override
    public final NodeList getNodes()
    {
        return getValue2(AccessoryProperty.NODES, NodeList.class);
    }

    @Override
    public final DeviceList getMeasurementDevices()
    {
        return getValue2(AccessoryProperty.MEASUREMENT_DEVICES, DeviceList.class);
    }

    public final String getTitle()
    {
        return label.get();
    }

    @Override
    public boolean hasFlag(ValueEnum type)
    {
        return TrainChecks.canAccess(this, type);
    }

    @Override
    public boolean isActive()
    {
        // Delegates to DeviceStatus, which decides from the current status returned by
        // getOptions().
        return DeviceStatus.isInitialized(this);
    }

    /**
     * Notify all listeners about changes in connection parameters.
     *
     * @param address   Contains the connection parameters.
     * @param defined   {@code true} if connection parameters are correct; {@code false} otherwise.
     */
    protected final void publishConnection(Address3 address, boolean defined)
    {
        dispatchListenerEvent((AccessoryListener listener) -> notifyConnection(address, defined, listener));
    }

    /**
     * Switch command station model.
     *
     * @param station   The command station provides the model.
     */
    protected void switchModel(CommandStation station)
    {
        // The model is created first. The timeout is then reset to the new station's value,
        // overwriting any earlier setTimeout.
        createModel(station);
        setTimeout(station.getTimeout());
    }

    @Override
    public final Zone getDeviceData()
    {
        return getValue2(AccessoryProperty.DEVICE_DATA, Zone.class);
    }

    @Override
    public final CommandStation getType()
    {
        return getValue2(AccessoryProperty.TYPE, CommandStation.class);
    }

    @Override
    public void setIdentity(Address3 address, boolean defined)
    {
        publishConnection(address, defined);
    }

    @Override
    public final boolean matchesName(String name)
    {
        // Names are compared with equals, unlike the identity checks used for status, mode and
        // observers. Listeners are notified only on a real change.
        boolean changed = !label.getAndSet(name).equals(name);

        if (changed)
            publishReady();

        return changed;
    }

    @Override
    public final boolean updateStatus(TrackState status)
    {
        // Listeners receive the previous state, not the new one. The new one is available through
        // getOptions().
        TrackState current = this.status.getAndSet(status);
        boolean changed = current != status;

        if (changed)
            publishStatus(current);

        return changed;
    }

    @Override
    public final Target getConnection()
    {
        return getValue2(AccessoryProperty.CONNECTION, Target.class);
    }

    @Override
    public final int getTimeout()
    {
        return getInt(AccessoryProperty.TIMEOUT);
    }

    @Override
    public final Delay getFeedbackDelay()
    {
        return getValue2(AccessoryProperty.FEEDBACK_DELAY, Delay.class);
    }

    @Override
    public final ResponseStatus getLocation()
    {
        return mode.get();
    }

    @Override
    public final void requestStatus(TrackState status)
    {
        // Without a controller the state is applied locally and listeners are notified at once.
        // With one, only the controller is told, and the local status is left unchanged here.
        InterfaceListener listener = getController();

        if (listener == null)
            updateStatus(status);         // Set status locally
        else
            listener.onSoundChanged(this, status);
    }

    @Override
    public final void setSwitchTime(int value)
    {
        putInt(AccessoryProperty.SWITCH_TIME, value);
    }

    @Override
    public final void setSpecifics(SelectableProtocol protocol)
    {
        putValue(AccessoryProperty.ACCESSORY_PROTOCOL, protocol);
    }

    @Override
    public final void onResponse(Specifics specifics)
    {
        putValue(AccessoryProperty.SPECIFICS, specifics);
    }

    @Override
    public final BitEnumSet<ControlType> getControlTypes()
    {
        return getValue2(AccessoryProperty.CONTROL_TYPES, BitEnumSet.class);
    }

    @Override
    public final SelectableProtocol getAccessoryProtocol()
    {
        return getValue2(AccessoryProperty.ACCESSORY_PROTOCOL, SelectableProtocol.class);
    }

    @Override
    public final TrackState getOptions()
    {
        return status.get();
    }

    @Override
    public final void setControlTypes(Set<ControlType> types)
    {
        CommandStation control = getType();
        // Only the requested types that the station's device classes contain are kept, and the
        // rest are dropped silently. For example, requesting {A, B} when the station has {B, C}
        // stores {B}.
        BitEnumSet<ControlType>  subset  = control.getDeviceClasses()
                .intersect          (types);
        putValue(AccessoryProperty.CONTROL_TYPES, subset);
    }

    @Override
    public String toString()
    {
        CommandStation type = getType();
        String title = getTitle();

        // An empty title falls back to the station's display name. For example, id "7" with no
        // title gives "7 : " followed by that name.
        return getLabel() + " : " + (title.length() > 0 ? title : type.getDisplayName());
    }

    @Override
    public final BitEnumSet<InterfaceFlags> getItems()
    {
        return getValue2(AccessoryProperty.OPTIONS, BitEnumSet.class);
    }

    @Override
    public final boolean containsConnection(ImmutableList<DeviceState> observers)
    {
        // Compared by identity, so an equal but newly built list still counts as a change and is
        // published.
        boolean changed = this.observers.getAndSet(observers) != observers;

        if (changed)
            publishOptions(observers);

        return changed;
    }

    @Override
    public final VehicleKind getKind()
    {
        return VehicleKind.INTERFACE;
    }

    @Override
    public final ImmutableList<DeviceState> getConnections()
    {
        return observers.get();
    }

    @Override
    public final void setTimeout(int timeout)
    {
        putInt(AccessoryProperty.TIMEOUT, timeout);
    }

    @Override
    public final boolean isLocked()
    {
        return getBoolean(AccessoryProperty.ACTIVE);
    }

    @Override
    public final void setLocked(boolean value)
    {
        putBoolean(AccessoryProperty.ACTIVE, value);
    }

    @Override
    public boolean isEnabled()
    {
        return DeviceStatus.isEnabled(this);
    }

    @Override
    public final void setOptions(BitEnumSet<InterfaceFlags> options)
    {
        putValue(AccessoryProperty.OPTIONS, options);
    }
}
