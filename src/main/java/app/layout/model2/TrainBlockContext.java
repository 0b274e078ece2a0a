/*
 * Route view that also holds a train, a reservation side, a category graph and an action set, each
 * with a getter and a setter.
 */
package app.layout.model2;

import app.model.Category;

public interface TrainBlockContext extends RouteView {

    void setTrain(RollingStock train);

    RollingStock getTrain();

    VehicleSide getReservation();

    Category getGraph();

    void setReservation(VehicleSide reservation);

    void setGraph(Category graph);

    ActionSet getLayout();

    void setLayout(ActionSet layout);
}
