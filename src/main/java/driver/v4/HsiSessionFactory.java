package driver.v4;

import app.station.AbstractStatefulDevice;
import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;

/**
 * The controller for a control session.
 */
public final class HsiSessionFactory extends AbstractStatefulDevice {
	
	/**
	 * Creates a HSI connection.
	 * @param ctrl the parent controller
	 */
	public HsiSessionFactory(ControlHandler ctrl) {
		super(ctrl, 3);
	}
	
	@Override
	public int getMaxPacketSize() {
		return 512;
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream conn) {
		// Each connection gets a new session that takes its feedback set and error handler from
		// this factory.
		return new HsiSession(conn, this);
	}

}
