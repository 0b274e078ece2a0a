/*
 * Supplies a node with its message writer, node registry and I/O error handler.
 */
package calnevan.protocol;

import java.io.IOException;

public interface NodeHost {

	MessageWriter getSender();
	
	NodeRegistry getNodeRegistry();

	void onError(IOException exception);

}
