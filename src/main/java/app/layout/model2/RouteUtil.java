package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.diagram.view.ElementHolder;
import app.diagram.view.LaneModel;
import app.diagram.view.LaneTarget;
import app.diagram.view.Prioritized;
import app.diagram.view.SelectableLayer;
import app.diagram.view.TrackElement;
import c.a.n.e.table.Crossing;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.HashNode;
import c.a.n.e.table.ShiftTable;
import c.a.n.e.table.TrackNode;
import c.a.n.e.table.TransferTable;
import c.a.n.e.table.Turnout;
import c.a.n.e.table.Turntable;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers for collecting route states
 */
public class RouteUtil {
    private final static Logger Logger = java.util.logging.Logger.getLogger(RouteUtil.class.getName());

    private RouteUtil() {
        super();
    }

    /**
     * Collect the accessory states along the path from the start node up to the root
     *
     * @param elements    rebuilt list (cleared)
     * @param start       start node
     * @param destination track section passed on to turntables
     */
    public static void collectRoutes(ListDeque<BlockPosition> elements, GroupNode start, TrackSection destination) {
        // Only ancestors are inspected; the first step moves to the parent, so the start node's
        // own state is never collected.
        TrackNode elem = start;
        Block accessory;
        // The list is cleared first, so it holds only this path's states even when nothing along
        // the path matches.
        elements.clear();
        for (; ; ) {
            TrackNode e0 = elem;
            // e0 keeps the child we came from; each table chooses its state by the child that
            // leads back to the start.
            elem = e0.getParent();
            // Reaching the root is the only way out of the loop; every other branch goes on
            // climbing.
            if (null == elem)
                return;
            else if (elem instanceof Turnout) {
                Turnout table = (Turnout) elem;
                accessory = table.getTurnout();
                if (accessory != null) {
                    SectionSpec spec = table.getStateFor(e0);
                    // Ensure that we got it
                    if (!spec.isEmpty()) {
                        // addFirst while walking upward leaves the list ordered from the root down
                        // to the start node.
                        elements.addFirst(new BlockPosition(accessory, spec));
                        continue;
                    } else if (Logger.isLoggable(Level.WARNING))
                        Logger.warning("Could not find path for turnout: " + accessory.getName());
                }
            } else if (elem instanceof HashNode) {
                HashNode holder = (HashNode) elem;
                SignalSource accessory2 = holder.currentNode();
                if (accessory2 != null) {
                    // The holder's state is added as is whenever a current node exists, with no
                    // emptiness check like the table branches have.
                    AccessoryState value = holder.getSpec();
                    elements.addFirst(new BlockPosition(accessory2, value));
                }
                continue;
            } else if (elem instanceof Turntable) {
                Turntable table = (Turntable) elem;
                accessory = table.getTurntable();
                if (accessory != null) {
                    // Turntables are the only tables here that also receive the destination when
                    // choosing their position.
                    TurntablePosition spec = table.connectionTo(destination, e0);
                    if (!spec.isHidden()) {
                        elements.addFirst(new BlockPosition(accessory, spec));
                        continue;
                    } else if (Logger.isLoggable(Level.WARNING))
                        Logger.warning("Could not find path for turntable: " + accessory.getName());
                }
            } else if (elem instanceof TransferTable) {
                TransferTable t1 = (TransferTable) elem;
                accessory = t1.currentNode();
                if (accessory != null) {
                    app.layout.model2.TransferTable spec = t1.lookup(e0);
                    // Ensure that we got it
                    if (!spec.isHidden()) {
                        elements.addFirst(new BlockPosition(accessory, spec));
                        continue;
                    } else if (Logger.isLoggable(Level.WARNING))
                        Logger.warning("Could not find path for transfer table: " + accessory.getName());
                }
            } else if (elem instanceof ShiftTable) {
                ShiftTable shift = (ShiftTable) elem;
                accessory = shift.currentNode();
                if (accessory != null) {
                    ShiftTableState spec = shift.lookup(e0);
                    // Ensure that we got it
                    if (!spec.isHidden()) {
                        elements.addFirst(new BlockPosition(accessory, spec));
                        continue;
                    } else if (Logger.isLoggable(Level.WARNING))
                        Logger.warning("Could not find path for shift table: " + accessory.getName());
                }
            } else
                // Not interested in anything else
                continue;
        }
    }

    /**
     * Collect the crossing states along the path from the start node up to the root
     *
     * @param start start node
     * @return crossing states
     */
    public final static ImmutableList<ElementPair> collectEntries(GroupNode start) {
        ImmutableList<ElementPair> links = ImmutableList.empty();
        Crossing table;
        Junction2 block;
        // As in collectRoutes, the start node itself is skipped and the walk begins at its parent.
        TrackNode p = start;
        for (; ; ) {
            // Pick up a 'crossing' element
            p = p.getParent();
            if (null == p)
                // End of chain
                return links;

            else if ((p instanceof Crossing)
                    && ((block = (table = (Crossing) p).getCrossingModel()) != null)) {
                CrossingState state = table.getCrossingState();
                // Prepending while climbing gives root-first order; crossings without a model add
                // nothing, and an empty result is returned when none are found.
                links = links.prepend(new ElementPair(block, state));
            }
        }
    }

    public static GroupNode takeRoute(TrackSection destination, ListDeque<GroupNode> starts,
                                      ListDeque<BlockPosition> output) {
        // See whether we have match
        if (starts.isEmpty())
            return null;

        // Sorts the caller's deque in place, so starts keeps the new order after this returns.
        starts.sortNatural();
        // Take start element
        GroupNode start = starts.firstElement();
        // Collect all states
        RouteUtil.collectRoutes(output, start, destination);
        // On an empty starts deque the method returns null before this point, and output is left
        // exactly as it was.
        return start;
    }

    /**
     * Pass the element to a holder of a matching kind
     *
     * @param e         element to pass
     * @param component holder to receive it
     * @return result of the holder, {@code false} for incompatible kinds
     */
    public static boolean passElement(Prioritized e, ElementHolder<?> component) {
        // Raw type so setElement accepts the item; the instanceof checks above decide that the
        // holder and element kinds match.
        final ElementHolder p;
        final Prioritized item;
        // Enquire about type
        if (e instanceof TrackElement) {
            // Track elements need a selectable layer
            if (!(component instanceof SelectableLayer))
                return false;

            // Select the item
            p = (ElementHolder) component;
            item = (TrackElement) e;

        } else if (e instanceof LaneModel) {
            // Lane models need a lane target
            if (!(component instanceof LaneTarget))
                return false;

            // Select the item
            p = (ElementHolder) component;
            item = (LaneModel) e;
        } else
            return false;

        // Set the element to the slot
        return p.setElement(item);
    }
}
