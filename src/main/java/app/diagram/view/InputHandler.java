package app.diagram.view;

/**
 * This interface handles pointer input.
 */
public interface InputHandler extends Drawable {
	/**
	 * Handle the specified input.
	 *
	 * @param press input event
	 * @return true if input was handled
	 */
	boolean handleInput(InputEvent press);
}
