/*
 * Clock controls that, in a client session, send pause, time and configuration requests to the
 * server, and otherwise apply them locally. Each setter chooses the path by calling
 * getClientSession at call time, so the route can differ from one call to the next.
 */
package app.signal;

import app.io2.EventType;
import app.layout.model2.TimeConfig;

public final class TrainControl extends Controllable {

	public TrainControl(ComponentProvider provider) {
		super(provider);
	}

	@Override
	public void setPaused(boolean paused) {
		ClientSession session = getClientSession();
		if (session != null)
			session.getDispatcher().sendTimeFlag(EventType.PAUSE, paused);
		else
			applyPaused(paused);
	}

	@Override
	public void setTime(int count) {
		ClientSession session = getClientSession();
		if (session != null)
			session.getDispatcher().sendTimeValue(EventType.SET_TIME, count);
		else
			updateTime(count);
	}

	@Override
	public void setTimeConfig(TimeConfig config) {
		ClientSession session = getClientSession();
		if (session != null)
			session.getDispatcher().sendClock(EventType.SET_CONFIG, config);
		else
			applyTimeConfig(config);
	}

}
