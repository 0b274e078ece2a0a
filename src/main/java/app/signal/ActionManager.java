/*
 * Keeps the registry of action items (category ACTION), creates them as ActionItem and attaches
 * each accepted item to itself through setDisplay. Registry changes are made under the instance
 * lock. Listener notification, release of dropped items and messages to the info server follow
 * after the lock is released. Per-item section events go to the client session's dispatcher.
 * Registry and pending-count changes go to the info server's responder, and only when it has
 * connections.
 */
package app.signal;

import app.layout.model2.PropertyKey;
import app.layout.model2.SortableObject;
import app.layout.model2.TrainSection;
import app.io2.Category;
import app.io2.EventType;
import app.event.listener.ActionEventHandler;
import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * A simple central action manager.
 */
public class ActionManager extends AbstractItemRegistry<TrainSection, PropertyKey, ActionEventHandler>
    implements SignalHandler {

    private static final Logger logger = Logger.getLogger(ActionManager.class.getName());

    protected ActionManager(ComponentProvider manager) {
        super(manager);
    }

    @Override
    protected final Category getItemType() {
        return Category.ACTION;
    }

    @Override
    public TrainSection createItem(String mode, String name, boolean reverse) {
        return new ActionItem(mode, name, reverse);
    }

    /**
     * Replaces the whole contents: the previous snapshot is taken, the registry is cleared and
     * each given item is re-added; items that addInternal rejects are collected and returned.
     */
    @Override
    public final ImmutableList<TrainSection> addAll(Collection<TrainSection> attachments) {
        List<TrainSection> removed;
        ImmutableList<TrainSection> old;
        synchronized (this) {
            old = getSnapshot();
            clearAll();
            removed = null;
            for (TrainSection pt : attachments) {
                if(addInternal(pt)) {
                    pt.setDisplay(this);
                } else {
                    // The list of rejected items is created only on the first rejection.
                    if(removed == null) {
                        removed = Builders.createBuilder();
                    }
                    removed.add(pt);
                }
            }
            // The old snapshot is narrowed by filterRegistered while still inside the lock, before
            // it is released.
            old = filterRegistered(old);
        }
        // Rejected items are released before the old ones, and one contents-changed event follows
        // instead of per-item events.
        if (removed != null) {
            releaseAll(removed);
        }
        releaseAll(old);
        fireContentsChanged();
        return ImmutableList.copyOf(removed);
    }

    @Override
    public final boolean add(TrainSection pt) {
        boolean pick;
        synchronized (this) {
            pick = addInternal(pt);
            if (pick) {
                pt.setDisplay(this);
            }
        }
        if (pick) {
            fireItemAdded(pt);
        }
        return pick;
    }

    /**
     * Removes whichever item is registered under pt's name. The result is true only when that item
     * is pt itself. If another item held the name, that item is still removed and refreshed and
     * the removal is reported with pt, but false is returned.
     */
    @Override
    public final boolean remove(TrainSection pt) {
        SortableObject removed;
        synchronized (this) {
            removed = (TrainSection) removeByName(pt.getName());
        }
        if(removed!=null) {
            removed.refresh();
            fireItemRemoved(pt);
        }
        return removed==pt;
    }

    @Override
    public final String toString(){
        return "Actions";
    }

    @Override
    public final void onSectionRemoved(TrainSection item, SortableObject device) {
        // Each of these three callbacks does nothing without a client session; otherwise it sends
        // the item name with STOP, START or FINISH respectively.
        ClientSession provider = getClientSession();
        if (provider != null) {
            provider.getDispatcher().sendItem(getItemType(), item.getName(), EventType.STOP, device);
        }
    }

    @Override
    public final void onSectionAdded(TrainSection item, SortableObject device) {
        ClientSession provider = getClientSession();
        if (provider != null) {
            provider.getDispatcher().sendItem(getItemType(), item.getName(), EventType.START, device);
        }
    }

    @Override
    public final void onSectionRefreshed(TrainSection item) {
        ClientSession provider = getClientSession();
        if (provider != null) {
            provider.getDispatcher().sendNameOnly(getItemType(), item.getName(), EventType.FINISH);
        }
    }

    @Override
    public final void setState(TrainSection n, int state) {
        // Sends the state only when applyPendingCount reports a change and the server has connections.
        if (n.applyPendingCount(state)) {
            InfoServer server = getInfoServer();
            if (server != null && server.hasConnections()) {
                server.getResponder().sendIntValue(getItemType(), n.getName(), EventType.ACTION_CHANGED, state);
            }
        }
    }

    /**
     * Definition changes reach local listeners only; nothing is sent to the info server here.
     */
    @Override
    protected final void onDefinitionChanged(TrainSection item, PropertyKey property, Object old) {
        notifyListeners(l -> notifyItemDefinitionChanged(item, property, old, l));
        logger.finer("Action item definition changed.");
    }

    private void notifyItemDefinitionChanged(TrainSection item, PropertyKey property, Object old, ActionEventHandler listener) {
        listener.itemChanged(this, item, property, old);
    }

    protected final void fireItemRemoved(TrainSection pt) {
        notifyListeners(l -> notifyItemRemoved(pt, l));
        logger.finer("ActionItem removed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendNameOnly(getItemType(), pt.getName(), EventType.REMOVE);
        }
    }

    /**
     * Empties the registry, releases every item of the snapshot taken before clearing and fires
     * one contents-changed event.
     */
    @Override
    public final void clear() {
        ImmutableList<TrainSection> old = getSnapshot();
        clearAll();
        releaseAll(old);
        fireContentsChanged();
    }

    private void notifyItemRemoved(TrainSection pt, ActionEventHandler l) {
        l.itemRemoved(this, pt);
    }

    /**
     * Listeners hear of the item first. The info server then gets the full item with ADD, whereas
     * a removal sends only the name.
     */
    protected final void fireItemAdded(TrainSection pt) {
        notifyListeners(l -> notifyItemAdded(pt, l));
        logger.finer("ActionItem added.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendItem(getItemType(), pt.getName(), EventType.ADD, pt);
        }
    }

    private void notifyItemAdded(TrainSection pt, ActionEventHandler l) {
        l.itemAdded(this, pt);
    }

    private void notifyContentsChanged(ActionEventHandler l) {
        l.contentsChanged(this);
    }

    /**
     * Connected info clients receive the whole registry through sendSetAll rather than item by
     * item.
     */
    protected final void fireContentsChanged() {
        notifyListeners(l -> notifyContentsChanged(l));
        logger.finer("ActionItems contents changed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasConnections()) {
            server.getResponder().sendSetAll(getItemType(), this);
        }
    }




}
