/*
 * A network service that can describe itself, open and close.
 */
package app.net.transport;

import java.io.IOException;

public interface Transport {

    String describe();
    void close() throws IOException;
    void open() throws IOException;
}
