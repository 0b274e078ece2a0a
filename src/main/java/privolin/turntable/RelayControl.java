/*
 * Switches one relay by number and reports whether the request succeeded.
 */
package privolin.turntable;

import java.io.IOException;

public interface RelayControl {

	boolean activateRelay(int pos) throws IOException;
}
