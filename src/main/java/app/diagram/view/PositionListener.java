package app.diagram.view;

/**
 * receives a location within a grid, such as row/column
 * 
 */
public interface PositionListener extends Drawable {

	public void setPosition(int gridCol, int gridRow);

}
