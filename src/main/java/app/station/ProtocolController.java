package app.station;

import app.collect.immutable.ImmutableList;

/**
 * Handles protocol selection.
 */
public interface ProtocolController extends DecoderController {

	/**
	 * Applies new protocols
	 * @param protocols the list of new protocols
	 */
	public void setProtocols(ImmutableList<Protocol> protocols);
}
