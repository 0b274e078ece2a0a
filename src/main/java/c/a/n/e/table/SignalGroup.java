/*
 * Group node for an element of type Locomotive4, keyed by side and route choice. A shared NONE
 * instance covers an absent element without a set side. Its binding listens to that element.
 * Status changes, side info changes and changes of the type, direction or active property report a
 * selection change. A signal change reports a child change only when it concerns the side opposite
 * this group's side.
 */
package c.a.n.e.table;

import app.event.listener.BaseEventHandler;
import app.layout.model2.BlockProperty;
import app.layout.model2.BoosterState;
import app.layout.model2.Locomotive4;
import app.layout.model2.PropertyStore;
import app.layout.model2.RouteChoice;
import app.layout.model2.SignalAspect;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainSequence;

public final class SignalGroup extends ChoiceGroup<Locomotive4> {

    public static final SignalGroup NONE = new SignalGroup(null, TrackSide.NONE, RouteChoice.FALLBACK_CHOICE);

    private SignalGroup(final Locomotive4 model, final TrackSide key, final RouteChoice priority) {
        super(model, key, priority);
    }

    public static final SignalGroup create(final Locomotive4 model, final TrackSide key, final RouteChoice priority) {
        // Only the pairing of a null model and an unset side collapses to NONE; a null model with
        // a set side gives a detached group whose createBinding returns null.
        return (model == null && !key.isSet()) ? NONE : new SignalGroup(model, key, priority);
    }

    @Override
    public Attachment createBinding(final NodeListener owner) {
        return isDetached() ? null : new SignalBinding(owner);
    }

    public Locomotive4 getSignal() {
        return getElement2();
    }

    @Override
    public boolean equals(final Object other) {
        // Equality relies on sameGroup alone, so side, choice and holder decide it.
        return (this == other) || (other != null && SignalGroup.class == other.getClass()
                && sameGroup((SignalGroup) other));
    }

    final class SignalBinding extends BaseEventHandler implements Attachment {

        private final NodeListener owner;

        public SignalBinding(final NodeListener owner) {
            this.owner = owner;
        }

        private void notifyOwner() {
            owner.onSelectionChanged(SignalGroup.this);
        }

        @Override
        public void onStatusChanged(final Locomotive4 source, final BoosterState code) {
            notifyOwner();
        }

        @Override
        public void onSignalChanged(final Locomotive4 source, final TrackSide key, final SignalAspect code) {
            if (getSide().isOpposite(key)) {
                owner.onChildChanged(SignalGroup.this);
            }
        }

        @Override
        public void propertyChanged(final Locomotive4 source, final BlockProperty key, final Object value) {
            if (key == BlockProperty.TYPE || key == BlockProperty.DIRECTION || key == BlockProperty.ACTIVE) {
                notifyOwner();
            }
        }

        @Override
        public void released(final Locomotive4 source) {
            // Unregisters from the element reported as released, independent of close.
            source.removeListener(this);
        }

        @Override
        public void close() {
            // With no element in the holder, close and open leave listeners untouched.
            final PropertyStore target = getSignal();
            if (target != null) {
                target.removeListener(this);
            }
        }

        @Override
        public void open() {
            final PropertyStore target = getSignal();
            if (target != null) {
                target.addListener(this);
            }
        }

        @Override
        public void onSideInfoChanged(final Locomotive4 source, final TrainSequence value) {
            notifyOwner();
        }
    }
}
