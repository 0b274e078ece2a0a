/*
 * A control handler that also keeps a collection of interface devices and has start, reset and
 * stop steps. Start and stop may throw IOException.
 */
package app.station;

import app.layout.model2.InterfaceDevice;

import java.io.IOException;

public interface DeviceController extends ControlHandler {
	void addDevice(InterfaceDevice device);

	void start() throws IOException;

	void reset();

	void removeDevice(InterfaceDevice device);

	void stop() throws IOException;
}
