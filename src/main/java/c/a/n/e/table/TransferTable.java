/*
 * Parameter table over a layout whose children line up with the layout's connections for this
 * table's track side. selectedNode maps the layout's settled head step to a child, and
 * TransferCursor re-runs that on a connections change. lookup turns a child back into the model's
 * transfer-table state.
 */
package c.a.n.e.table;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Block;
import app.layout.model2.Connection2;
import app.layout.model2.DecoderProperty;
import app.layout.model2.Layout;
import app.layout.model2.SideConnection;
import app.layout.model2.TrackSide;

public final class TransferTable extends ParamTable<Layout> {

	public TransferTable(Layout tmd, TrackSide keyKind, int index) {
		this(tmd, keyKind, index, EMPTY);
	}

	public TransferTable(Layout tmd, TrackSide keyKind, int index, ImmutableList<TrackNode> subNodes) {
		super(tmd, keyKind, index, subNodes);
	}

	/**
	 * Creates a view on the specified model to which all changes in the underlying items are to be
	 * reported.
	 * @param viewer model to which changes are to be reported
	 * @return the view, or null when this node is detached
	 */
	@Override
	public NodeBinding createBinding(NodeListener viewer) {
		return isDetached() ? null : new TransferCursor(viewer);
	}

	@Override
	public TransferTable withSubNodes(ImmutableList<TrackNode> subNodes) {
		return getChildren().contentEquals(subNodes)//
				? this//
				: new TransferTable(getElement2(), getKeyKind(), getOffset(), subNodes);
	}

	@Override
	protected TrackNode selectedNode() {
		final Layout layout;
		final app.layout.model2.TransferTable head;
		if ((layout = currentNode()) == null)
			return null;
		if ((head = layout.getHead()).isActive() || !head.equals(layout.getTail()))
			return null;
		// A defined head passes its count as the step, an undefined one passes -1. indexOfStep
		// turns that step for this track side into a child index, and a negative result selects
		// nothing.
		final int ix = head.isDefined() ? head.getCount() : -1, oi = layout.getOptions().indexOfStep(ix, getKeyKind());
		return oi < 0 ? null : childAt(oi);
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || TransferTable.class != other.getClass())
			return false;
		final TransferTable that = (TransferTable) other;
		// matchesKind makes the track side part of equality along with the sequence.
		return matchesKind(that);
	}

	public app.layout.model2.TransferTable lookup(TrackNode node) {
		final Connection2 entry = lookupEntry(node);
		// Nodes without a connection map to the model's EMPTY state rather than null; otherwise
		// the connection's step is wrapped with ofActive.
		return entry == null ? app.layout.model2.TransferTable.EMPTY
				: app.layout.model2.TransferTable.ofActive(entry.getStep());
	}

	private SideConnection lookupEntry(TrackNode node) {
		final Layout layout;
		final int ix;
		// The child's index and this table's track side together pick the connection.
		return (layout = currentNode()) == null ? null //
				: (ix = indexOf2(node)) < 0 ? null //
						: layout.getOptions().getByIndex(ix, getKeyKind());
	}

	public Layout currentNode() {
		return getElement2();
	}

	final class TransferCursor extends MultiBinding {
		/**
		 * Creates an instance.
		 */
		public TransferCursor(NodeListener viewer) {
			super(viewer, TransferTable.this.getChildren());
		}

		@Override
		protected TransferTable getOwnerNode() {
			return TransferTable.this;
		}

		@Override
		protected TrackNode computeCurrentNode() {
			return selectedNode();
		}

		@Override
		public Block getTarget() {
			return TransferTable.this.getElement2();
		}

		@Override
		public void propertyChanged(Block source, DecoderProperty key, Object value) {
			if (key == DecoderProperty.TRANSFER_TABLE_CONNECTIONS)
				refresh();
		}
	}

	@Override
	public String toString() {
		return "TransferTable '" + getElementName() + "', subNodes=" + subNodeCount();
	}
}
