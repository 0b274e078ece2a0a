/*
 * Sink that takes one Om32Message2 at a time and may fail with an IOException.
 */
package accessory.pm32;

import java.io.IOException;

public interface Om32Writer {
    void writeMessage(Om32Message2 msg) throws IOException;
}
