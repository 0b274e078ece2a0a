/*
 * Concrete feedback registry that owns a named thread scheduler, shut down on close before the
 * base close, and builds LimitedSpeedTrain feedbacks.
 */
package app.signal;

import app.io2.EventType;
import app.layout.model2.AddressChain;
import app.layout.model2.FeedbackType;
import app.layout.model2.Signal3;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimedValue;

/**
 * Feedback manager with its own task scheduler.
 * 
 */

public final class SchedulerFeedbackManager extends FeedbackManager {

	private final TaskScheduler scheduler;

	/**
	 * Creates a new feedback manager.
	 * 
	 * @param context a context for accessing components
	 */

	public SchedulerFeedbackManager(ComponentProvider context) {
		super(context);
		scheduler = ThreadScheduler.ofName("Feedback scheduler");
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Signal3 createFeedback(String name, String label, FeedbackType type) {
		return new LimitedSpeedTrain(name, label, type);
	}

	@Override
	public void close() {
		scheduler.shutdown();
		super.close();
	}

	/**
	 * Walks the feedback's whole address chain and reads each address's current bit from the
	 * module manager. Each read that changes the feedback's aspect is broadcast with occupied
	 * false, while addresses without a page or outside its range give null and are skipped.
	 */
	@Override
	protected void onFeedbackWired(Signal3 feedback) {
		FeedbackModuleManager manager = getFeedbackModuleOf(feedback);
		if (manager != null)
			for (AddressChain chain = feedback.getAddressChain(); chain != null; chain = chain.getNext()) {
				TimedValue tick = manager.getFeedbackById(chain.getAddress());
				if (tick != null && feedback.requestAspect(tick, false)) {
					InfoServer server = getInfoServer();
					if (server != null && server.hasConnections())
						server.getResponder().sendFeedbackBool(feedback, EventType.FEEDBACK_STATE_CHANGED, tick, Boolean.FALSE);
				}
			}
	}

}
