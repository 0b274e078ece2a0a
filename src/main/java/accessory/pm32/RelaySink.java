package accessory.pm32;

import app.layout.model2.Block;
import app.layout.model2.ObjectType;

import java.io.IOException;

/**
 * Output interface
 * 
 */
public interface RelaySink {

	/**
	 * Send a state change
	 * 
	 * @param source
	 *            The block
	 * @param target
	 *            The target state
	 * @param speed
	 *            speed
	 * @throws IOException
	 *             On error
	 */
	void send(Block source, ObjectType target, int speed) throws IOException;
}
