/*
 * Display contract on top of BaseView and Defaults. It receives scale, option sets for trains,
 * routes and signals, a link category, speed status and message text, and can be closed.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.model.Category;
import app.model.Scale;
import app.model.SpeedControl;

public interface RailwayView extends BaseView, Defaults {

    void setDisplayConfig(Scale scale);

    void setTrains(BitEnumSet<ControlOption> trainOptions);

    void setLinks(Category category);

    void setRoutes(BitEnumSet<CarControlOption> signal);

    void setSignals(BitEnumSet<TrainControlOption> signalAction);

    void setStatus(SpeedControl status);

    void setMessage(String message);

    void close();
}
