/*
 * Decides for each message of a multi-message reply whether to stop, collect or accept it.
 */
package app.central;

public interface CanMessageFilter {
   boolean isStop(CanMessage message);
   boolean isCollected(CanMessage message);
   boolean isAccepted(CanMessage message);
}
