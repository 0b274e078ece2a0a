/*
 * Contract for controlling trains as RollingStock: setting control and reservations, assigning
 * blocks, changing direction, applying block actions, starting, stopping and finishing runs,
 * setting desired speed, and creating a Locomotive session. It is also an EventListener over
 * RollingStock with TrainVisitor listeners.
 */
package app.signal;

import app.layout.model2.Direction;
import app.layout.model2.EventListener;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive4;
import app.layout.model2.PropertyKey4;
import app.layout.model2.RollingStock;
import app.layout.model2.SignalFactory2;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrainBlockChange;
import app.layout.model2.VehicleControl;
import app.layout.model2.BlockReservation;
import app.pathing.RouteInfo;
import app.event.listener.TrainVisitor;

public interface Locomotive3 
	extends SignalFactory2, EventListener<RollingStock, PropertyKey4, TrainVisitor>
{
	public abstract void setControlSafe(RollingStock train, VehicleControl classic);
	public abstract void setReservationSafe(RollingStock train, RouteInfo block);
	public abstract void setBlocks(RollingStock train, BlockReservation blocks);
	public abstract void setDirection(RollingStock train, Direction direction);
	public abstract void applyAction(RollingStock train, TrainBlockChange action, Locomotive4 panel, VehicleControl classic);
	public abstract void start(RollingStock train, VehicleControl classic);
	public abstract void stop(RollingStock train);
	public abstract Locomotive createSession(RollingStock trainRoute, TrackConnection trainLength, VehicleControl classic, boolean autoContinue);
	public abstract void setDesiredSpeed(RollingStock train, float length, float feedbackOffsets);
	/**
	 * Takes no train, so it applies to the implementation as a whole rather than to one train.
	 */
	public abstract void setEnabled(boolean enabled);
	public abstract void finish(RollingStock train);
	/**
	 * Redeclared so that the train registry's add overrides both inherited declarations.
	 */
	@Override
	boolean add(RollingStock train);
}
