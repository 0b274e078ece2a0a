package app.signal;

import app.layout.model2.Direction;
import app.layout.model2.LocomotiveType;
import app.layout.model2.TaskScheduler;
import app.layout.model2.Train;

/**
 * Locomotive manager that owns a single-thread scheduler named "Locomotive scheduler" and creates
 * each train as a new TrackLocation.
 */
public final class LocomotiveContext extends LocomotiveManager {
    private final TaskScheduler scheduler;

    public LocomotiveContext(ComponentProvider internalService) {
        super(internalService);
        scheduler = ThreadScheduler.ofName("Locomotive scheduler");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void close() {
        // Stops the scheduler before the parent close runs, so scheduled locomotive tasks end
        // before the rest of the manager closes.
        scheduler.shutdown();
        super.close();
    }

    @Override
    public Train create(String name, String label, LocomotiveType locomotiveType, boolean onTrack, Direction direction) {
        return new TrackLocation(name, label, locomotiveType, onTrack, direction);
    }
}
