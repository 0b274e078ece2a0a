package app.layout.model2;

import app.event.listener.CarListenerAdapter;

/**
 * Tracks the fuel of cars and reports those whose remaining fuel falls to the limit.
 */
public final class CarFuelTracker extends TrackObjectRef<TrackPiece2> {

	private final TrackFactory owner;
	private final CarType ownerId;
	private final Percentage limit;

	/**
	 * block may be null. The tracker then covers every car in the holder whose type matches
	 * ownerId, or all cars when ownerId is null.
	 */
	public CarFuelTracker(TrackFactory holder, TrackPiece2 block, CarType ownerId, Percentage limit) {
		super(block);
		this.owner = holder;
		this.ownerId = ownerId;
		this.limit = limit;
	}

	TrackFactory getOwnerSet() {
		return owner;
	}

	public CarType getOwnerId() {
		return ownerId;
	}

	public Percentage getLimit() {
		return limit;
	}

	@Override
	public ComponentType getKind() {
		return ComponentType.CAR_FUEL;
	}

	@Override
	public MovementHandler createAction(StateListener callback) {
		return new FuelListener(callback);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public VehicleKind getCategory() {
		return VehicleKind.CAR;
	}

	/**
	 * Detects low remaining fuel on a car and notifies the callback on such a state.
	 * 
	 */
	final class FuelListener extends CarListenerAdapter implements MovementHandler {

		private final StateListener callback;

		/**
		 * Creates a new listener that reports to the given callback.
		 * 
		 * @param callback
		 *            the callback to notify
		 */
		public FuelListener(StateListener callback) {
			this.callback = callback;
		}

		/**
		 * Indicates whether the car matches the tracked car or owner.
		 * 
		 * @param car
		 *            the candidate car to compare
		 * @return <code>true</code> if this is the case
		 */
		private boolean matchesOwner(TrackPiece2 car) {
			// A referenced car takes precedence, and the owner type is only used when no car is
			// referenced.
			final TrackPiece2 block = getTarget();
			boolean matches = false;
			if (block != null) {
				matches = block == car;
			} else {
				final CarType ownerId = getOwnerId();
				matches = ownerId == null || ownerId.equals(car.getCarType());
			}
			return matches;
		}

		/**
		 * Indicates whether the given car has low remaining fuel.
		 * 
		 * @param car
		 *            the car to compare
		 * @return <code>true</code> if this is the case
		 */
		private boolean hasFuelBelowLimit(TrackPiece2 car) {
			boolean outOf = false;
			Fuel fuel = car.getFuel();
			// Cars without a limit never count as low. Reaching the threshold counts: with limit
			// 20, remaining 20 is low and 21 is not.
			if (fuel.hasLimit()) {
				final int threshold = getLimit().getValue();
				outOf = fuel.getRemaining() <= threshold;
			}
			return outOf;
		}

		@Override
		public void definitionChanged(TrackFactory holder, TrackPiece2 block, PropertyKey5 property, Object oldValue) {
			if (property == PropertyKey5.FUEL && matchesOwner(block)) {
				Fuel fuel = block.getFuel();
				if (fuel.hasLimit()) {
					final int threshold = getLimit().getValue();
					if (fuel.getRemaining() <= threshold) {
						Fuel oldFuel = (Fuel) oldValue;
						// Notifies only when fuel crosses down to the threshold: the old value was
						// above it, or there was no old value. A car already low stays silent; for
						// example, 15 to 12 with limit 20.
						if (oldFuel == null || oldFuel.getRemaining() > threshold) {
							notifyListener(block);
						}
					}
				}
			}
		}

		@Override
		public boolean accepts(SortableObject node) {
			final boolean accepts;
			// A car argument is checked itself. Otherwise the referenced car is checked, or,
			// without one, any matching car in the owner set.
			if (node instanceof TrackPiece2) {
				TrackPiece2 car = (TrackPiece2) node;
				accepts = matchesOwner(car) && hasFuelBelowLimit(car);
			} else {
				final TrackPiece2 block = getTarget();
				if (block != null) {
					accepts = hasFuelBelowLimit(block);
				} else {
					accepts = false;
					final CarType ownerId = getOwnerId();
					for (TrackPiece2 car : getOwnerSet()) {
						if (ownerId == null || ownerId.equals(car.getCarType())) {
							if (hasFuelBelowLimit(car)) {
								// Stops at the first matching car that is low.
								return true;
							}
						}
					}
				}
			}
			return accepts;
		}

		@Override
		public void close() {
			// Undoes activate; each call adds or removes this listener on the owner set, so calls
			// must pair up.
			getOwnerSet().removeListener(this);
		}

		/**
		 * Notifies the callback about the car with low fuel.
		 * 
		 * @param car
		 *            the car whose fuel fell to the limit
		 */
		protected final void notifyListener(TrackPiece2 car) {
			callback.onChange(this, car);
		}

		@Override
		public void activate() {
			getOwnerSet().addListener(this);
		}
	}

}
