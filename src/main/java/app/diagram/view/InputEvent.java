package app.diagram.view;

import app.draw.Point;
import app.layout.model2.Locomotive4;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackSection;

/**
 * A pointer action as InputHandler.handleInput receives it. ActionTrigger implements it; on a
 * touch screen there are no modifier keys, so those queries answer false there.
 */
public interface InputEvent {

	/**
	 * The point where the action started, in model coordinates.
	 */
	Point getPoint();

	int getClickCount();

	/**
	 * 1 for the primary button, 2 for the secondary one.
	 */
	int getButton();

	boolean isPrimary();

	boolean isSecondary();

	boolean isLongPress();

	boolean isPressed();

	boolean isReleased();

	boolean isRelease();

	/**
	 * Primary with a click count of exactly one.
	 */
	boolean isSingle();

	boolean isDirect();

	boolean isRepeated();

	boolean isDoubleClick();

	boolean isDragging();

	boolean isShiftDown();

	boolean isControlDown();

	boolean isAlternate();

	boolean isModified();

	boolean isForced();

	boolean isValid();

	boolean isBackward();

	boolean matches(TrackSection section);

	boolean matchesDevice(RailDevice device);

	boolean applyTo(Locomotive4 locomotive);
}
