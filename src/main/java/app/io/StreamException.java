/*
 * An IOException subtype that carries only a message.
 */
package app.io;

import java.io.IOException;

public class StreamException extends IOException {
    public StreamException(String message) {
        super(message);
    }
}
