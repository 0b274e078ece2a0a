package calnevan.protocol;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.collect.immutable.MapFactory;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manage all found nodes, registered by their unique id. Besides the registered nodes the root node and the nodes requiring
 * feedback handling are kept.
 */
public final class NodeRegistry {
	private static final Logger logger = Logger.getLogger(NodeRegistry.class.getName());

	private final Map<NodeId, Node> nodesByAddress;
	private final ListDeque<Node> changedNodes;
	private Node root;

	/**
	 * Empty registry
	 */
	public NodeRegistry() {
		nodesByAddress = MapFactory.newOrderedMap();
		changedNodes = ListDeque.empty();
	}

	/**
	 * Register node by its unique id. Nodes without a valid unique id are ignored, as is a node that is already registered.
	 * 
	 * @param node the node to register
	 * @return true=A new node is registered
	 */
	public synchronized boolean register(Node node) {
		NodeId uniqueId = node.getUniqueId();
		if (!uniqueId.isValid()) {
			return false;
		}
		Node found = nodesByAddress.put(uniqueId, node);
		if (found == node) {
			// Node is already registered
			return false;
		}
		if (node.isRoot()) {
			this.root = node;
		}
		return true;
	}

	/**
	 * Return all registered nodes
	 * 
	 * @return all nodes
	 */
	public synchronized ImmutableList<Node> getNodes() {
		return ImmutableList.copyOfMapValues(nodesByAddress);
	}

	synchronized boolean markChanged(Node node) {
		// Prepare node
		int size = FeedbackNode.getVidPidBlockSize(node);
		int pos = FeedbackNode.getInputPortCount(node);

		if (size + pos == 0) {
			return false;
		}
		// Register as changed node
		node.setListener(new FeedbackNode(size, pos));
		changedNodes.add(node);
		return true;
	}

	/**
	 * Find a node by given node id
	 * 
	 * @param nodeId the unique id of the node to require
	 * @return found node
	 */
	public synchronized Node getNode(NodeId nodeId) {
		return nodesByAddress.get(nodeId);
	}

	public Node findNode(NodeAddress address) {
		Node node = getRoot();
		if (node == null) {
			if (!address.isRoot() && logger.isLoggable(Level.WARNING)) {
				logger.warning("Root node missing to find " + address);
			}
			return null;
		}

		if (address.isRoot()) {
			return node;
		}

		int length = address.getDepth();
		for (int i = 0; i < length; i++) {
			int nodeNr = address.getSub(i);
			Node next = node.getNodeTable().getSlot(nodeNr);
			if (next == null) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Could not find node " + address);
				}
				return null;
			}
			node = next;
		}
		return node;
	}

	/**
	 * Nodes that require additional feedback activity.
	 * 
	 * @return all changed nodes
	 */
	public synchronized ImmutableList<Node> getChangedNodes() {
		return ImmutableList.copyOfIndexed(changedNodes);
	}

	/**
	 * @return root node
	 */
	public synchronized Node getRoot() {
		return root;
	}

	/**
	 * Set root node.
	 * 
	 * @param root the root node
	 * @return set flag root can not be set if given node is not a root node
	 */
	public synchronized boolean setRoot(Node root) {
		nodesByAddress.clear();
		changedNodes.clear();

		boolean result;
		if (root == null || !root.isRoot()) {
			this.root = null;
			result = false;
		} else {
			NodeId uniqueId = root.getUniqueId();
			if (uniqueId.isValid()) {
				nodesByAddress.put(uniqueId, root);
			}
			this.root = root;
			result = true;
		}
		return result;
	}

	/**
	 * Remove node completely including the nodes of its node table.
	 * 
	 * @param uniqueId the unique id of node to remove
	 * @return the node removed by this function
	 */
	public synchronized Node remove(NodeId uniqueId) {
		Node removed = nodesByAddress.remove(uniqueId);
		if (removed != null) {
			if (removed.isRoot()) {
				this.root = null;
			}
			if (removed.getListener() != null) {
				changedNodes.remove(removed);
			}
			for (Node child : removed.getNodeTable()) {
				remove(child.getUniqueId());
			}
		}
		return removed;
	}
}
