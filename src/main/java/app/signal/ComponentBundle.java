/*
 * Holds the references to twenty-one collaborators handed in at construction and returns them
 * unchanged through getters, with no other behaviour. Fields are final and there is no setter, so
 * a bundle's collaborators cannot be swapped later. Callers pick a collaborator by its type; the
 * getter and field names do not follow the type names, for example getSignals returns the
 * TrainTracker and getNodes the SignalHandler.
 */
package app.signal;

import app.layout.model2.InterfaceService;
import app.layout.model2.ProjectStore;
import app.layout.model2.RouteSettings;

public final class ComponentBundle {
    private final ProjectStore network;
    private final InterfaceService timetable;
    private final RouteSettings clock;
    /**
     * Fully qualified because this package declares its own LayoutListener type, held separately
     * in markers.
     */
    private final app.layout.model2.LayoutListener rules;
    private final InterfaceListener sensors;
    private final SignalListener switches;
    private final RailEventListener listener;
    private final TrainTracker signals;
    private final LocomotiveHandler speeds;
    private final LocomotiveListener trains;
    private final Locomotive3 blocks;
    private final ItemContract labels;
    /**
     * The same-package LayoutListener, a different type from the model2 one held in rules.
     */
    private final LayoutListener markers;
    private final TrackRouteFeedbackListener routes;
    private final TrackRouteListener sections;
    private final TrainRouteHandler timers;
    private final TrainListener2 laneService;
    private final RelayListener links;
    private final ShiftTableView meters;
    private final SignalListener2 paths;
    private final SignalHandler nodes;

    /**
     * Arguments are stored positionally with no null checks, so a getter returns null whenever
     * null was passed for its slot.
     */
    public ComponentBundle(
            ProjectStore network,
            InterfaceService timetable,
            RouteSettings clock,
            app.layout.model2.LayoutListener rules,
            InterfaceListener sensors,
            SignalListener switches,
            RailEventListener listener,
            TrainTracker signals,
            LocomotiveHandler speeds,
            LocomotiveListener trains,
            Locomotive3 blocks,
            ItemContract labels,
            LayoutListener markers,
            TrackRouteFeedbackListener routes,
            TrackRouteListener sections,
            TrainRouteHandler timers,
            TrainListener2 laneService,
            RelayListener links,
            ShiftTableView meters,
            SignalListener2 paths,
            SignalHandler nodes) {
        this.network = network;
        this.timetable = timetable;
        this.clock = clock;
        this.rules = rules;
        this.sensors = sensors;
        this.switches = switches;
        this.listener = listener;
        this.signals = signals;
        this.speeds = speeds;
        this.trains = trains;
        this.blocks = blocks;
        this.labels = labels;
        this.markers = markers;
        this.routes = routes;
        this.sections = sections;
        this.timers = timers;
        this.laneService = laneService;
        this.links = links;
        this.meters = meters;
        this.paths = paths;
        this.nodes = nodes;
    }

    public RailEventListener getListener() {
        return listener;
    }

    public LocomotiveListener getTrains() {
        return trains;
    }

    public LocomotiveHandler getSpeeds() {
        return speeds;
    }

    public RelayListener getLinks() {
        return links;
    }

    public ShiftTableView getMeters() {
        return meters;
    }

    public SignalHandler getNodes() {
        return nodes;
    }

    public SignalListener getSwitches() {
        return switches;
    }

    public ProjectStore getNetwork() {
        return network;
    }

    public InterfaceListener getSensors() {
        return sensors;
    }

    public SignalListener2 getPaths() {
        return paths;
    }

    public TrainListener2 getLaneService() {
        return laneService;
    }

    public TrackRouteListener getSections() {
        return sections;
    }

    /**
     * Returns the model2 LayoutListener; getMarkers returns the same-package one.
     */
    public app.layout.model2.LayoutListener getRules() {
        return rules;
    }

    public InterfaceService getTimetable() {
        return timetable;
    }

    public TrackRouteFeedbackListener getRoutes() {
        return routes;
    }

    public RouteSettings getClock() {
        return clock;
    }

    public TrainTracker getSignals() {
        return signals;
    }

    public Locomotive3 getBlocks() {
        return blocks;
    }

    public ItemContract getLabels() {
        return labels;
    }

    public LayoutListener getMarkers() {
        return markers;
    }

    public TrainRouteHandler getTimers() {
        return timers;
    }
}
