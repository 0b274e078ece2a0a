package app.station;

import app.layout.model2.LayoutEditor;
import app.signal.InterfaceListener;

import java.io.IOException;

public interface ControlHandler extends Accessory {

	InterfaceListener getController();

	LayoutEditor getLayoutEditor();

	/**
	 * Delivers a response.
	 * @param specs the response properties
	 */
	void onResponse(Specifics specs);

	/**
	 * Reports an I/O failure in place of a response.
	 */
	void onError(IOException ex);
}
