/*
 * Shows and controls the locomotive held in the owner's BlockState. setCurrent attaches
 * routeListener to that locomotive and, through setRoute, attaches routeStateListener to the train
 * its sequence reports as active, removing each old registration first. The listeners turn model
 * events into update or refreshOwner calls, and use post to defer release and sequence changes.
 * draw chooses between a capability symbol, an edit-mode name label and train info, and
 * handleCommand maps press and release modifiers to reservation, block and lock changes. dispose
 * detaches both listeners and stops reservationHelper.
 */
package app.diagram.view;

import app.event.listener.BaseEventHandler;
import app.event.listener.BaseMessageHandler;
import app.event.listener.BlockObserver;
import app.event.listener.TrainObserver;
import app.layout.model2.Accessory;
import app.layout.model2.BoosterState;
import app.layout.model2.BlockProperty;
import app.layout.model2.Capability;
import app.layout.model2.Direction;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.InfoKind;
import app.layout.model2.Locomotive4;
import app.layout.model2.PropertyKey4;
import app.layout.model2.PropertyStore;
import app.layout.model2.RollingStock;
import app.layout.model2.ScheduledStop;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainBlockChange;
import app.layout.model2.TrainSequence;
import app.layout.model2.RouteUtils2;
import app.text.TextDirection;

public final class TrackControl extends ItemPart<BlockHolder> {

	/**
	 * Train that routeStateListener is attached to; it changes only through setRoute and is
	 * detached in dispose.
	 */
	private RollingStock route;

	/**
	 * Events from the current locomotive: status, connection, STATION and TYPE changes call
	 * update, while BOOSTER, ACTIVE, DIRECTION and activation only call refreshOwner.
	 */
	private final BlockObserver routeListener = new BaseEventHandler() {

		private void clearLocomotive(final Locomotive4 locomotive) {
			TrackControl.this.clearIfSame(locomotive);
		}

		private void updateRoute(final Locomotive4 locomotive) {
			final TrainSequence sequence = locomotive.getSequence();
			TrackControl.this.setRoute(sequence.getActiveId());
			refreshOwner();
		}

		@Override
		public void onStatusChanged(final Locomotive4 locomotive,
				final BoosterState oldStatus) {
			update();
		}

		@Override
		public void onConnectionChanged(final Locomotive4 locomotive,
				final EmptyAwareSet oldConnection) {
			update();
		}

		@Override
		public void propertyChanged(final Locomotive4 locomotive, final BlockProperty property,
				final Object oldValue) {
			switch (property) {
			case BOOSTER:
			case ACTIVE:
			case DIRECTION:
				refreshOwner();
				break;
			case STATION:
			case TYPE:
				update();
				break;
			default:
				break;
			}
		}

		@Override
		public void released(final Locomotive4 locomotive) {
			// Posted, so the identity check in clearIfSame runs against whatever locomotive is
			// current when the task executes.
			post(() -> clearLocomotive(locomotive));
		}

		@Override
		public void onActivated(final Locomotive4 locomotive) {
			refreshOwner();
		}

		@Override
		public void onSideInfoChanged(final Locomotive4 locomotive, final TrainSequence oldSequence) {
			// The posted task reads the sequence again when it runs, so oldSequence is not used
			// and the route follows the latest sequence.
			post(() -> updateRoute(locomotive));
		}
	};

	/**
	 * Events from the route train: ROUTE_STATE info and direction changes call refreshOwner, while
	 * speed changes and ACTIVE, COMPOSITION, NAME or SPEED_LIMIT call update.
	 */
	private final TrainObserver routeStateListener = new BaseMessageHandler() {

		@Override
		public void infoChanged(final RollingStock stock,
				final InfoKind kind) {
			switch (kind) {
			case ROUTE_STATE:
				refreshOwner();
				break;
			default:
				break;
			}
		}

		@Override
		public void actualSpeedChanged(final RollingStock stock, final float newSpeed) {
			update();
		}

		@Override
		public void propertyChanged(final RollingStock stock,
				final PropertyKey4 property, final Object oldValue) {
			switch (property) {
			case ACTIVE:
			case COMPOSITION:
			case NAME:
			case SPEED_LIMIT:
				update();
				break;
			default:
				break;
			}
		}

		@Override
		public void directionChanged(final RollingStock stock, final Direction dir) {
			refreshOwner();
		}
	};

