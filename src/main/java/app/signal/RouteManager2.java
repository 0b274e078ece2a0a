/*
 * Caches RouteController2 objects keyed by TrackPiece2 and drives them through start, finish and
 * stop. start builds a controller on demand only when isRunning() allows it; otherwise it sets the
 * section to automatic mode. When no controller is cached, engage and deactivate stop the
 * section's vehicle instead.
 */
package app.signal;

import app.layout.model2.Locomotive2;
import app.pathing.RouteController2;
import app.layout.model2.VehicleControl;
import app.layout.model2.TrackPiece2;
import app.layout.model2.LayoutEditor;

import java.util.Iterator;
import java.util.logging.Logger;

public final class RouteManager2 extends RouteExecutor<TrackPiece2> {

    private static final Logger LOG = Logger.getLogger(RouteManager2.class.getName());

    /**
     * Missing entries are built through createRoute with the inherited executor and listener.
     */
    private final ItemCache<TrackPiece2, RouteController2> cache = new ItemCache<TrackPiece2, RouteController2>() {

        @Override
        protected RouteController2 createItem(TrackPiece2 key) {
            return createRoute(key);
        }

    };
    private final LayoutEditor licence;

    public RouteManager2(LayoutEditor licence) {
        this.licence = licence;
    }

    public void stopAll() {
        // drainAll empties the cache, and each controller it returns is stopped.
        Iterator<RouteController2> iter = this.cache.drainAll().iterator();
        while (iter.hasNext()) {
            RouteController2 job = iter.next();
            job.stop();
        }
    }

    final RouteController2 createRoute(TrackPiece2 section) {
        return new RouteController2(this.executor, this.licence, section, this.listener);
    }

    public void engage(TrackPiece2 section) {
        RouteController2 job = this.cache.getItem(section);
        if (job != null) {
            // An existing controller is finished here, not stopped.
            job.finish();
        }
        else {
            VehicleUtils.stopVehicle(section);
        }
    }

    public void disengage(TrackPiece2 section) {
        // Removes the entry before stopping it; a missing section does nothing, whereas deactivate
        // stops the vehicle and keeps the entry.
        RouteController2 job = this.cache.removeItem(section);
        if (job != null) {
            job.stop();
        }
    }

    public void start(TrackPiece2 section, Locomotive2 locomotive, VehicleControl lock) {
        if (!this.isRunning()) {
            LOG.config("Route cannot be started, because not allowed by license");
            VehicleUtils.applyAutomaticMode(section);
            return;
        }
        RouteController2 job = this.cache.getOrCreate(section);
        // getOrCreate may still yield null, and then nothing is started.
        if (job != null) {
            job.start(locomotive, lock);
        }
    }

    public void deactivate(TrackPiece2 section) {
        RouteController2 job = this.cache.getItem(section);
        if (job != null) {
            job.stop();
        }
        else {
            VehicleUtils.stopVehicle(section);
        }
    }

}
