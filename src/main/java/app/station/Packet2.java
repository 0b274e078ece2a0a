package app.station;

/**
 * A Packet2 represents data that should be sent to an address
 * of some interface device.
 */

public
interface Packet2 extends SizedItem {
	
	/**
	 * RefreshQueue only queues packets whose header reports valid.
	 */
	MessageInfo getHeader();
	
	/**
	 * The body is returned separately from the header.
	 */
	Protocol getBody();
	
	//the address of the packet
	int getAddress();
	
	//the time the packet takes on the track, in microseconds
	int getDuration();
	
	//writes the packet to the given array starting from given offset.
	void fillPayload(byte[] array, int offset, int length);
	

}
