/*
 * Ties one block to one ObjectType state and hands out a listener that fires when the relevant end
 * of the block matches that state. createAction picks the variant from getBehavior().isDirect():
 * DirectListener compares the block's tail with the state, and ReverseListener compares its head.
 * Each listener adds itself to the current target in activate() and removes itself in close(), and
 * both skip the call while getTarget() is null. On a match they call the StateListener with
 * themselves and null. Equality and hashing combine the inherited target check with the state.
 */
package app.layout.model2;

import app.event.listener.OptionListener;

public final class AccessoryState5 extends BehaviorBinding {
	
	/**
	 * Reads getTarget() and getState() of the enclosing instance on every call, so it sees a
	 * change of target without being re-created.
	 */
	final class DirectListener extends OptionListener implements MovementHandler {
		private final StateListener listener;

		public DirectListener(final StateListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean accepts(final SortableObject item) {
			final Block block = AccessoryState5.this.getTarget();
			return block != null && block.getTail().equals(AccessoryState5.this.getState());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() {
			final PropertyStore block = AccessoryState5.this.getTarget();
			if (block != null) {
				block.removeListener(this);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void activate() {
			final PropertyStore block = AccessoryState5.this.getTarget();
			if (block != null) {
				block.addListener(this);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void released(final Block block) {
			// Removes this listener from the block passed in, not from getTarget().
			block.removeListener(this);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onTargetChanged(final Block block) {
			// Unlike accepts, this reads the block passed in, so it needs no null check on the
			// target; a tail that does not match gives no callback.
			if (block.getTail().equals(AccessoryState5.this.getState())) {
				listener.onChange(this, null);
			}
		}
	}
	
	/**
	 * Mirror of DirectListener for the reverse behavior: it matches on getHead() instead of
	 * getTail().
	 */
	final class ReverseListener extends OptionListener implements MovementHandler {
		private final StateListener listener;

		public ReverseListener(final StateListener listener) {
			this.listener = listener;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onStateChanged(final Block block) {
			if (block.getHead().equals(AccessoryState5.this.getState())) {
				listener.onChange(this, null);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean accepts(final SortableObject item) {
			final Block block = AccessoryState5.this.getTarget();
			return block != null && block.getHead().equals(AccessoryState5.this.getState());
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() {
			final PropertyStore block = AccessoryState5.this.getTarget();
			if (block != null) {
				block.removeListener(this);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void activate() {
			final PropertyStore block = AccessoryState5.this.getTarget();
			if (block != null) {
				block.addListener(this);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void released(final Block block) {
			block.removeListener(this);
		}
	}
	
	private final ObjectType state;

	/**
	 * state must be non-null, because its category is read for the superclass before the field is
	 * set.
	 */
	public AccessoryState5(final Block block, final ObjectType state) {
		super(block, state.getCategory());
			
		this.state = state;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public MovementHandler createAction(final StateListener listener) {
		return getBehavior().isDirect() ? new DirectListener(listener) : new ReverseListener(listener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComponentType getKind() {
		return ComponentType.fromAccessoryOffset(getBehavior());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled() {	
		return getTarget() != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		// Needs the exact class, then defers to sameAs: same target per sameTarget and equal
		// state.
		return this == obj ? true : obj == null || AccessoryState5.class != obj.getClass() ? false : sameAs((AccessoryState5) obj);
	}

	public boolean sameAs(final AccessoryState5 other) {
		return sameTarget(other) && state.equals(other.state);
	}

	public ObjectType getState() {
		return state;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return super.hashCode() * 31 + state.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		final ControllerAccessory cda = getTarget();
		// With no target the name prints as a dash, giving Accessory '-', state=... instead.
		return "Accessory '" + (cda != null ? cda.getName() : "-") + "', state=" + state;
	}
}
