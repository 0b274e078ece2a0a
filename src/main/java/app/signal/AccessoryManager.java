/*
 * Keeps a registry of Block accessories and routes state, reservation and configuration requests
 * for them. Add, remove, clear and addAll change the registry and the per-Accessory groups while
 * holding the lock on this, then tell listeners and connected clients after the lock is released.
 * State changes run in phases: setState applies a target state, clears the group's outputs and
 * sends STATE_CHANGING; updateState applies the final state, sets the outputs and sends
 * STATE_CHANGED. Each request goes to a client session's dispatcher if there is one, else to the
 * accessory as a command observer when it supports ACCESSORIES, else it is applied locally.
 */
package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.event.listener.AccessoryListener;
import app.io2.Category;
import app.io2.EventType;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.AddressOptions;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Block;
import app.layout.model2.ChainNode;
import app.layout.model2.Controllable;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderProperty;
import app.layout.model2.Decoder;
import app.layout.model2.DeviceType;
import app.layout.model2.ItemMarker;
import app.layout.model2.Junction;
import app.layout.model2.Junction2;
import app.layout.model2.Layout;
import app.layout.model2.ObjectType;
import app.layout.model2.CvValue;
import app.layout.model2.Register;
import app.layout.model2.RouteElement;
import app.layout.model2.RouteList;
import app.layout.model2.Signal;
import app.layout.model2.SignalSource;
import app.layout.model2.SignalSource2;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.TaskScheduler;
import app.loco.command.RegisterValueCommand;
import app.loco.command.ReservationCommand;
import app.loco.command.ResetCommand;
import app.loco.command.StateChangeCommand;
import app.loco.command.StateSwitchCommand;
import app.station.Accessory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Base for accessory managers: keeps the accessories, notifies listeners and connected clients of changes and
 * forwards state commands to the owning {@link Accessory}.
 */
