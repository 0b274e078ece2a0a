/*
 * Creates and observes TrainType drivers, and adds a factory method that builds one from an image,
 * a name and a lock flag.
 */
package app.layout.model2;

import app.event.listener.TrainTypeListener;

public interface DriverFactory extends ObjectFactory<TrainType, TrainTypeListener>, EventListener<TrainType, TrainProperty, TrainTypeListener> {

    TrainType createDriver(String image, String name, boolean locked);

}