	/**
	 * Built on the same owner; draw feeds it the locomotive's status, and dispose stops it.
	 */
	private final StatusItem reservationHelper;

	public TrackControl(final BlockHolder owner,
			final TextDirection textDirection) {
		super(owner, textDirection);
		this.reservationHelper = new StatusItem(owner);
	}

	private static void toggleEnabled(final Locomotive4 locomotive) {
		locomotive.setLocked(!locomotive.isLocked());
	}

	public void setFocus(final Locomotive4 newLocomotive) {
		final Locomotive4 current = getCurrent();
		if (newLocomotive != current) {
			final RollingStock newRoute;
			if (newLocomotive != null) {
				newLocomotive.removeListener(routeListener);
			}
			if (current != null) {
				current.addListener(routeListener);
				final TrainSequence sub = current.getSequence();
				newRoute = sub.getActiveId();
			} else {
				newRoute = null;
			}
			setRoute(newRoute);
			update();
		}
	}

	void clearIfSame(final Locomotive4 locomotive) {
		// Compared by identity, so a stale locomotive from a delayed release never clears a newer
		// one.
		if (getCurrent() == locomotive) {
			setCurrent(null);
		}
	}

	public void handleCommand(final Locomotive4 locomotive,
			final InputEvent trigger) {
		final boolean shift = trigger.isShiftDown();
		// Release events edit the active route, or the block when there is no route. For example,
		// a double-click release without modifiers and with an active route calls
		// enter(ADD_RESERVATION, locomotive); a single click passes null instead.
		if (trigger.isRelease()) {
			final Locomotive4 remove = trigger.getClickCount() > 1 ? locomotive : null;
			final RollingStock route = locomotive.getSequence().getActiveId();
			if (route != null) {
				final TrainBlockChange change;
				if (trigger.isAlternate()) {
					change = shift ? TrainBlockChange.REMOVE_RELEASE
							: TrainBlockChange.ADD_RELEASE;
				} else {
					change = shift ? TrainBlockChange.REMOVE_RESERVATION
							: TrainBlockChange.ADD_RESERVATION;

				}
				route.enter(change, remove);
			} else {
				// With no route, alternate sets the blocked flag directly to the shift state, and
				// otherwise it is requested.
				if (trigger.isAlternate()) {
					locomotive.setBlocked(shift);
				} else {
					locomotive.requestBlocked(shift);
				}
			}
		} else if (trigger.isAlternate()) {
			// Alternate press: with shift, an empty connection is requested only for a started
			// stop with a remaining count above zero; without shift, a non-empty assignment
			// detaches the train when this locomotive heads its consist, otherwise the lock flips.
			final TrainAssignment assignment = locomotive.getSequence()
					.getActiveTrain();
			if (assignment != null) {
				final RollingStock train = assignment.getTrain();
				if (shift) {
					final ScheduledStop feature = RouteUtils2.getFeature(
							locomotive, train);
					if (feature != null && feature.getRemaining() > 0
							&& feature.isStarted()) {
						locomotive.requestConnection(EmptyAwareSet.EMPTY);
					}
				} else if (!assignment.getItems().isEmpty()) {
					if (train.getConsist().getHead() == locomotive) {
						locomotive.detachTrain(train);
					}
				} else {
					toggleEnabled(locomotive);
				}
			} else {
				toggleEnabled(locomotive);
			}
		} else if (shift) {
			final RollingStock route = locomotive.getSequence().getActiveId();
			if (route != null) {
				route.enter(TrainBlockChange.REMOVE_BLOCK, null);
			}
		} else if (trigger.getClickCount() == 2) {
			trigger.applyTo(locomotive);
		}
	}

