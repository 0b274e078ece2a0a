/*
 * Works through a queue of sensing requests for one rolling stock, reserving a route for each
 * through the ReservationManager in turn. When a reservation fails, the tried route becomes the
 * active plan and an option listener is attached to each block it covers. An option change on a
 * block whose direction is ready retries the queue with that plan. State changes happen under the
 * object's monitor, and onReady is fired after the lock is left.
 */
package app.pathing;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.collect.immutable.Sets;
import app.event.listener.EngineListenerBase;
import app.event.listener.OptionListener;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.Sensing;
import app.layout.model2.TrainAssignment;

import java.util.Set;

public final class Scheduler {
	private final ReservationManager host;
	private final Runnable onReady;
	private final ListDeque<Sensing> queue;
	private final Set<Block> attached;
	private final EngineListenerBase listener;

	private RollingStock context;
	private Sensing current;
	private boolean restart;
	/**
	 * Keeps the shunt flag of the failed attempt so retries with the saved plan pass the same
	 * value.
	 */
	private boolean holding;
	private RoutePath plan;

	public Scheduler(ReservationManager host, Runnable onReady) {
		super();
		this.host = host;
		this.onReady = onReady;
		this.queue = ListDeque.empty();
		this.attached = Sets.newHashSet();
		this.listener = new OptionListener() {
			@Override
			public void onOptionsChanged(Block source, AddressOptions data) {
				Scheduler.this.onUpdate(source);
			}
		};
	}

	/**
	 * tryDrain returns false without an active plan, so updates arriving after the queue finished
	 * fire nothing.
	 */
	final void onUpdate(Block source) {
		if (source.getDirection().isReady() && tryDrain())
			fireReady();
	}

	/**
	 * Re-activating the same plan is a no-op so listeners are not added twice; otherwise the old
	 * listeners go first and attached is refilled from the new plan.
	 */
	private synchronized void activate(RoutePath plan) {
		if (this.plan == plan)
			return;
		deactivate();
		plan.collectLines(attached);
		attached.forEach(this::attach);
		this.plan = plan;
	}

	private synchronized void deactivate() {
		if (this.plan != null) {
			attached.forEach(this::detach);
			attached.clear();
			this.plan = null;
		}
	}

	/**
	 * Processes the queued requests until one of them cannot be reserved.
	 * @return true - if the queue has been drained. false - otherwise
	 */
	private synchronized boolean drain() {
		final RollingStock subject = this.context;
		for (Sensing iter = this.queue.peek(); iter != null; iter = this.queue.peek()) {
			final Locomotive4 dest = iter.getSensorState();
			final RoutePath ctPp = this.plan;
			// Without a plan, a route is tried only if the subject's train in the destination's
			// sequence is found and stopped; otherwise the request is dequeued with no
			// reservation.
			if (ctPp == null) {
				final TrainAssignment ctTx = dest.getSequence().findTrain(subject);
				if (ctTx != null && ctTx.isStopped()) {
					final RoutePath src = RoutePath.betweenSensors(this.current, iter);
					if (!src.isEmptyPath()) {
						final boolean whether = ctTx.getState().isShunt();
						if (!this.host.reserveWithTrain(subject, dest, src, whether, this.restart)) {
							this.holding = whether;
							this.activate(src);
							return false;
						}
					}
				}
			} else if (!this.host//
					.reserveWithTrain(subject, dest, ctPp, this.holding, this.restart))
				return false;
			else {
				// Once the saved plan reserves, its listeners are dropped so the next request
				// computes its own route.
				this.deactivate();
			}
			// The handled request becomes current, the start point of the next request's route.
			this.current = this.queue.remove();
		}
		return true;
	}

	private synchronized boolean tryDrain() {
		return this.plan == null ? false : this.drain();
	}

	private void attach(Block source) {
		source.addListener(this.listener);
	}

	private void detach(Block source) {
		source.removeListener(this.listener);
	}

	private void fireReady() {
		this.onReady.run();
	}

	public synchronized void reset() {
		this.deactivate();
		this.context = null;
		this.current = null;
		this.queue.clear();
		this.restart = false;
	}

	public void start(RollingStock subject, Sensing origin, ImmutableList<? extends Sensing> queue
			, boolean restart) {
		final boolean whether;
		synchronized (this) {
			this.deactivate();
			this.context = subject;
			this.current = origin;
			this.queue.clear();
			this.queue.addAll(queue);
			this.restart = restart;
			whether = this.drain();
		}
		if (whether)
			this.fireReady();
	}
}
