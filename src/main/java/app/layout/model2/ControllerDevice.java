/*
 * A route slot over TrainSection and ActionEventHandler that can also set a section's state and
 * create sections from a name and a command.
 */
package app.layout.model2;

import app.event.listener.ActionEventHandler;


public interface ControllerDevice extends RouteSlot<TrainSection, ActionEventHandler> {
    
    public void setState(TrainSection section, int state);
    
    public TrainSection createItem(String name, String command, boolean appendToLayout);
}
