/*
 * Tracks the vehicles that another device has taken control of, as a list reference that each
 * change replaces. setControlled and arr synchronize on the instance, and forEach and iterator
 * obtain the current reference through arr. They then iterate outside the lock, so they walk
 * whichever list was current when they started.
 */
package app.loco;

import app.collect.immutable.ImmutableList;
import app.layout.model2.RouteView;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ControlledVehicles implements Iterable<RouteView> {
    private static final Logger log = Logger.getLogger(ControlledVehicles.class.getName());

    /**
     * Only reassigned, never changed in place in this class; starts empty.
     */
    private ImmutableList<RouteView> vehicles = ImmutableList.empty();

    private synchronized ImmutableList<RouteView> arr() {
        return vehicles;
    }

    @Override
    public void forEach(final Consumer<? super RouteView> consumer) {
        arr().forEach(consumer);
    }

    public synchronized void setControlled(final RouteView v, final boolean controlled) {
        final int idx = vehicles.indexOf(v);
        // Duplicates are ignored: adding a vehicle already present, or removing one that is
        // absent, returns before the list or the log changes.
        if (controlled) {
            if (idx >= 0) {
                return;
            }
            vehicles = vehicles.withAppended(v);
            if (log.isLoggable(Level.INFO)) {
                log.info("Vehicle '" + v.getName() + "' is being controlled by another device");
            }
        } else {
            if (idx < 0) {
                return;
            }
            vehicles = vehicles.removeAt(idx);
            if (log.isLoggable(Level.INFO)) {
                log.info("Vehicle '" + v.getName() + "' has been released by another device");
            }
        }
    }

    @Override
    public Iterator<RouteView> iterator() {
        return arr().iterator();
    }

    @Override
    public String toString() {
        return "Controlled=" + arr();
    }

}