	public void dispose() {
		final PropertyStore current = getCurrent();
		if (current != null) {
			current.removeListener(routeListener);
		}
		final PropertyStore currentRoute = route;
		if (currentRoute != null) {
			currentRoute.removeListener(routeStateListener);
		}
		reservationHelper.stop();
	}

	public void draw(final ControlVisitor visitor, final Locomotive4 locomotive,
			final double angle, final double x, final double y) {
		// The hit point is set before any early return, so every path records x and y.
		setHitPoint(x, y);
		final Accessory switchable;
		final String name;
		// No locomotive: the hit area is sized by the NONE capability symbol.
		if (locomotive == null) {
			visitor.restoreStyle();
			hitArea.set(visitor.drawCapability(Capability.NONE, angle));
			return;
		}
		if (visitor.getMode().isEditMode()) {
			visitor.restoreStyle();
			// Below a scale of 1.25 no name is drawn, only the capability symbol that sizes the hit area.
			if (visitor.getScale() < 1.25) {
				hitArea.set(visitor.drawCapability(locomotive.getCapability(),
						angle));
			} else {
				name = ItemPart.abbreviate(locomotive.getName(), 12);
				switchable = locomotive.getAccessory();
				final StyleSet styles = visitor.getStyles();
				// The foreground colour is used when the locomotive has an accessory, the inactive
				// colour when it has none.
				visitor.setTextStyle(
						switchable != null ? styles.getForeground()
								: styles.getInactiveColor(), styles.getLabelFont());
				// This branch leaves hitArea's size as it was and draws the label into it.
				visitor.drawText(name, getTextDirection(), hitArea);
			}
			return;
		}
		// The helper's status, not the raw one, goes to drawTrainInfo.
		reservationHelper.setStatus(locomotive.getStatus());
		final TrainSequence sequence = locomotive.getSequence();
		final TrainAssignment sub = sequence.getActiveTrain();
		visitor.drawTrainInfo(locomotive, sub, reservationHelper.getStatus());
		// Without an active train the capability symbol sizes the hit area; otherwise drawTrain
		// fills the existing one.
		if (sub == null) {
			hitArea.set(visitor.drawCapability(
					locomotive.getCapability(), angle));
			return;
		}
		visitor.drawTrain(sequence, locomotive.getConnection(), textDirection, hitArea);
	}

	public Locomotive4 getCurrent() {
		final BlockHolder owner = this.owner;
		final BlockState state = owner.getBlockState();

		return state != null ? state.getBlock() : null;
	}

	public void setCurrent(final Locomotive4 locomotive) {
		final BlockHolder owner = this.owner;
		final BlockState state = owner.getBlockState();
		final PropertyStore current = state != null ? state.getBlock() : null;
		// Identity check: setting the same locomotive again changes nothing and refreshes nothing.
		if (current != locomotive) {
			final RollingStock newRoute;
			if (current != null) {
				current.removeListener(routeListener);
			}
			// With no BlockState the owner stores the locomotive; otherwise the state does.
			if (state == null) {
				owner.setBlock(locomotive);
			} else {
				state.setBlock(locomotive);
			}
			if (locomotive != null) {
				locomotive.addListener(routeListener);
				final TrainSequence sequence = locomotive.getSequence();
				newRoute = sequence.getActiveId();
			} else {
				newRoute = null;
			}
			// Switching locomotives also moves the route listener to the new locomotive's active
			// train, or detaches it for null.
			setRoute(newRoute);
			refreshOwner();
		}
	}

	public void setRoute(final RollingStock train) {
		final PropertyStore oldRoute = route;
		if (oldRoute != train) {
			if (oldRoute != null) {
				oldRoute.removeListener(routeStateListener);
			}
			route = train;
			if (train != null) {
				train.addListener(routeStateListener);
			}
		}
	}
}
