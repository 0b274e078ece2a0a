package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ResponseStatus;
import com.app.layout.listener.ManagerListener;
import app.layout.model2.Address3;
import app.layout.model2.SortableObject;
import app.layout.model2.TaskScheduler;
import app.io2.Category;
import app.io2.EventType;
import app.station.Accessory;
import app.station.AccessoryProperty;
import app.station.DeviceController;
import app.station.TrackState;
import app.loco.command.ControlAction;
import app.loco.command.IdentifyCommand;
import app.layout.model.DeviceState;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.port.SerialPortException;

/**
 * Maintains a list of {@link Accessory} items.
 */
public abstract class InterfaceManager extends AbstractItemRegistry<Accessory, AccessoryProperty, ManagerListener>
        implements InterfaceListener {

    /**
     * The default logger.
     */
    private static final Logger LOGGER = Logger.getLogger(InterfaceManager.class.getName());

    public InterfaceManager(final ComponentProvider context) {
        super(context);
    }

    private void notifyStateChanged(final Accessory itemObserver, final ManagerListener listener) {
        listener.onStateChanged(this, itemObserver);
    }

    private void notifyFeedback(final Accessory device, final int index, final ManagerListener l) {
        l.onFeedback(this, device, index);
    }

    private void notifyError(final Accessory device, final IOException ex, final ManagerListener l) {
        l.onError(this, device, ex);
    }

    private void notifyCommand(final Accessory device, final Address3 address, final boolean on, final ManagerListener l) {
        l.onCommand(this, device, address, on);
    }

    private void retryRefresh(final Accessory device) {
        // Reissues the status only if the device still reports continue when the delayed task
        // runs.
        if (device.getLocation().isContinue()) {
            onStatusChanged(device, ResponseStatus.NONE);
        }
    }

    private void notifyDefinitionChanged(final Accessory device, final AccessoryProperty p, final Object oldValue,
                                         final ManagerListener l) {
        l.onDefinitionChanged(this, device, p, oldValue);
    }

    private void notifyAdded(final Accessory device, final ManagerListener l) {
        l.onAdded(this, device);
    }

    private void notifyRemoved(final Accessory device, final ManagerListener l) {
        l.onRemoved(this, device);
    }

    private void notifyChanged(final ManagerListener l) {
        l.onChanged(this);
    }

    @Override
    public final void onIdentitySet(final Accessory accessory, final Address3 address, final boolean on) {
        final ClientSession mediator = getClientSession();
        // With a client session the request goes through the dispatcher, and the accessory is not
        // updated here.
        if (mediator != null) {
            // Redirect request to mediator.
            mediator.getDispatcher().sendIdentifyInterface(accessory, address, on);
        } else {
            // No mediator exists, so address update is forwarded to accessory.
            accessory.setObserver(new IdentifyCommand(address, on));
        }
    }

    @Override
    public final void onIndexChanged(final Accessory source, final int index) {
        // Local listeners are told first. The responder is only used when it has connections.
        fireFeedback(source, index);

        final InfoServer responder = getInfoServer();
        if (responder != null && responder.hasConnections()) {
            responder.getResponder().sendIntValue(Category.INTERFACE, source.getName(), EventType.UNKNOWN_ADDRESS, index);
        }
    }

    @Override
    public final ImmutableList<Accessory> addAll(Collection<Accessory> accessories) {
        ImmutableList<Accessory> orphans;
        List<Accessory> rejected = null;
        // The swap happens under the lock. Disposal and notification run after the lock is
        // released, so listener callbacks never run while holding this monitor.
        synchronized (this) {
            orphans = getSnapshot();
            clearAll();

            for (final var accessory : accessories) {
                // Add interface item.
                if (addInternal(accessory)) {
                    // Set management owner.
                    bindInterface(accessory);
                } else {
                    // The rejected list is created only at the first refused accessory, so it
                    // stays null when all are added.
                    if (rejected == null) {
                        rejected = Builders.createBuilder();
                    }
                    rejected.add(accessory);
                }
            }
            // After re-adding, orphans is narrowed to the previous items, which are released
            // below.
            orphans = filterRegistered(orphans);
        }

        // Release duplicate rejected interface items.
        if (rejected != null) {
            disposeAll(rejected);
        }
        // Release previous orphan interface items.
        disposeAll(orphans);

        onInterfacesChanged();
        return ImmutableList.copyOf(rejected);
    }

    /**
     * Notifies all listeners associated with received feedback that specific address has changed its state.
     *
     * @param interfaceItem: The interface item that received the feedback.
     * @param unit: The interface item index that was used to trigger this feedback.
     */
    protected final void fireFeedback(final Accessory interfaceItem, final int unit) {
        notifyListeners(listener -> notifyFeedback(interfaceItem, unit, listener));
    }

    @Override
    public final void onDecoderChanged(final Accessory accessory, final TrackState state) {
        // Update signal state in response to a received state update.
        if (accessory.updateStatus(state)) {
            onStateChanged(accessory);

            final InfoServer responder = getInfoServer();
            if (responder != null && responder.hasConnections()) {
                responder.getResponder().sendValue(getItemType(), accessory.getName(),
                        EventType.INTERFACE_STATUS_CHANGED, state);
            }
        }
    }

    /**
     * Notifies all register listeners that an error occurred while operating a the interface.
     *
     * @param interfaceItem The interface item that failed.
     * @param ex: The associated exception.
     */
    protected final void fireError(final Accessory interfaceItem, final IOException ex) {
        notifyListeners(listener -> notifyError(interfaceItem, ex, listener));
    }

    /**
     * Notifies all listeners that a new address is set.
     *
     * @param interfaceItem The interface item whose address was set.
     * @param address: The address that was modified.
     * @param on: The flag passed along with the address.
     */
    protected final void fireCommand(final Accessory interfaceItem, final Address3 address, final boolean on) {
        notifyListeners(listener -> notifyCommand(interfaceItem, address, on, listener));
    }

    @Override
    public final boolean remove(Accessory interfaceItem) {
        final SortableObject removed;
        synchronized (this) {
            // Remove interface item.
            removed = removeByName(interfaceItem.getName());
        }
        if (removed != null) {
            removed.refresh();
            // Notify listeners.
            onInterfaceRemoved(interfaceItem);
        }
        return removed == interfaceItem;
    }

    @Override
    public final void onActivated(final Accessory interfaceItem) {
        final ClientSession session = getClientSession();
        if (session != null) {
            // Forward refresh request to delegate.
            session.getDispatcher().sendNameOnly(getItemType(), interfaceItem.getName(), EventType.SET_INTERFACE_REFRESH);
        } else if (interfaceItem.isActive()) {
            // Execute refresh on interface item.
            interfaceItem.setObserver(ControlAction.REFRESH);
        }
    }

    @Override
    public final void onNameChanged(final Accessory interfaceItem, final String connection) {
        if (interfaceItem.matchesName(connection)) {
            final InfoServer responder = getInfoServer();
            if (responder != null && responder.hasConnections()) {
                responder.getResponder().sendStringProperty(getItemType(), interfaceItem.getName(), EventType.INTERFACE_DETAILS_CHANGED, connection);
            }
        }
    }

    @Override
    public final void onEventsChanged(final Accessory interfaceItem, final ImmutableList<DeviceState> changed) {
        if (interfaceItem.containsConnection(changed)) {
            final InfoServer responder = getInfoServer();
            if (responder != null && responder.hasConnections()) {
                responder.getResponder().sendInterfaceMeasurements(interfaceItem, changed);
            }
        }
    }

    @Override
    public final void onError(final Accessory interfaceItem, final IOException ex) {
        // Notify listeners.
        fireError(interfaceItem, ex);

        final InfoServer responder = getInfoServer();
        if (responder != null && responder.hasConnections()) {
            responder.getResponder().sendError(interfaceItem, ex);
        }
    }

    @Override
    public final void onStatusChanged(final Accessory interfaceItem, final ResponseStatus status) {
        if (interfaceItem.containsPoint(status)) {
            final InfoServer responder = getInfoServer();
            if (responder != null && responder.hasConnections()) {
                responder.getResponder().sendProgress(Category.INTERFACE, interfaceItem.getName(), status);
            }

            // A continue status schedules one retry after 1000 ms, and only when a scheduler
            // exists. retryRefresh re-checks the status before acting again.
            if (status.isContinue()) {
                final TaskScheduler scheduler = getScheduler();
                if (scheduler != null) {
                    scheduler.schedule(() -> retryRefresh(interfaceItem), 1000L);
                }
            }
        }
    }

    @Override
    public final void onSoundChanged(final Accessory interfaceItem, final TrackState sound) {
        final ClientSession session = getClientSession();
        if (session != null) {
            // Forward state request to delegate.
            session.getDispatcher().sendValue(getItemType(), interfaceItem.getName(), EventType.SET_INTERFACE_STATUS, sound);
        } else {
            final boolean active = interfaceItem.isActive();

            // Check for a state-related event.
            if (active && (sound.isGo() || sound.isStop())) {
                final ControlAction action;

                switch (sound) {
                    case GO: action = ControlAction.GO;
                        break;

                    case STOP: action = ControlAction.STOP;
                        break;

                    default:
                        // Event unrelated to applicable 'state'.
                        return;
                }
                // Apply control signal action.
                interfaceItem.setObserver(action);
            } else if (interfaceItem instanceof DeviceController) {
                final DeviceController control = (DeviceController) interfaceItem;
                try {
                    // Stop an active device, otherwise start it when the state allows it.
                    if (active) {
                        control.stop();
                    } else if (sound.isConnect()) {
                        control.start();
                    }
                } catch (SerialPortException e) {
                    onError(interfaceItem, e);

                    if (LOGGER.isLoggable(Level.WARNING)) {
                        LOGGER.warning(e.toString());
                    }
                } catch (IOException e) {
                    onError(interfaceItem, e);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onIdentityUpdated(final Accessory interfaceItem, final Address3 address, final boolean on) {
        // Update buffered address.
        interfaceItem.setIdentity(address, on);

        // Notify listeners.
        fireCommand(interfaceItem, address, on);

        final InfoServer responder = getInfoServer();
        if (responder != null && responder.hasConnections()) {
            responder.getResponder().sendIdentifiedInterface(interfaceItem, address, on);
        }
    }

    @Override
    protected final Category getItemType() {
        return Category.INTERFACE;
    }

    @Override
    public final void clear() {
        // Fetch all elements to be cleared.
        final ImmutableList<Accessory> removed = getSnapshot();
        clearAll();

        // Release listeners and resources.
        disposeAll(removed);

        onInterfacesChanged();
    }

    @Override
    public final boolean anyMatch(final Predicate<Accessory> filter) {
        return getSnapshot().anyMatch(filter);
    }

    @Override
    public final boolean add(final Accessory interfaceItem) {
        final boolean selected;

        // Only registration and binding happen under the lock. Notifications run after it is
        // released.
        synchronized (this) {
            // Register the interface item if possible.
            selected = addInternal(interfaceItem);

            if (selected) {
                bindInterface(interfaceItem);
            }
        }
        if (selected) {
            // Notify implementations of changed interface addition.
            onInterfaceAdded(interfaceItem);
        } else {
            // Notify implementations of changed interface removal.
            onInterfaceRemoved(interfaceItem);
        }
        return selected;
    }

    @Override
    protected final void onDefinitionChanged(final Accessory s, final AccessoryProperty p, final Object oldValue) {
        notifyListeners(listener -> notifyDefinitionChanged(s, p, oldValue, listener));
        LOGGER.finer("Interface definition changed.");
    }

    /**
     * Notifies the notifier and listeners when an interface has been added.
     *
     * @param interfaceItem: The interface item.
     */
    protected final void onInterfaceAdded(final Accessory interfaceItem) {
        notifyListeners(listener -> notifyAdded(interfaceItem, listener));
        LOGGER.finer("Interface added.");

        final InfoServer notifier = getInfoServer();
        if (notifier != null && notifier.hasConnections()) {
            notifier.getResponder().sendItem(getItemType(), interfaceItem.getName(), EventType.ADD, interfaceItem);
        }
        // Reset controller once it is added.
        if (interfaceItem instanceof DeviceController) {
            ((DeviceController) interfaceItem).reset();
        }
    }

    /**
     * Notifies listeners that an interface has been removed.
     *
     * @param interfaceItem: The interface item.
     */
    protected final void onInterfaceRemoved(final Accessory interfaceItem) {
        // The item is refreshed before any removal notice goes out.
        interfaceItem.refresh();

        notifyListeners(listener -> notifyRemoved(interfaceItem, listener));
        LOGGER.finer("Interface removed.");

        final InfoServer notifier = getInfoServer();
        if (notifier != null && notifier.hasConnections()) {
            notifier.getResponder().sendNameOnly(getItemType(), interfaceItem.getName(), EventType.REMOVE);
        }
    }

    /**
     * Notifies listeners that an interface has changed.
     */
    protected final void onInterfacesChanged() {
        notifyListeners(listener -> notifyChanged(listener));
        LOGGER.finer("Interfaces changed.");

        final InfoServer notifier = getInfoServer();
        if (notifier != null && notifier.hasConnections()) {
            notifier.getResponder().sendSetAll(getItemType(), this);
        }
    }

    /**
     * Notifies listeners that an interface has changed its state.
     *
     * @param interfaceItem: The interface item that changed its state.
     */
    protected final void onStateChanged(final Accessory interfaceItem) {
        notifyListeners(listener -> notifyStateChanged(interfaceItem, listener));
        LOGGER.finer("Interface state changed.");
    }

    /**
     * Sets this manager as the event sink of the interface item.
     *
     * @param interfaceItem: The interface whose manager is to be set.
     */
    protected void bindInterface(final Accessory interfaceItem) {
        // Events from the item then reach this manager through its InterfaceListener methods.
        interfaceItem.setController(this);
    }

    /**
     * Releases the given interface items.
     *
     * @param subscribers: The interface items to be released.
     */
    protected void disposeAll(Collection<Accessory> subscribers) {
        releaseAll(subscribers);
    }

    @Override
    public final String toString() {
        return "Interfaces";
    }
}
