/*
 * Tree node bound to a signal source that exposes its root only while the signal shows one
 * expected accessory state. computeRoot makes that check, and NodeCursor re-runs it when the block
 * reports a RELAY_TYPE change.
 */
package c.a.n.e.table;

import app.layout.model2.AccessoryState;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.DecoderProperty;
import app.layout.model2.SignalSource;

public final class HashNode extends KeyedNode<SignalSource> {
	private final AccessoryState spec;

	public HashNode(SignalSource signal, AccessoryState head) {
		this(signal, head, null);
	}

	public HashNode(SignalSource signal, AccessoryState head, TrackNode root) {
		super(signal, root);
		this.spec = head;
	}

	@Override
	public NodeBinding createBinding(NodeListener viewer) {
		// Detached nodes get no binding, so callers must handle null.
		return isDetached() ? null : new NodeCursor(viewer);
	}

	@Override
	public HashNode withRoot(TrackNode node) {
		return getRoot() == node ? this : new HashNode(getElement2(), spec, node);
	}

	public SignalSource currentNode() {
		return getElement2();
	}

	public AccessoryState getSpec() {
		return spec;
	}

	final class NodeCursor extends SingleBinding {
		/**
		 * Creates an instance.
		 */
		public NodeCursor(NodeListener viewer) {
			super(viewer, HashNode.this.getRoot());
		}

		@Override
		protected HashNode getOwnerNode() {
			return HashNode.this;
		}

		@Override
		protected TrackNode computeCurrentNode() {
			return HashNode.this.computeRoot();
		}

		@Override
		public Block getTarget() {
			return HashNode.this.getElement2();
		}

		@Override
		public void propertyChanged(Block source, DecoderProperty key, Object value) {
			if (key == DecoderProperty.RELAY_TYPE)
				refresh();
		}
	}

	@Override
	protected TrackNode computeRoot() {
		final SignalSource signal = currentNode();
		if (signal != null) {
			final AccessoryState head = signal.getHead();
			// Head must be the same object as spec and as the tail, and any required direction
			// state must be that head; a mismatch or a null signal yields null, so asGroup returns
			// null.
			if (head == spec && head == signal.getTail()) {
				final AddressOptions options = signal.getDirection();
				if (!options.hasRequired() || head == options.getRequired())
					return getRoot();
			}
		}
		return null;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || HashNode.class != other.getClass())
			return false;
		final HashNode that = (HashNode) other;
		// Adds spec to the element and root comparison of sameRootAs, matching what hashCode mixes
		// in.
		return this.sameRootAs(that) && this.spec.equals(that.spec);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + spec.hashCode();
	}
}
