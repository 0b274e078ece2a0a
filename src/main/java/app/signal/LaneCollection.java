/*
 * Keeps the registry of RailDevice lanes, tells LaneListener listeners about additions, removals,
 * bulk replacement and definition changes, and mirrors those events to the info server whenever
 * one exists and has connections. Changes requested through onRoutesChanged and setRoute go to the
 * client session's dispatcher when a session exists, and are otherwise applied locally through
 * applyRouteInfo or setState. Each local apply asks the device whether its value changed and
 * broadcasts only then. Registration changes in add, addAll and remove run inside
 * synchronized(this), while listener notification and releases happen after the monitor is
 * released.
 */
package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.event.listener.LaneListener;
import app.io2.Category;
import app.io2.EventType;
import app.layout.model2.Combiner;
import app.layout.model2.Handler;
import app.layout.model2.PropertyKey3;
import app.layout.model2.RailDevice;
import app.layout.model2.SignalAspect;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackSignalSet;
import app.station.Accessory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public abstract class LaneCollection extends AbstractItemRegistry<RailDevice, PropertyKey3, LaneListener> implements TrainListener2 {
    private static final Logger LOG = Logger.getLogger(LaneCollection.class.getName());

    public LaneCollection(ComponentProvider context) {
        super(context);
    }

    /**
     * With a session the routes are only sent as SET_LANE_CARS and the device is not touched here;
     * without one applyRouteInfo updates it directly.
     */
    @Override
    public final void onRoutesChanged(RailDevice device, CarList routes) {
        ClientSession session = getClientSession();
        if (session != null)
            session.getDispatcher().sendLaneItem(device, EventType.SET_LANE_CARS, routes);
        else
            applyRouteInfo(device, routes);
    }

    /**
     * Replaces all lanes with the given ones and returns those that could not
     * be registered.
     */
    @Override
    public final ImmutableList<RailDevice> addAll(Collection<RailDevice> devices) {
        List<RailDevice> unregistered;
        ImmutableList<RailDevice> filtered;
        // The lock covers only the swap of registered lanes; releasing old lanes and notifying
        // listeners happen after it so they run without holding this monitor.
        synchronized (this) {
            // Taken before clearAll so the previous lanes can still be released once the new set
            // is in place.
            ImmutableList<RailDevice> snapshot = getSnapshot();
            clearAll();
            unregistered = null;
            for (RailDevice device : devices)
                if (addInternal(device))
                    device.attach(this);
                else {
                    // Built lazily, so unregistered stays null when every device registered.
                    if (unregistered == null)
                        unregistered = Builders.createBuilder();
                    unregistered.add(device);
                }
            filtered = filterRegistered(snapshot);
        }
        if (unregistered != null)
            releaseAll(unregistered);
        // A bulk replacement fires a single lanes-changed event, not one add or remove event per
        // lane.
        releaseAll(filtered);
        fireLanesChanged();
        return ImmutableList.copyOf(unregistered);
    }

    @Override
    protected final Category getItemType() {
        return Category.LANE;
    }

    @Override
    public final void clear() {
        // Snapshot before clearing so the lanes that were removed can be released, followed by one
        // lanes-changed event.
        ImmutableList<RailDevice> snapshot = getSnapshot();
        clearAll();
        releaseAll(snapshot);
        fireLanesChanged();
    }

    @Override
    public final void setRoute(RailDevice device, TrackSignalSet waits) {
        // Same routing as onRoutesChanged: a session sends SET_LANE_WAITS, otherwise setState
        // applies the waits locally.
        ClientSession session = getClientSession();
        if (session != null)
            session.getDispatcher().sendLaneValue(device, EventType.SET_LANE_WAITS, waits);
        else
            setState(device, waits);
    }

    @Override
    public final boolean canAcceptRoute(RailDevice device, Handler handler) {
        // Returns true only when updatePosition reports a change; the broadcast then sends the
        // device's resulting getPosition2 value rather than the handler.
        if (device.updatePosition(handler)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasConnections())
                server.getResponder().sendLaneItem(device, EventType.LANE_CARS_CHANGED, device.getPosition2());
            return true;
        }
        return false;
    }

    @Override
    public final boolean add(RailDevice device) {
        boolean added;
        synchronized (this) {
            // A device rejected by addInternal, for example a duplicate, is neither attached nor
            // announced, and add returns false.
            if (added = addInternal(device))
                device.attach(this);
        }
        if (added)
            fireLaneAdded(device);
        return added;
    }

    @Override
    public RailDevice getByName(String name) {
        // Does not look up a registered lane; it returns whatever createPoint builds for the name.
        return createPoint(name, "");
    }

    @Override
    protected final void onDefinitionChanged(RailDevice device, PropertyKey3 key, Object value) {
        notifyListeners((LaneListener listener) -> notifyDefinitionChanged(device, key, value, listener));
        LOG.finer("Lane definition changed.");
    }

    protected final void fireLaneAdded(RailDevice device) {
        notifyListeners((LaneListener listener) -> notifyLaneAdded(device, listener));
        LOG.finer("Lane added.");
        // Listeners are notified first; the info server broadcast is skipped when the server is
        // null or has no connections, which fireLaneRemoved and fireLanesChanged do as well.
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections())
            server.getResponder().sendItem(getItemType(), device.getName(), EventType.ADD, device);
    }

    protected final void fireLaneRemoved(RailDevice device) {
        notifyListeners((LaneListener listener) -> notifyLaneRemoved(device, listener));
        LOG.finer("Lane removed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections())
            server.getResponder().sendNameOnly(getItemType(), device.getName(), EventType.REMOVE);
    }

    protected final void fireLanesChanged() {
        notifyListeners((LaneListener listener) -> notifyLanesChanged(listener));
        LOG.finer("Lanes changed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections())
            server.getResponder().sendSetAll(getItemType(), this);
    }

    private void notifyDefinitionChanged(RailDevice device, PropertyKey3 key, Object value, LaneListener listener) {
        listener.onLaneDefinitionChanged(this, device, key, value);
    }

    private void notifyLaneAdded(RailDevice device, LaneListener listener) {
        listener.onLaneAdded(this, device);
    }

    private void notifyLaneRemoved(RailDevice device, LaneListener listener) {
        listener.onLaneRemoved(this, device);
    }

    private void notifyLanesChanged(LaneListener listener) {
        listener.onLanesChanged(this);
    }

    @Override
    public final void notifyEvent(RailDevice device, SignalAspect aspect, TrackSide side) {
        // The aspect is forwarded only when handleState reports that the device changed.
        if (device.handleState(aspect, side)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasConnections())
                server.getResponder().sendLaneSignalChanged(device, aspect, side);
        }
    }

    @Override
    public final String toString() {
        return "Lanes";
    }

    @Override
    public final void applyRouteInfo(RailDevice device, CarList routes) {
        // Local counterpart of onRoutesChanged; unchanged routes produce no broadcast.
        if (device.setPosition(routes)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasConnections())
                server.getResponder().sendLaneItem(device, EventType.LANE_CARS_CHANGED, routes);
        }
    }

    @Override
    public final void onRouteItemChanged(Accessory trackSection, RailDevice device) {
    }

    @Override
    public final boolean canChangeRoute(RailDevice device, Combiner<RailDevice, TrackSignalSet> sublanes) {
        // Like canAcceptRoute, but the broadcast carries the device's getTrackRef after the
        // update.
        if (device.updateMode(sublanes)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasConnections())
                server.getResponder().sendLaneValue(device, EventType.LANE_WAITS_CHANGED, device.getTrackRef());
            return true;
        }
        return false;
    }

    @Override
    public final boolean remove(RailDevice lane) {
        RailDevice previous;
        synchronized (this) {
            // Removal is by name, so the entry removed may be a different object with the same
            // name; for example, with lane A named "x" registered, remove(B) where B is also named
            // "x" removes and refreshes A, fires the removed event for B and returns false.
            previous = removeByName(lane.getName());
        }
        if (previous != null) {
            previous.refresh();
            fireLaneRemoved(lane);
        }
        return previous == lane;
    }

    @Override
    public final void setState(RailDevice device, TrackSignalSet state) {
        // Waits are broadcast only when applyMode reports a change.
        if (device.applyMode(state)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasConnections())
                server.getResponder().sendLaneValue(device, EventType.LANE_WAITS_CHANGED, state);
        }
    }
}
