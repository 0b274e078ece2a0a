package app.signal;

import rail.app.core.model.ObservableTrain;
import rail.app.core.listener.TrainListener;

public final class SignalListener3 extends ListenerSet<ObservableTrain, TrainListener>
{
	public SignalListener3(TrainListener owner) {
		super(owner);
	}

	@Override
	public void onUpdate(ObservableTrain handler, TrainListener owner) {
		handler.addListener(owner);
	}

	@Override
	public void onRelease(ObservableTrain handler, TrainListener owner) {
		handler.removeListener(owner);
	}
}
