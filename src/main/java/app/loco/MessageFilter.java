/*
 * Callback for collectResponses: isLast ends collection, and accept decides which responses are
 * kept.
 */
package app.loco;

public interface MessageFilter {

	public boolean isLast(XpressNetMessage response);

	public boolean accept(XpressNetMessage response);

}