public abstract class AccessoryManager extends AbstractItemRegistry<Block, DecoderProperty, AccessoryListener> implements RailEventListener {
    private static final Logger log = Logger.getLogger(AccessoryManager.class.getName());
    /**
     * Holds one AccessoryManager2 group per Accessory, created through createItem. Any change to
     * the set of groups reaches listeners as a module-controls change. The tracker is attached in
     * open() and detached in close().
     */
    private final ControlTracker<Block, AccessoryManager2> accessoryGroups = new ControlTracker<Block, AccessoryManager2>(ControlType.ACCESSORIES, this) {
        @Override
        protected void onItemsChanged() {
            moduleControlsChanged();
        }
        @Override
        protected AccessoryManager2 createItem(Accessory key) {
            return new AccessoryManager2(AccessoryManager.this, key);
        }
    };
    /**
     * Per-type item lists. invalidateSnapshot sets the list for a changed item's type back to
     * null, or every list for an item of unknown type or a null item.
     */
    private ImmutableList<ItemMarker> aspects;
    private ImmutableList<Controllable> turnouts;
    private ImmutableList<Junction> signals;
    private ImmutableList<SignalSource> relays;
    private ImmutableList<Signal> lights;
    private ImmutableList<Decoder> sounds;
    private ImmutableList<SignalSource2> decouplers;
    private ImmutableList<Junction2> crossings;
    private ImmutableList<RouteElement> turntables;
    private ImmutableList<Layout> transferTables;
    private ImmutableList<ShiftTableControl> shiftTables;
    protected AccessoryManager(ComponentProvider provider) {
        super(provider, 256);
    }
    @Override
    public final boolean add(Block item) {
        boolean success;
        AccessoryManager2 channel;
        // Registration and the group lookup run under the lock; the listener wiring and
        // notifications below run after it is released.
        synchronized (this) {
            if (success = addInternal(item)) {
                item.addListener(this);
                // The group is found through the item's Accessory, so an item with no group gets
                // no group listener but is still reported as added.
                channel = trackerOf(item);
            } else {
                channel = null;
            }
        }
        if (success) {
            if (channel != null) {
                channel.addListener(item);
            }
            accessoryAdded(item);
        }
        else {
            accessoryRemoved(item);
        }
        return success;
    }
    @Override
    public final void resetState(Block item, ObjectType accessoryState) {
        // Acts only when the item's current state changes. Outputs are cleared before clients
        // get INTERMEDIATE_STATE_CHANGE.
        if (item.changeCurrentState(accessoryState)) {
            AccessoryManager2 group = trackerOf(item);
            if (group != null) {
                group.clearOutputs(item);
            }
            InfoServer bc = getInfoServer();
            if (bc != null && bc.hasConnections()) {
                bc.getResponder().sendAccessoryAction(item, EventType.INTERMEDIATE_STATE_CHANGE, accessoryState);
            }
        }
    }
    /**
     * Tells listeners, then clients through sendAdd. Without a client session, and when the item's
     * accessory supports ACCESSORIES, a ResetCommand for the item is set as the accessory's
     * observer.
     */
    protected final void accessoryAdded(Block item) {
        forEachListener(l -> notifyAccessoryAdded(item, l));
        log.finer("Accessory added.");
        InfoServer bc = getInfoServer();
        if (bc != null && bc.hasConnections()) {
            bc.getResponder().sendAdd(getItemType(), item);
        }
        if (getClientSession() == null) {
            Accessory accessory = item.getInterface();
            if (accessory != null && accessory.getBehavior().isSupported(ControlType.ACCESSORIES)) {
                accessory.setObserver(new ResetCommand(item));
            }
        }
    }
    protected final void accessoryRemoved(Block item) {
        // The item is refreshed before any listener hears of its removal.
        item.refresh();
        forEachListener(l -> notifyAccessoryRemoved(item, l));
        log.finer("Accessory removed.");
        InfoServer bc = getInfoServer();
        if (bc != null && bc.hasConnections()) {
            bc.getResponder().sendRemove(getItemType(), item);
        }
    }
    private void notifyAccessoryAdded(Block item, AccessoryListener l) {
        l.onAccessoryAdded(this, item);
    }
    private void notifyAccessoryRemoved(Block item, AccessoryListener l) {
        l.onAccessoryRemoved(this, item);
    }
    private void notifyAccessoriesChanged(AccessoryListener l) {
        l.onAccessoriesChanged(this);
    }
    @Override
    public final AccessoryManager2 getLink(Accessory file) {
        // Returns null when the tracker has no group for the accessory; trackerOf passes that null
        // on, which is why every caller checks for it.
        return accessoryGroups.findItem(file);
    }
    private void notifyControlsChanged(AccessoryListener l) {
        l.onModuleControlsChanged(this);
    }
    /**
     * Used after bulk changes (clear, addAll): clients get the whole set through sendSetAll rather
     * than single adds or removes.
     */
    protected final void fireAccessoriesChanged() {
        forEachListener(l -> notifyAccessoriesChanged(l));
        log.finer("Accessories changed.");
        InfoServer bc = getInfoServer();
        if (bc != null && bc.hasConnections()) {
            bc.getResponder().sendSetAll(getItemType(), this);
        }
    }
    @Override
    public final boolean compareAndSetDirection(Block item, AddressOptions state, AddressOptions oldState) {
        // Clients are told of the reservation only when the options were swapped. The return value is
        // whether they were.
        if (item.compareAndSetDirection(state, oldState)) {
            InfoServer bc = getInfoServer();
            if (bc != null && bc.hasConnections()) {
                bc.getResponder().sendAccessoryReservationState(item, EventType.RESERVATION_CHANGED, state);
            }
            return true;
        }
        return false;
    }
    private void notifyAccessoryDefinition(Block item, DecoderProperty part, Object value, AccessoryListener l) {
        l.onAccessoryDefinitionChanged(this, item, part, value);
    }
    /**
     * Only listeners are told; no client message is sent. The tracker's onItemsChanged calls this.
     */
    protected final void moduleControlsChanged() {
        forEachListener(l -> notifyControlsChanged(l));
        log.finer("Module controls changed.");
    }
    @Override
    protected final Category getItemType() {
        return Category.ACCESSORY;
    }
    @Override
    public final void onTrainLeft(Address cur, Block b) {
        // Chain changes go to the item's group; an item without a group is ignored.
        AccessoryManager2 group = trackerOf(b);
        if (group != null) {
            group.onChainChanged(cur, b);
        }
    }
    @Override
    public final boolean remove(Block item) {
        Block removed;
        AccessoryManager2 channel;
        synchronized (this) {
            // The lookup is by name, so the entry removed can be a different instance that is
            // registered under the same name as item.
            removed = removeByName(item.getName());
            if (removed != null) {
                channel = trackerOf(removed);
            } else {
                channel = null;
            }
        }
        if (removed != null) {
            if (channel != null) {
                channel.removeListener(removed);
            }
            accessoryRemoved(removed);
        }
        // True only when the removed instance is the object passed in. Example: passing a second
        // Block with a registered Block's name removes and reports the registered one but returns
        // false.
        return removed == item;
    }
    @Override
    public final void updateState(Block item, ObjectType accessoryState) {
        // Acts only when applying the state changed it. Outputs are set before clients get
        // STATE_CHANGED.
        if (item.applyState(accessoryState)) {
            AccessoryManager2 group = trackerOf(item);
            if (group != null) {
                group.setOutputs(item);
            }
            InfoServer bc = getInfoServer();
            if (bc != null && bc.hasConnections()) {
                bc.getResponder().sendAccessoryAction(item, EventType.STATE_CHANGED, accessoryState);
            }
        }
    }
    protected final AccessoryManager2 trackerOf(Block item) {
        return getLink(item.getInterface());
    }
    @Override
    public final String toString() {
        return "Accessories";
    }
    @Override
    public final void onSpeedChanged(Block item, ObjectType accessoryState, int switchTime) {
        // With a client session the state and switch time are only sent on. Without an accessory
        // that supports ACCESSORIES the change is applied locally; otherwise it becomes a
        // StateSwitchCommand.
        ClientSession client = getClientSession();
        if (client != null) {
            client.getDispatcher().sendAccessoryState(item, accessoryState, switchTime);
        } else {
            Accessory accessory = item.getInterface();
            if (accessory == null || !accessory.isSupported(ControlType.ACCESSORIES)) {
                setState(item, accessoryState);
                // Example: switchTime -2 leaves the item in its changing state with no final
                // updateState. Any other value applies the state at once.
                if (switchTime == -2) {// -2 only begins the state change
                    return;
                }
                updateState(item, accessoryState);
                return;
            }
            // Example: with -1 and an accessory switch time of 200, the command carries 200; any
            // other value is passed through unchanged.
            if (switchTime == -1) {// -1 takes the accessory's switch time
                switchTime = accessory.getSwitchTime();
            }
            // The local state is left as it is here; the command set as the accessory's observer
            // carries the request.
            accessory.setObserver(new StateSwitchCommand(item, accessoryState, switchTime));
        }
    }
    @Override
    public final void onSwitchChanged(Block item, ObjectType accessoryState) {
        // Routed like onSpeedChanged, but the local path applies only the final state, with no
        // STATE_CHANGING phase.
        ClientSession client = getClientSession();
        if (client != null) {
            client.getDispatcher().sendResetState(item, accessoryState);
        } else {
            Accessory accessory = item.getInterface();
            if (accessory == null || !accessory.isSupported(ControlType.ACCESSORIES)) {
                updateState(item, accessoryState);
                return;
            }
            accessory.setObserver(new StateChangeCommand(item, accessoryState));
        }
    }
    @Override
    public final void setState(Block item, ObjectType accessoryState) {
        // Acts only when the target state changed. Outputs are cleared
        // before clients get STATE_CHANGING.
        if (item.applyTargetState(accessoryState)) {
            AccessoryManager2 group = trackerOf(item);
            if (group != null) {
                group.clearOutputs(item);
            }
            InfoServer bc = getInfoServer();
            if (bc != null && bc.hasConnections()) {
                bc.getResponder().sendAccessoryAction(item, EventType.STATE_CHANGING, accessoryState);
            }
        }
    }
    @Override
    public final boolean onRouteChecked(Block item, AddressOptions loc, AddressOptions dir) {
        ClientSession client = getClientSession();
        if (client != null) {
            client.getDispatcher().sendAccessoryReservation(item, loc);
            return true;
        }
        Accessory accessory = item.getInterface();
        if (accessory != null && accessory.isSupported(ControlType.ACCESSORIES)) {
            accessory.setObserver(new ReservationCommand(item, loc));
        }
        // The local swap runs whether or not a command was sent to the accessory.
        return compareAndSetDirection(item, loc, dir);
    }
    @Override
    public final void clear() {
        ImmutableList<Block> old;
        Collection<AccessoryManager2> groups;
        synchronized (this) {
            // The snapshot and the group list are taken under the lock. The groups are then
            // cleared, the old items released and the change announced outside it.
            old = getSnapshot();
            resetAccessories();
            groups = getAccessoryList();
        }
        for (AccessoryManager2 grp : groups) {
            grp.clear();
        }
        releaseAll(old);
        fireAccessoriesChanged();
    }
    @Override
    public final ImmutableList<Block> addAll(Collection<Block> items) {
        List<Block> rejects = null;
        ImmutableList<Block> old;
        ImmutableList<Block> stuff;
        Collection<AccessoryManager2> groups;
        synchronized (this) {
            old = getSnapshot();
            for (Block e : getItems2()) {// unregister
                // Every current item is detached from this listener before the registry is
                // emptied, so old items stop forwarding events here.
                e.addListener((RailEventListener) null);
            }
            resetAccessories();
            for (Block e : items) {// register again
                // Items that addInternal refuses are gathered in rejects, which is created on the
                // first refusal.
                if (addInternal(e)) {
                    e.addListener(this);
                    continue;
                }
                if (rejects == null) {
                    rejects = Builders.createBuilder();
                }
                rejects.add(e);
            }
            // stuff is derived from the snapshot taken before the replacement, and old is then
            // reassigned to the new snapshot; swapping these two steps would mix up the two sets.
            stuff = filterRegistered(old);
            old = getSnapshot();
            groups = getAccessoryList();
        }
        for (AccessoryManager2 grp : groups) {
            // Each group receives the full new snapshot.
            grp.addAll(old);
        }
        if (rejects != null) {
            releaseAll(rejects);
        }
        releaseAll(stuff);
        fireAccessoriesChanged();
        // Hands back the items that could not be registered.
        return ImmutableList.copyOf(rejects);
    }
    private void resetAccessories() {
        // Empties both the registry and the tracker's groups; both callers hold the lock on this.
        clearAll();
        accessoryGroups.clearItems();
    }
    @Override
    public final ImmutableList<AccessoryManager2> getAccessoryList() {
        return accessoryGroups.getItems();
    }
    @Override
    public void close() {
        // The tracker is detached before the base close, the reverse of open(), where the base
        // opens first and the tracker attaches after it.
        accessoryGroups.detach();
        super.close();
    }
    private void setStateDelayed(Block poolItem, ObjectType data) {
        updateState(poolItem, data);
    }
    @Override
    public final void setStateAt(Block item, ObjectType accessoryState, int delay) {
        // With a positive delay and a scheduler, the target state is set now unless the head
        // already equals it, and updateState runs once the delay has passed. With delay 0 or no
        // scheduler, updateState runs at once.
        if (delay > 0) {
            TaskScheduler scheduler = getScheduler();
            if (scheduler != null) {
                if (!item.getHead().equals(accessoryState)) {
                    setState(item, accessoryState);
                }
                scheduler.schedule(() -> setStateDelayed(item, accessoryState), delay);
                return;
            }
        }
        updateState(item, accessoryState);
    }
    @Override
    protected final void invalidateSnapshot(Block item) {
        super.invalidateSnapshot(item);
        // A null item is treated as UNKNOWN, so it takes the default branch and resets every list.
        DeviceType itemType = item != null ? item.getType() : DeviceType.UNKNOWN;
        switch (itemType) {
            case ASPECT:
                aspects = null;
                break;
            case TURNOUT:
                turnouts = null;
                break;
            case SIGNAL:
                signals = null;
                break;
            case RELAY:
                relays = null;
                break;
            case LIGHT:
                lights = null;
                break;
            case SOUND:
                sounds = null;
                break;
            case DECOUPLER:
                decouplers = null;
                break;
            case CROSSING:
                crossings = null;
                break;
            case TURNTABLE:
                turntables = null;
                break;
            case TRANSFER_TABLE:
                transferTables = null;
                break;
            default:
                aspects = null;
                turnouts = null;
                signals = null;
                relays = null;
                lights = null;
                sounds = null;
                decouplers = null;
                crossings = null;
                turntables = null;
                transferTables = null;
                // falls through to reset the shift tables too
            case SHIFT_TABLE:
                shiftTables = null;
                break;
        }
    }
    @Override
    protected final void onDefinitionChanged(Block item, DecoderProperty part, Object value) {
        notifyListeners(l -> notifyAccessoryDefinition(item, part, value, l));
        log.finer("Accessory definition changed.");
    }
    @Override
    public final void open() {
        super.open();
        accessoryGroups.attach();
    }
    @Override
    public final void updateRange(Accessory accessory, int adr, int mi, int mx) {
        // Listeners and clients hear of the range for any adr; the limits are applied to items
        // only when adr > 0 and the accessory has a group.
        forEachListener(l -> l.onRangeChanged(accessory, adr, mi, mx));
        InfoServer bc = getInfoServer();
        if (bc != null && bc.hasConnections()) {
            bc.getResponder().sendConfigured(getItemType(), accessory, adr, mi, mx);
        }
        if (adr > 0) {
            AccessoryManager2 group = getLink(accessory);
            if (group != null) {
                // Walks the chain from the group's element for adr with BOTH, following each
                // node's next link cast to RouteList, and gives every Block on it the limits
                // mi..mx.
                for (ChainNode n = group.getElement(adr, AccessoryState3.BOTH); n != null; n = (RouteList) n.getNext()) {
                    Block item = (Block) n.getItem();
                    item.setLimits(mi, mx);
                }
            }
        }
    }
    @Override
    public final void onBlockOccupied(Block a, Accessory accessory, Address3 addr, Register ref, CvValue nval) {
        // With a client session the configuration goes to the dispatcher; otherwise a
        // RegisterValueCommand is set only if the accessory supports ACCESSORIES, and nothing
        // happens if it does not.
        ClientSession client = getClientSession();
        if (client != null) {
            client.getDispatcher().sendConfiguration(a, accessory, addr, ref, nval);
        } else if (accessory.isSupported(ControlType.ACCESSORIES)) {
            accessory.setObserver(new RegisterValueCommand(a, addr, ref, nval));
        }
    }
    @Override
    public final void onTrainEntered(Accessory locomotive, Block destination) {
        // Ownership of the destination block's group is updated by the tracker.
        accessoryGroups.updateOwnership(locomotive, destination);
    }
}
