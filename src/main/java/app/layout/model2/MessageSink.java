/*
 * Receiver for user feedback, taking either a status object or plain error text.
 */
package app.layout.model2;

import app.collect.immutable.Status;

public interface MessageSink {
    void showStatus(Status status);

    void showError(String text);
}
