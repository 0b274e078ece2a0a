package app.diagram.view;

import app.draw.Bounds;
import app.draw.Point;
import app.text.TextDirection;
import app.layout.model2.Signal3;
import app.layout.model2.VehicleState;
import app.collect.immutable.Messages;

/**
 * manages a control panel element's mechanics with one or more items and an overlay
 * @param <G> item type
 */
public abstract class VehicleElement<G extends Prioritized> extends ElementWidget<G> implements InputHandler, ControlHandler, Selectable {
	/**
	 * Translated once when the class loads, so a later language change is not picked up.
	 */
	private static final String feedbackStateKey=Messages.translate("feedback.state");
	private static final String carKey=Messages.translate("car");
	private static final String interfaceAddressKey=Messages.translate("interface.address");
	private static final String polarityKey=Messages.translate("polarity");

	private final ElementOverlay overlay;

	protected VehicleElement(final TextDirection orientation){
		overlay=new ElementOverlay(this, orientation);
	}

	/**
	 * delegates input to overlay
	 */
	@Override
	public final boolean handleInput(final InputEvent input) {
		final boolean use;

		// Only releases reach the overlay, and every release is consumed; presses pass through.
		if(input.isRelease()){
			use=true;
			overlay.handleInput(input);
		} else
			use=false;

		return use;
	}

	protected final void drawOverlay(final ControlVisitor visitor){
		// The overlay takes its orientation from the element's direction (a quarter turn when not
		// horizontal) and sits at the element's centre.
		overlay.draw(visitor, getDirection().isHorizontal() ? 0.0 : 0.25, getCenterX(), getCenterY());
	}

	public final Signal3 getPrimary(){
		return overlay.getElement();
	}

	/**
	 * @param element element shown by the overlay
	 */
	public final void setPrimary(final Signal3 element) {
		overlay.setElement(element);
	}
	
	@Override
	public void close() {
		// The overlay is disposed before the superclass closes.
		overlay.dispose();
		super.close();
	}
	
	/**
	 * hit test for the element and its overlay
	 */
	@Override
	public final boolean isInside(final Point p){
		return super.isInside(p) || overlay.contains(p);
	}

	/**
	 * initialize a new control item
	 * @param dest new item to initialize
	 */
	@Override
	public void configure(final Signal3 dest) {
		// Every new item starts with the instance from VehicleState.getInstance as its lamp.
		dest.setLamp(VehicleState.getInstance());
	}

	@Override
	public final DrawOrder getType(){
		return DrawOrder.INFO;
	}

	/**
	 * hit test for the element and its overlay
	 */
	@Override
	public final boolean accepts(final Bounds item) {
		final boolean use;
		use=super.accepts(item) || overlay.intersects(item);
		return use;
	}
}
