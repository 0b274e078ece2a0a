/*
 * Message handler whose stored state is a FeedbackSet built from the saved S88 module count.
 * getState and setState convert between that integer option and the set, and createHandler opens a
 * VersionReply session that reads this state.
 */
package calnevan.protocol;

import app.p50x.AbstractMessageHandler;
import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import app.station.Stateful;
import driver.v4.FeedbackSet;

public final class S88Node extends AbstractMessageHandler implements Stateful {

	public S88Node(ControlHandler controller) {
		super(controller);
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream stream) {
		return new VersionReply(stream, this);
	}


	@Override
	public final FeedbackSet getState() {
		return FeedbackSet.of(
						getIntValue(ConfigVariable.S88_MODULE_COUNT, 0), 3);
	}


	@Override
	public final void setState(FeedbackSet undef) {
		setIntOption(ConfigVariable.S88_MODULE_COUNT, undef.getBits(), 0);
	}

}
