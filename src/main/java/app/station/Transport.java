/*
 * Opens a DuplexStream for given ConnectionSettings and reports whether it is open; close comes
 * from Closeable.
 */
package app.station;

import java.io.Closeable;
import java.io.IOException;

public
interface Transport extends Closeable{
	
	DuplexStream open(ConnectionSettings settings) throws IOException;

	boolean isOpen();
	
}
