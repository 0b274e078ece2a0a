package app.station;

import java.io.IOException;

/**
 * callback for I/O errors.
 */

public
interface ErrorHandler {
	
	/**
	 * The single abstract method lets BaseAccessory.getCallback return a method reference.
	 */
	public abstract void onError(IOException ioException);

}
