/*
 * Runs a track route whose active state follows feedback signals. feedbackHandler passes changes
 * of the configured feedbacks to onFeedbackActivated, which picks one of four actions.
 * accessoryHandler keeps the route's items in step when their blocks change or are released.
 * activator applies the item positions, using the route's rhythm as its delay. Turning the route
 * on or off goes through applyState, which asks the reservation manager (getSettings) for
 * permission and then reports the new state to the owning container, or to the route itself when
 * no container is attached.
 */
package app.signal;

import app.event.listener.OptionListener;
import app.event.listener.SignalObserver;
import app.layout.model2.ActivationHandler;
import app.layout.model2.Block;
import app.layout.model2.BlockPosition;
import app.layout.model2.DecoderProperty;
import app.layout.model2.PropertyType;
import app.layout.model2.RouteOption;
import app.layout.model2.Signal3;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimedValue;
import app.layout.model2.ToggleSubject;
import app.layout.model2.TrackRouteState;
import app.pathing.ItemObserver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TrackRoute extends TrackRouteBase {

	private static final Logger logger29 = Logger.getLogger(TrackRoute.class.getName());
	
	private final ActivationHandler activator;
	private final TrainAttachment feedbackHandler;
	private final ItemListenerAdapter accessoryHandler;
	
	public TrackRoute(String id, String name) {
		super(id, name);
		
		final TrackRoute route = this;
		// The callback reports each subject the activator updates. onFeedbackUpdate ignores it
		// while the route is active.
		this.activator = new ActivationHandler((subject, active) -> {
			route.onFeedbackUpdate(subject, active);
		}) {
			@Override
			protected int getDelay() {
				return TrackRoute.this.getRhythm();
			}

			@Override
			protected boolean isSetAlways() {
				return TrackRoute.this.hasFlag(RouteOption.SET_ALWAYS);
			}
		};
		// Nonzero feedback values count as active. A released signal is cleared from whichever
		// feedback slot holds it.
		this.feedbackHandler = new TrainAttachment(new SignalObserver() {
			@Override
			public void onFeedbackChanged(Signal3 signal, TimedValue value) {
				TrackRoute.this.onFeedbackActivated(signal, value.isNonZero());
			}

			@Override
			public void released(Signal3 signal) {
				TrackRoute.this.clearFeedback(signal);
			}
		});
		this.accessoryHandler = new ItemListenerAdapter(new OptionListener() {
			@Override
			public void propertyChanged(Block block, DecoderProperty property, Object value) {
				// Only property changes that isTypeOrEntity accepts rewrite the route's items. All
				// others are ignored.
				if(property.isTypeOrEntity()) {
					TrackRoute.this.onAccessoryChanged(block);
				}
			}

			@Override
			public void released(Block block) {
				TrackRoute.this.onAccessoryRemoved(block);
			}
		});
	}

	/**
	 * Does nothing when already active. The activator starts only if applyState accepted the new
	 * state, so a refused reservation leaves the route inactive and nothing is applied.
	 */
	private void activate() {
		if(!this.getStatus().isActive()) {
			if(this.applyState(TrackRouteState.ACTIVE)) {
				this.activator.start(this.getScheduler(), this.getRoute().getItems());
			}
		}
	}
	
	private void onFeedbackUpdate(ToggleSubject subject, boolean active) {
		if(active && !this.getStatus().isActive()) {
			this.notifyItems(this.getRoute());
		}
	}

	/**
	 * The activator is stopped before the state drops to inactive. With RESET_INITIAL, releaseAll
	 * runs 250 later on the scheduler, or right away when there is no scheduler.
	 */
	private void deactivate() {
		if(this.getStatus().isActive()) {
			this.activator.stop();
			this.applyState(TrackRouteState.INACTIVE);
			if(this.hasFlag(RouteOption.RESET_INITIAL)) {
				TaskScheduler scheduler = this.getScheduler();
				if(scheduler != null) {
					scheduler.schedule(this::releaseAll, 250L);
				} else {
					this.releaseAll();
				}
			}
		}
	}

	private void notifyItems(Iterable<BlockPosition> positions) {
		ItemObserver observer = this.getSettings();
		if(observer != null) {
			observer.onAttach(positions);
		}
	}

	/**
	 * A route attached to a container has its state set through container.putItem. That also
	 * informs any connected info server.
	 */
	private void notifyState(TrackRouteState state) {
		TrainTracker container = this.getController();
		if(container == null) {
			this.updateStatus(state);
		} else {
			container.putItem(this, state);
		}
	}

	/**
	 * Needs a reservation manager, and both canDetach and canAttach must return true for the
	 * positions. Without a manager the answer is always false.
	 */
	private boolean canApplyItems(Iterable<BlockPosition> positions) {
		ItemObserver observer = this.getSettings();
		return observer == null? false : (!observer.canDetach(positions)? false : observer.canAttach(positions));
	}
	
	/**
	 * Activation is refused when the items cannot be applied. Deactivation always succeeds and
	 * first hands the items to the manager's onAttach.
	 */
	private boolean applyState(TrackRouteState state) {
		app.layout.model2.TrackRoute items = this.getRoute();
		if(state.isActive()) {
			if(!this.canApplyItems(items)) {
				return false;
			}
		} else {
			this.notifyItems(items);
		}

		this.notifyState(state);
		return true;
	}
	
	private void changeFeedbacks(Signal3 oldFeedback, Signal3 newFeedback) {
		this.feedbackHandler.replace(oldFeedback, newFeedback);
	}

	private void changeAccessories(app.layout.model2.TrackRoute oldItems, app.layout.model2.TrackRoute newItems) {
		if(this.accessoryHandler.updateFromSets(oldItems, newItems, null)) {
			Logger logger = logger29;
			if(logger.isLoggable(Level.FINER)) {
				logger.finer("Accessories changed for track route " + this.getName());
			}
		}
	}

	void onAccessoryRemoved(Block block) {
		app.layout.model2.TrackRoute items = this.getRoute();
		if(items.hasItemFor(block)) {
			this.setRoute(items.withoutItemsFor(block));
		}
	}

	void onAccessoryChanged(Block block) {
		app.layout.model2.TrackRoute items = this.getRoute();
		if(items.hasItemFor(block)) {
			this.setRoute(items.withItemUpdated(block));
		}
	}

	public void startIfReady() {
		app.layout.model2.TrackRoute items = this.getRoute();
		if(this.canApplyItems(items)) {
			this.activator.start(this.getScheduler(), items.getItems());
		}
	}

	void clearFeedback(Signal3 signal) {
		// Both checks run, so a signal used as both release and activate feedback clears both
		// slots.
		if(signal == this.getReleaseFeedback()) {
			this.setReleaseFeedback(null);
		}

		if(signal == this.getActivateFeedback()) {
			this.setActivateFeedback(null);
		}

	}

	/**
	 * Decision table, traced from the branches below. The route is active and the release feedback
	 * turns on: -1. The route is inactive, the release feedback turns off and the activate
	 * feedback is locked: 2. The route is inactive and the release feedback, which is also the
	 * activate feedback, turns on: 3. The route is inactive, the activate feedback turns on, and
	 * the release feedback is null or unlocked: 1. For example, a route with separate feedbacks A
	 * and B that is active while B turns off gets 0, so nothing happens.
	 */
	void onFeedbackActivated(Signal3 signal, boolean active) {
		Signal3 releaseFeedback = this.getReleaseFeedback();
		Signal3 activateFeedback = this.getActivateFeedback();
		TrackRouteState state = this.getStatus();
		// -1: release, 1: activated by activate feedback, 2: activated by release feedback, 3: apply again
		int action = 0;
		if(releaseFeedback == signal) {
			if(state.isActive()) {
				action = active?-1:0;
			} else if(!active) {
				action = activateFeedback != null?(activateFeedback.isLocked()?2:0):0;
			} else {
				action = releaseFeedback == activateFeedback?3:0;
			}
		} else {
			action = activateFeedback == signal && !state.isActive() && active && (releaseFeedback == null || !releaseFeedback.isLocked())?1:0;
		}
		
		Logger logger;
		StringBuilder builder;
		String text;
		switch(action) {
		case -1:
			this.deactivate();
			logger = logger29;
			if(logger.isLoggable(Level.FINER)) {
				builder = new StringBuilder();
				builder.append("Route '")
					.append(this.getName())
					.append("\' released by release feedback ");
				text = signal.getName();
				logger.finer(builder.append(text).toString());
			}
			break;
		case 1:
			this.activate();
			logger = logger29;
			if(logger.isLoggable(Level.FINER)) {
				builder = new StringBuilder();
				builder.append("Route '")
					.append(this.getName())
					.append("\' activated by activate feedback ");
				text = signal.getName();
				logger.finer(builder.append(text).toString());
			}
			break;
		case 2:
			this.activate();
			logger = logger29;
			if(logger.isLoggable(Level.FINER)) {
				builder = new StringBuilder();
				builder.append("Route \'")
					.append(this.getName())
					.append("\' activated by release feedback ");
				text = signal.getName();
				logger.finer(builder.append(text).toString());
			}
			break;
		// Reapplies the items without changing the route state.
		case 3:
			this.startIfReady();
		}

	}

	@Override
	protected void onValueChanged(PropertyType type, Object oldValue) {
		// Feedback properties rewire feedbackHandler. An item change rewires accessoryHandler, and
		// an active route hands over its old items and is reported inactive. The base is notified
		// only after this.
		if(type.isFeedback()) {
			this.changeFeedbacks((Signal3)oldValue, this.getValue2(type, Signal3.class));
		} else if(type == PropertyType.ITEMS) {
			app.layout.model2.TrackRoute oldItems = (app.layout.model2.TrackRoute)oldValue;
			this.changeAccessories(oldItems, this.getRoute());
			if(this.getStatus().isActive()) {
				this.notifyItems(oldItems);
				this.notifyState(TrackRouteState.INACTIVE);
			}
		}

		super.onValueChanged(type, oldValue);
	}
	
	public void releaseAll() {
		for(BlockPosition position : this.getRoute()) {
			// Only positions whose accessory accepts their state (isReachable) are reset to the
			// accessory's first state.
			if(position.isReachable()) {
				position.alignToFirst();
			}
		}

	}

	@Override
	public void refresh() {
		if(this.getStatus().isActive()) {
			this.deactivate();
		}
		
		this.feedbackHandler.clear();
		this.accessoryHandler.clear();
		super.refresh();
	}
	
	@Override
	public void setRouteState(TrackRouteState state) {
		// Calls with the current state do nothing, and any active state goes through activate.
		if(this.getStatus() != state) {
			if(state.isActive()) {
				this.activate();
			} else {
				this.deactivate();
			}
		}

	}
}
