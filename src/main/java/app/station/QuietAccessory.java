/*
 * An AbstractAccessory whose refresh2, setObserver and close do nothing. The constructor builds
 * its model from the command station type, and I/O errors are only logged as warnings.
 */
package app.station;

import java.io.IOException;
import java.util.logging.Logger;

public final class QuietAccessory extends AbstractAccessory {
	
	private static final Logger	LOGGER	= Logger.getLogger(SessionManager.class.getName());

	public QuietAccessory(String name, String comment, CommandStation type, boolean active) {
		super(name, comment, type, active);
		this.createModel(type);
	}
	
	@Override
	public void refresh2() {
		//no-op
	}

	@Override
	public void setObserver(EventListener observer) {
		//no-op because it must be quiet
	}

	@Override
	public void close() {
		//no-op
	}

	@Override
	public void onError(IOException ioException) {
		LOGGER.warning(ioException.getMessage());
	}

}
