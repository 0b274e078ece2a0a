package app.pathing;

import app.layout.model2.Locomotive4;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.collect.immutable.Sets;

import java.util.Set;

/**
 * Holds route hosts until one host is accepted. The first accepted host ends the waiting and is
 * passed to the next visitor. Later waiters are then reset instead of queued.
 */
public final class WaitingBlocks implements RouteVisitor {
	private final ListDeque<RouteHost> pending = ListDeque.empty();
	
	private RouteHost currentBlock;
	private RouteVisitor next;
	
	/**
	 * Builds a set, so a block used by several waiting hosts or paths appears only once.
	 */
	private synchronized Set<Locomotive4> collectElements() {
		Set<Locomotive4> nameSet = Sets.newHashSet();
		for (RouteHost node : pending) {
			for (RouteBlock info : node.getPaths()) {
				nameSet.add(info.getSensorState());
			}
		}
		return nameSet;
	}
	/**
	 * Reset all waiting hosts, remember the given host and pass it to the next visitor.
	 * Does nothing if no host is waiting.
	 * @param e accepted host
	 */
	@Override
	public void accept(RouteHost e) {
		Iterable<RouteHost> events;
		RouteVisitor nextAction;
		// The hosts are copied and the list cleared under the lock. Resets and the forward call
		// run after the lock is released. With nothing pending, currentBlock stays null and e is
		// ignored.
		synchronized (this) {
			if (pending.isEmpty()) {
				events = ImmutableList.empty();
				nextAction = null;
			} else {
				events = ImmutableList.copyOfIndexed(pending);
				nextAction = next;
				pending.clear();
				currentBlock = e;
			}
		}
		events.forEach(RouteHost::reset);
		if (nextAction != null) {
			nextAction.accept(e);
		}
	}
	/**
	 * Add host to the waiting list unless a host was already accepted
	 * @param node path state
	 * @return true if the host is added, false if it was reset instead
	 */
	public boolean addWaiter(RouteHost node) {
		// After a host has been accepted, new waiters are reset at once, outside the lock, and are
		// never queued.
		synchronized (this) {
			if (currentBlock == null) {
				pending.add(node);
				return true;
			}
		}
		node.reset();
		return false;
	}
	/**
	 * Append name of each block the waiting hosts refer to
	 * @param sb StringBuilder
	 */
	public void appendBlocks(StringBuilder sb) {
		boolean first = true;
		for (Locomotive4 block : collectElements()) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append(block.getName());
		}
	}
	/**
	 * Clear waiting list, forget accepted host and listener and reset all waiting hosts
	 */
	public void reset() {
		Iterable<RouteHost> events;
		// Clearing currentBlock lets addWaiter queue hosts again after a reset.
		synchronized (this) {
			events = ImmutableList.copyOfIndexed(pending);
			pending.clear();
			currentBlock = null;
			next = null;
		}
		events.forEach(RouteHost::reset);
	}
	/**
	 * Save listener, or notify it at once if a host was already accepted
	 * @param listener block node listener
	 * @return true if the listener was saved, false if it was notified
	 */
	public boolean setNext(RouteVisitor listener) {
		RouteHost node;
		// If a host was already accepted, the listener is called outside the lock and is not
		// stored.
		synchronized (this) {
			node = currentBlock;
			if (node == null) {
				next = listener;
			}
		}
		if (node != null) {
			listener.accept(node);
		}
		return node == null;
	}
	/**
	 * Return string representation of this element set
	 * @return string representation of this element set
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Waiting on blocks ");
		appendBlocks(sb);
		return sb.toString();
	}
}
