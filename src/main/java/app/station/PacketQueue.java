package app.station;

import app.collect.immutable.ListDeque;

import java.util.Iterator;

/**
 * This type provides a queue of packets.
 * Packets are added to the end of queue
 * and taken from the front of queue.
 * 
 * Furthermore, the queue supports removing all packets
 * addressed to some device.
 */

public final class
PacketQueue<M extends Packet2> {

	/**
	 * Not synchronized, unlike RefreshQueue, so callers on several threads must coordinate access.
	 */
	private final ListDeque<M>	queue;

	/**
	 * creates an empty packet queue.
	 */
	private PacketQueue() {
		this.queue = ListDeque.empty();
	}
	
	/**
	 * creates an empty packet queue.
	 */
	public static <T extends Packet2> PacketQueue<T> create() {
		return new PacketQueue<T>();
	}

	/**
	 * adds the given packet to the end of queue.
	 * @param packet
	 */
	public void enqueue(M packet) {
		this.queue.add(packet);
	}
	
	/**
	 * takes the first packet from queue.
	 * @return
	 * 		next packet from queue, or null if queue is empty
	 */
	public M dequeue() {
		// Returns null when the queue is empty.
		return this.queue.poll();
	}
	
	/**
	 * removes all packets addressed to the given address from queue.
	 * @param address
	 * 		the address where packet is addressed to.
	 */
	public void removeByAddress(int address) {
		// An explicit iterator is used so removal during the loop goes through iterator.remove.
		Iterator<M> iterator = this.queue.iterator();
		while(iterator.hasNext()) {
			M packet = iterator.next();
			if(packet.getAddress() == address) {
				// Removes every match, not just the first.
				iterator.remove();
			}
		}
	}
	
	@Override
	public String toString() {
		return "Queue: " + this.queue;
	}

}
