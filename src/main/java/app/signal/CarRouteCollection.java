/*
 * Keeps the registry of car routes and tells CarRouteVisitors and connected InfoServer clients
 * about its changes. Each route the registry takes gets this collection set as its controller
 * through setSpeedTable. Inserts and removals happen under synchronized(this), and notifications
 * follow after the lock is left. New routes are made as CarRoute instances through createRoute.
 * Unlike the train registry, it has no route manager and no remote command forwarding.
 */
package app.signal;

import app.layout.model2.ActionProperty;
import app.layout.model2.Locomotive2;
import app.layout.model2.SortableObject;
import app.io2.Category;
import app.event.listener.CarRouteVisitor;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Builders;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * The collection for car routes.
 *
 */
public class CarRouteCollection
        extends AbstractItemRegistry<Locomotive2, ActionProperty, CarRouteVisitor>
        implements ShiftTableView {

    /**
     * The logger to use.
     */
    private static final Logger LOG = Logger.getLogger(CarRouteCollection.class.getName());

    /**
     * Constructor for the concrete subclass.
     *
     * @param cmdStation the command station
     */
    public CarRouteCollection(ComponentProvider cmdStation) {
        super(cmdStation);
    }

    private void visitAdded(Locomotive2 val, CarRouteVisitor visitor) {
        visitor.carRouteAdded(this, val);
    }

    private void visitRemoved(Locomotive2 val, CarRouteVisitor visitor) {
        visitor.carRouteRemoved(this, val);
    }

    private void visitChanged(CarRouteVisitor visitor) {
        visitor.carRoutesChanged(this);
    }

    private void visitDefinition(Locomotive2 val, ActionProperty key, Object value, CarRouteVisitor visitor) {
        visitor.carRouteDefinitionChanged(this, val, key, value);
    }

    @Override
    public final ImmutableList<Locomotive2> addAll(Collection<Locomotive2> rejected) {
        ImmutableList<Locomotive2> removed;
        List<Locomotive2> accepted;
        // Snapshot, clear and re-insert share one lock. Routes that addInternal refuses are
        // gathered in the list named accepted, then released and returned.
        synchronized (this) {
            ImmutableList<Locomotive2> original = getSnapshot();
            clearAll();
            accepted = null;
            for (Locomotive2 v : rejected) {
                if (addInternal(v)) {
                    // Only routes that are taken get this collection as their controller.
                    v.setSpeedTable(this);
                    continue;
                }
                if (accepted == null) {
                    accepted = Builders.createBuilder();
                }
                accepted.add(v);
            }
            removed = filterRegistered(original);
        }
        if (accepted != null) {
            releaseAll(accepted);
        }
        releaseAll(removed);
        // A full replace ends in a single carRoutesChanged notice and sendSetAll, not in per-item
        // events.
        notifyChanged();
        return ImmutableList.copyOf(accepted);
    }

    @Override
    public Locomotive2 createRoute(String name, String summary, boolean on) {
        return new CarRoute(name, summary, on);
    }

    @Override
    protected final Category getItemType() {
        return Category.CAR_ROUTE;
    }

    @Override
    public final void clear() {
        // The snapshot is taken before clearAll so that the old routes can still be released
        // afterwards.
        ImmutableList<Locomotive2> items = getSnapshot();
        clearAll();
        releaseAll(items);
        notifyChanged();
    }

    @Override
    public final boolean add(Locomotive2 val) {
        boolean added;
        synchronized (this) {
            added = addInternal(val);
            if (added) {
                val.setSpeedTable(this);
            }
        }
        if (added) {
            notifyAdded(val);
        }
        return added;
    }

    /**
     * Notifies the observers
     *
     * @param val the route
     */
    protected final void notifyAdded(Locomotive2 val) {
        forEachListener(visitor -> visitAdded(val, visitor));
        LOG.finer("CarRoute added.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendAdd(getItemType(), val);
        }
    }

    /**
     * Notifies the observers
     *
     * @param val the route
     */
    protected final void notifyRemoved(Locomotive2 val) {
        forEachListener(visitor -> visitRemoved(val, visitor));
        LOG.finer("CarRoute removed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendRemove(getItemType(), val);
        }
    }

    /**
     * Notifies the observers
     */
    protected final void notifyChanged() {
        forEachListener(visitor -> visitChanged(visitor));
        LOG.finer("CarRoutes changed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendSetAll(getItemType(), this);
        }
    }

    @Override
    protected final void onDefinitionChanged(Locomotive2 val, ActionProperty key, Object value) {
        notifyListeners(visitor -> visitDefinition(val, key, value, visitor));
        LOG.finer("CarRoute definition changed.");
    }

    @Override
    public final String toString() {
        return "CarRoutes";
    }

    @Override
    public final boolean remove(Locomotive2 val) {
        SortableObject removed;
        synchronized (this) {
            // Removal goes by name. The result is true only when the removed object is the very
            // instance passed in.
            removed = removeByName(val.getName());
        }
        if (removed != null) {
            // Refresh and notifications run after the lock is left.
            removed.refresh();
            notifyRemoved(val);
        }
        return removed == val;
    }
}
