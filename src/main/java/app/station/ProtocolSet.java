package app.station;

import app.collect.immutable.ImmutableSet;
import loco.protocol.ProtocolCapabilities;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Represents a list of protocol numbers.
 */
public final class ProtocolSet implements Iterable<Protocol> {

	private final ImmutableSet<Protocol> protocols;

	/**
	 * Constructor
	 * @param protocols the set of supported protocols
	 */
	private ProtocolSet(ImmutableSet<Protocol> protocols) {
		this.protocols = protocols;
	}

	/**
	 * Returns a protocol set instance
	 * @param protocols the collection of protocols
	 * @return a ProtocolSet instance
	 */
	public static ProtocolSet fromCollection(Collection<Protocol> protocols) {
		return new ProtocolSet(ImmutableSet.copyOf(protocols));
	}

	/**
	 * Returns a protocol set instance
	 * @param protocols the protocols
	 * @return a ProtocolSet instance
	 */
	public static ProtocolSet of(Protocol... protocols) {
		return new ProtocolSet(ImmutableSet.of(protocols));
	}

	/**
	 * Checks if the protocol of the given capabilities is included in this set
	 * @param capabilities the protocol capabilities instance
	 * @return {@code true} if the protocol is included
	 */
	public boolean supports(ProtocolCapabilities capabilities) {
		Protocol protocol;
		// The first matching protocol wins, in order DCC, Motorola, MFX, Brarevan. Capabilities
		// reporting both DCC and MFX are checked only for DCC, so a set holding only MFX returns
		// false.
		if (capabilities.isDcc()) {
			protocol = Protocol.DCC;
		} else if (capabilities.isMotorola()) {
			protocol = Protocol.MOTOROLA;
		} else if (capabilities.isMfx()) {
			protocol = Protocol.MFX;
		} else if (capabilities.isBrarevan()) {
			protocol = Protocol.BRAREVAN;
		} else {
			// Capabilities matching none of the four return false, even if the set contains NONE.
			return false;
		}
		return contains(protocol);
	}

	/**
	 * Checks if the given protocol is included in this list
	 * @param protocol the protocol instance
	 * @return {@code true} if the protocol is found
	 */
	public boolean contains(Protocol protocol) {
		return protocols.contains(protocol);
	}

	/**
	 * Executes a code block on each protocol instance
	 * @param action a Consumer instance
	 */
	@Override
	public void forEach(Consumer<? super Protocol> action) {
		protocols.forEach(action);
	}

	@Override
	public Iterator<Protocol> iterator() {
		return protocols.iterator();
	}

	/**
	 * Returns the first protocol of this set
	 * @return a Protocol instance
	 */
	public Protocol getFirst() {
		// An empty set yields NONE rather than throwing.
		return protocols.isEmpty() ? Protocol.NONE : protocols.first();
	}

	/**
	 * Returns the numeric values of the protocols
	 * @return an array of protocol values
	 */
	public int[] getValues() {
		// Values follow the set's iteration order, for example {DCC, MFX} gives [1, 3].
		int[] values = new int[protocols.size()];
		int index = 0;
		for (Protocol protocol: protocols) {
			values[index++] = protocol.getValue();
		}
		return values;
	}
}
