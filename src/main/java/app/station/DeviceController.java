package app.station;

import app.layout.model2.InterfaceDevice;

import java.io.IOException;

public interface DeviceController extends ControlHandler {
	void send(InterfaceDevice message);

	/**
	 * Only start and stop declare IOException. The message methods and reset do not.
	 */
	void start() throws IOException;

	void reset();

	void dispatch(InterfaceDevice command);

	void stop() throws IOException;
}
