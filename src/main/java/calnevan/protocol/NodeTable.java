package calnevan.protocol;

import app.collect.immutable.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Node table with information how nodes connect in the network. Immutable class which supports fast counts, lookup by index
 * and by slot number. An empty collection is supported to save memory.
 */
public final class NodeTable implements Iterable<Node> {
	private static final ImmutableList<Node> emptyMap = ImmutableList.empty();
	public static final NodeTable empty = new NodeTable(0, emptyMap, new Node[0]);
	private final int version;
	private final ImmutableList<Node> children;
	private final Node[] slots;

	private NodeTable(int version, ImmutableList<Node> map, Node[] slots) {
		this.version = version;
		this.children = map;
		this.slots = slots;
	}

	public static NodeTable of(int version, Collection<Node> map, Node[] slots) {
		return new NodeTable(version, ImmutableList.copyOfCollection(map), trim(slots));
	}

	/**
	 * Remove trailing null entries from array.
	 */
	private static final Node[] trim(Node[] array) {
		int size;
		int i = array.length - 1;
		while (i >= 0) {
			if (array[i] == null) {
				i--;
			} else {
				break;
			}
		}
		size = i + 1;
		Node[] addr = new Node[size];
		for (int j = 0; j < size; j++) {
			addr[j] = array[j];
		}
		return addr;
	}

	/**
	 * Add additional node to this node table. Not thread safe version to change the node table. Caller has to guarantee this
	 * new instance is seen on all threads.
	 * 
	 * @param node the new node
	 * @return changed or unchanged node table
	 */
	public NodeTable withNode(Node node) {
		if (children.contains(node)) {
			return this;
		}
		int nodeNr = node.getAddress().getParent();
		int addrLen = slots.length;
		Node[] addr2 = new Node[Math.max(addrLen, nodeNr + 1)];
		for (int i = 0; i < addrLen; i++) {
			Node nodeExisting = slots[i];
			if (nodeExisting != null) {
				addr2[i] = nodeExisting;
			}
		}
		addr2[nodeNr] = node;
		return new NodeTable(version + 1, children.withAppended(node), addr2);
	}

	/**
	 * Remove the node with specified id from this node table. Not thread safe version to change the node table. Caller has to
	 * guarantee this new instance is seen on all threads.
	 * 
	 * @param uniqueId the unique id of the node
	 * @return changed or unchanged node table
	 */
	public NodeTable withoutNode(NodeId uniqueId) {
		int size = children.size();
		if (size == 0) {
			return this;
		}

		Node node = null;
		int index = 0;
		for (Node n : children) {
			if (n.getUniqueId().equals(uniqueId)) {
				node = n;
				break;
			}
			index++;
		}
		if (node == null) {
			return this;
		}
		if (size == 1) {
			return empty;
		}

		int addrLen = slots.length;
		Node[] addr2 = new Node[addrLen];
		for (int j = 0; j < addrLen; j++) {
			Node n = slots[j];
			if (n != null && n != node) {
				addr2[j] = n;
			}
		}
		return new NodeTable(version + 1, children.removeAt(index), addr2);
	}

	/**
	 * Pass each node of this table to the given visitor
	 * 
	 * @param visitor the visitor handling each node
	 */
	@Override
	public void forEach(Consumer<? super Node> visitor) {
		children.forEach(visitor);
	}

	/**
	 * Node at given index in this table
	 * 
	 * @param index the index of the node
	 * @return node or null if index is beyond the number of nodes
	 */
	public Node getNode(int index) {
		return index < children.size() ? children.get(index) : null;
	}

	public Node getSlot(int nodeNr) {
		return nodeNr < slots.length ? slots[nodeNr] : null;
	}

	/**
	 * Iterable over all nodes in index order
	 * 
	 * @return node view
	 */
	@SuppressWarnings("null")
	@Override
	public Iterator<Node> iterator() {
		return children.iterator();
	}

	/**
	 * Nodes in table
	 * 
	 * @return number of nodes
	 */
	public int size() {
		return children.size();
	}

	/**
	 * Version of this node table. Version is increased each time the layout of the node table is changed (addition or removal of
	 * node).
	 * 
	 * @return version
	 */
	public int getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "Node table: " + children;
	}
}
