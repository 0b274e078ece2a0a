/*
 * Node sequence over a shift-table control whose children line up by index with the control's
 * connections. selectedNode picks the child the control currently points to, and ShiftCursor
 * re-runs that choice when the block reports a connections change. lookup maps a child back to a
 * state built from its connection step.
 */
package c.a.n.e.table;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Block;
import app.layout.model2.Connection2;
import app.layout.model2.DecoderProperty;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.ShiftTableState;
import app.layout.model2.StopAssignment;

public final class ShiftTable extends NodeSequence<ShiftTableControl> {

	public ShiftTable(ShiftTableControl tmd, int size) {
		this(tmd, size, EMPTY);
	}

	public ShiftTable(ShiftTableControl control, int size, ImmutableList<TrackNode> subNodes) {
		super(control, size, subNodes);
	}

	/**
	 * Null when the control is gone or the node is not a child; otherwise the child's index picks
	 * the connection at that index.
	 */
	private StopAssignment findEntry(TrackNode node) {
		final ShiftTableControl control;
		final int ix;
		return (control = currentNode()) == null ? null
				: (ix = indexOf2(node)) < 0 ? null : control.getConnections().getAt(ix);
	}

	/**
	 * Creates a view on the specified model to which all changes in the underlying items are to be
	 * reported.
	 * @param viewer model to which changes are to be reported
	 * @return the view, or null when this node is detached
	 */
	@Override
	public NodeBinding createBinding(NodeListener viewer) {
		return isDetached() ? null : new ShiftCursor(viewer);
	}

	@Override
	protected TrackNode selectedNode() {
		final ShiftTableControl control;
		final ShiftTableState state;
		final int ix;
		// Needs a settled control: head not isActive2, head equal to tail, and head active.
		// Example: an active head with count 2 selects childAt(2); an inactive head gives -1 and
		// so null. The cast assumes the head is a ShiftTableState.
		return (control = currentNode()) == null ? null //
				: (state = (ShiftTableState) control.getHead()).isActive2() || !state.equals(control.getTail()) ? null //
						: (ix = state.isActive() ? state.getCount() : -1) < 0 ? null : childAt(ix);
	}


	@Override
	public ShiftTable withSubNodes(ImmutableList<TrackNode> subNodes) {
		// Unchanged children return this; otherwise a copy keeps the control and offset.
		return getChildren().contentEquals(subNodes)//
				? this//
				: new ShiftTable(getElement2(), getOffset(), subNodes);
	}

	@Override
	public String toString() {
		return "ShiftTable '" + getElementName() + "', subNodes=" + subNodeCount();
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other)
			return true;
		// Exact class match keeps a ShiftTable from equalling another sequence type built on the
		// same data.
		if (other == null || ShiftTable.class != other.getClass())
			return false;
		final ShiftTable that = (ShiftTable) other;
		// Equal when element, offset and children match (sameSequence), in line with hashCode.
		return this.sameSequence(that);
	}

	public ShiftTableControl currentNode() {
		return getElement2();
	}

	final class ShiftCursor extends MultiBinding {
		/**
		 * Creates an instance.
		 */
		public ShiftCursor(NodeListener viewer) {
			super(viewer, ShiftTable.this.getChildren());
		}

		@Override
		protected ShiftTable getOwnerNode() {
			return ShiftTable.this;
		}

		@Override
		protected TrackNode computeCurrentNode() {
			return selectedNode();
		}

		@Override
		public Block getTarget() {
			return ShiftTable.this.getElement2();
		}

		@Override
		public void propertyChanged(Block source, DecoderProperty key, Object value) {
			if (key == DecoderProperty.TRANSFER_TABLE_CONNECTIONS)
				refresh();
		}
	}

	public ShiftTableState lookup(TrackNode node) {
		final Connection2 entry = findEntry(node);
		// An unknown node maps to ShiftTableState.NONE, never null.
		return entry == null ? ShiftTableState.NONE : ShiftTableState.ofActive(entry.getStep());
	}
}
