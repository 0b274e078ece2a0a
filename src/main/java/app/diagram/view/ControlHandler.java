/*
 * Callback that configures a Signal3, on top of DeferredRunner's members.
 */
package app.diagram.view;

import app.layout.model2.Signal3;

public interface ControlHandler extends DeferredRunner {

	void configure(Signal3 signal);

}
