/*
 * Marks the message sink that ConnectionManager sends status and error text to.
 */
package app.main.layout.connection;

import app.layout.model2.MessageSink;

public interface ConnectionListener extends MessageSink {

}
