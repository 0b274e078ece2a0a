/*
 * Draws lamps for an EventBus state at a fixed position.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;

public interface LampDrawable {
	void drawLamps( Graphics g, EventBus state );
	
	double getX();
	double getY();
}
