package app.diagram.view;

import app.board.item.Direction;

/**
 * receives a direction setting
 * 
 */
public interface DirectionListener extends Drawable {
	
	/**
	 * Called with the new direction; every implementation is also drawable.
	 */
	public void setDirection(final Direction dir);
	
}
