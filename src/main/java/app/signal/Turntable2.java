/*
 * Moves a turntable from its current position (getHead) toward its target (getTail). A fixed-delay
 * task steps the index one connection at a time in the target's direction. Feedbacks can cut the
 * move short or finish it: feedbackDispatcher passes active feedback signals to onFeedbackChanged
 * and released ones to updateEndState. Those signals are either the end-state feedback
 * (getLocation) or a feedback on one of the ring's connections (getOptions). pendingTask holds at
 * most one step task, and replacing it cancels the previous one, so a new target or applyState
 * never leaves two tasks stepping at once.
 */
package app.signal;

import app.event.listener.SignalObserver;
import app.layout.model2.CancelCallback;
import app.layout.model2.CellRing;
import app.layout.model2.Connection;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DecoderType2;
import app.layout.model2.ObjectType;
import app.layout.model2.Signal3;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimedValue;
import app.layout.model2.TurntablePosition;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Turntable2 extends TurntableDevice {

	private static final Logger logger30 = Logger.getLogger(Turntable2.class.getName());
	
	/**
	 * Current step task, or null. Only setPendingTask writes it.
	 */
	private final AtomicReference<CancelCallback> pendingTask = new AtomicReference<>();
	private final TrainAttachment feedbackDispatcher;
	
	protected Turntable2(String id, String name, DecoderType2 type, TurntablePosition position) {
		super(id, name, type, position);
		this.feedbackDispatcher = new TrainAttachment(new SignalObserver() {
			@Override
			public void onFeedbackChanged(Signal3 signal, TimedValue value) {
				// Only nonzero values are passed on; a feedback turning off is ignored here.
				if(value.isNonZero()) {
					Turntable2.this.onFeedbackChanged(signal);
				}
			}

			@Override
			public void released(Signal3 signal) {
				Turntable2.this.updateEndState(signal);
			}
		});
	}

	/**
	 * Returns true when the connection's feedback exists and is locked. If it sits on another
	 * index than the target, the move is redirected there, keeping the target's direction. If it
	 * is the target and no end feedback is set, the move completes at once.
	 */
	private boolean handleFeedback(Connection connection) {
		Signal3 feedback = connection.getNode();
		if(feedback != null && feedback.isLocked()) {
			TurntablePosition target = this.getTail();
			int targetIndex = target.getCount();
			int connectionIndex = connection.getStep();
			if(targetIndex != connectionIndex) {
				this.setStateViaTarget(TurntablePosition.of(connectionIndex, target.isClockwise()));
			} else if(this.getLocation() == null) {
				this.completeMove(target);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Example with 8 connections: at index 7 going clockwise, next is (7 + 1 + 8) % 8 = 0; at
	 * index 0 going counter-clockwise, next is (0 - 1 + 8) % 8 = 7. Reaching the target cancels
	 * the task. The move completes here only when hasFeedbackOrEnd is false; otherwise a feedback
	 * has to finish it.
	 */
	private void stepTurntable() {
		TurntablePosition target = this.getTail();
		TurntablePosition current = this.getHead();
		int currentIndex = current.getCount();
		int targetIndex = target.getCount();
		if(currentIndex == targetIndex) {
			this.setPendingTask(null);
		} else {
			int count = this.getOptions().size();
			boolean clockwise = target.isClockwise();
			// next position, wrapping around the ring
			int next = (currentIndex + (clockwise?1:-1) + count) % count;
			if(next == targetIndex) {
				this.setPendingTask(null);
				if(!this.hasFeedbackOrEnd()) {
					this.completeMove(target);
				}
			} else {
				this.setStateViaTarget(TurntablePosition.of(next, clockwise));
			}

		}
	}

	/**
	 * Rewires the feedback subscriptions, then scans the new connections and stops at the first
	 * one that handleFeedback accepts.
	 */
	private void onConnectionsChanged(CellRing oldConnections, CellRing newConnections) {
		this.feedbackDispatcher.updateFromSets(oldConnections, newConnections, null);
		Iterator<Connection> iterator = newConnections.getItems().iterator();

		while(iterator.hasNext() && !this.handleFeedback(iterator.next())) {
			;
		}

	}

	/**
	 * Synchronized so two callers cannot each install a task. delay serves as both the initial
	 * delay and the period. Without a scheduler, no task is started.
	 */
	private synchronized void scheduleMove(int delay) {
		TaskScheduler scheduler = this.getScheduler();
		if(scheduler != null) {
			Turntable2 turntable = this;
			Runnable step = () -> {
				turntable.stepTurntable();
			};
			long period = (long)delay;
			this.setPendingTask(scheduler.scheduleWithFixedDelay(step, period, period));
		}
	}

	private void changeEndFeedback(Signal3 oldFeedback, Signal3 newFeedback) {
		if(this.feedbackDispatcher.replace(oldFeedback, newFeedback)) {
			Logger logger = logger30;
			if(logger.isLoggable(Level.FINER)) {
				logger.finer("Feedbacks changed for turntable " + this.getName());
			}
		}

	}

	/**
	 * The previous task, if any, is cancelled with resolve(false) after the new one is stored.
	 */
	private void setPendingTask(CancelCallback task) {
		CancelCallback previous = this.pendingTask.getAndSet(task);
		if(previous != null) {
			previous.resolve(false);
		}

	}

	@Override
	protected void onValueChanged(DecoderProperty property, Object oldValue) {
		switch(property) {
		case END_STATE_FEEDBACK:
			this.changeEndFeedback((Signal3)oldValue, this.getLocation());
			break;
		case TURNTABLE_CONNECTIONS:
			this.onConnectionsChanged((CellRing)oldValue, this.getOptions());
			break;
		default:
			break;
		}

		super.onValueChanged(property, oldValue);
	}

	@Override
	protected void notifyTargetChanged() {
		super.notifyTargetChanged();
		TurntablePosition target = this.getTail();
		TurntablePosition current = this.getHead();
		int targetIndex = target.getCount();
		int currentIndex = current.getCount();
		if(targetIndex == currentIndex) {
			this.setStateWithDelay(target);
		} else if(!this.hasOccupiedFeedback()) {
			int delay = this.getIndex3();
			if(delay > 0) {
				this.scheduleMove(delay);
			}
		}

	}
	
	@Override
	public void refresh() {
		this.feedbackDispatcher.clear();
		super.refresh();
	}

	@Override
	public boolean applyState(ObjectType type) {
		// Any pending step task is cancelled before the base applies the state.
		this.setPendingTask(null);
		return super.applyState(type);
	}

	/**
	 * A released end feedback is cleared. Any other released signal is removed from the ring, and
	 * the ring is stored again only if withFeedback returned a different object.
	 */
	final void updateEndState(Signal3 signal) {
		if(signal == this.getLocation()) {
			this.setLocation(null);
		} else {
			CellRing connections = this.getOptions();
			CellRing updated = connections.withFeedback(signal);
			if(updated != connections) {
				this.setRoute(updated);
			}
		}

	}
	
	/**
	 * The end feedback finishes the move at the target. A connection's feedback goes through
	 * handleFeedback. A signal found in neither place is only logged.
	 */
	protected void onFeedbackChanged(Signal3 signal) {
		if(signal == this.getLocation()) {
			this.completeMove(this.getTail());
		} else {
			Connection connection = this.getOptions().find(signal);
			if(connection != null) {
				this.handleFeedback(connection);
			} else {
				Logger logger = logger30;
				if(logger.isLoggable(Level.WARNING)) {
					logger.warning("Feedback " + signal.getName() + " changed, but not in list");
				}
			}
		}

	}
}
