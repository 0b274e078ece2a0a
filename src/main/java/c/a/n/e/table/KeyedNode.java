/*
 * Base for nodes that wrap one element and one optional child root. Subclasses decide through
 * computeRoot whether the root is currently reachable, and asGroup follows that. findFirst and
 * findLast always search the stored root.
 */
package c.a.n.e.table;

import app.collect.immutable.Comparisons;
import app.layout.model2.SortableObject;

public abstract class KeyedNode<T extends SortableObject> extends BoundNode<T> {
	private final TrackNode root;

	protected KeyedNode(T object, TrackNode root) {
		super(object);
		this.root = root;
		// Links a valid ChildNode root back to this node through its parent field.
		if (root instanceof ChildNode && root.isValid())
			((ChildNode) root).parent = this;
	}

	public abstract KeyedNode<T> withRoot(TrackNode node);

	protected final boolean sameRootAs(KeyedNode<?> that) {
		return sameElement(that) && Comparisons.equalObjects(this.root, that.root);
	}

	@Override
	public int hashCode() {
		final int h = super.hashCode();
		final TrackNode tn = this.root;
		// A null root adds nothing to the element's hash.
		return tn != null ? h * 31 + tn.hashCode() : h;
	}

	protected abstract TrackNode computeRoot();

	@Override
	public final GroupNode asGroup() {
		final TrackNode tree = computeRoot();
		return tree == null ? null : tree.asGroup();
	}

	public final TrackNode getRoot() {
		return root;
	}

	@Override
	public final GroupNode findFirst(Resolver<GroupNode> r) {
		final TrackNode root;
		return (root = this.root) == null ? null : root.findFirst(r);
	}

	@Override
	public final GroupNode findLast(Resolver<GroupNode> r) {
		final TrackNode root;
		return (root = this.root) == null ? null : root.findLast(r);
	}
}
