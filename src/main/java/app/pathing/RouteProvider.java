/*
 * Defines what a vehicle's router must offer: for each device a lane and a waiting chance,
 * position updates, a readiness check and closing.
 */
package app.pathing;

import app.layout.model2.RailDevice;
import app.layout.model2.WaitingChance;
import app.signal.Lane;

public interface RouteProvider {
    public Lane laneFor(RailDevice node);

    public WaitingChance waitingFor(RailDevice node);

    public void close();

    public void update(RailDevice node);

    public boolean isReady();
}
