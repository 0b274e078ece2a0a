/*
 * Watches one Booster for a given BoosterState and tells a StateListener when the booster reaches
 * it. The element holds the booster through TrackObjectRef and holds the wanted state itself;
 * createAction builds an inner Listener that shares both. The listener must be activated to
 * register with the booster and closed to unregister, and a released booster drops it. Equality
 * and hashing combine the target with the state.
 */
package app.layout.model2;

import app.event.listener.BoosterObserver;

public final class BoosterElement extends TrackObjectRef<Booster> {

    private final BoosterState state;

    public BoosterElement(Booster board, BoosterState state) {
        super(board);
        this.state = state;
    }

    @Override
    public ComponentType getKind() {
        return ComponentType.BOOSTER;
    }

    @Override
    public boolean isEnabled() {
        // UNKNOWN has code -1 and so is not known, which means an element waiting for UNKNOWN is
        // never enabled; neither is one whose booster is gone.
        return getTarget() != null && state.isKnown();
    }

    @Override
    public MovementHandler createAction(StateListener pStateListener) {
        return new Listener(pStateListener);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj != null && BoosterElement.class == obj.getClass()) {
            return sameAs((BoosterElement) obj);
        } else {
            return false;
        }
    }

    public boolean sameAs(BoosterElement other) {
        return sameTarget(other) && state.equals(other.state);
    }

    public BoosterState getState() {
        return state;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + state.hashCode();
    }

    final class Listener implements BoosterObserver, MovementHandler {

        private final StateListener handler;

        public Listener(StateListener handler2) {
            this.handler = handler2;
        }

        @Override
        public boolean accepts(SortableObject obj) {
            Booster booster = getTarget();
            return booster != null && booster.getState() == state;
        }

        /**
         * State changes reach booster listeners as onMetrics.
         */
        @Override
        public void onMetrics(Booster object) {
            // Updates in other states are ignored; only a match reaches the handler, with this
            // listener passed as the source.
            if (object.getState() == state) {
                handler.onChange(this, object);
            }
        }

        @Override
        public void activate() {
            Booster booster = getTarget();
            if (booster != null) {
                booster.addListener(this);
            }
        }
        
        @Override
        public void close() {
            Booster booster = getTarget();
            if (booster != null) {
                booster.removeListener(this);
            }
        }        

        @Override
        public void released(Booster object) {
            // The listener unregisters itself from the object that was passed in, not from
            // getTarget().
            object.removeListener(this);
        }

        @Override
        public void onDetails(Booster object) {
        }

        @Override
        public void propertyChanged(Booster object, BoosterProperty key, Object oldValue) {
        }


    }

    @Override
    public String toString() {
        Booster booster = getTarget();

        // A missing booster prints as '-'.
        return "Booster '" + (booster != null ? booster.getName() : "-") + "', " + state;
    }

}
