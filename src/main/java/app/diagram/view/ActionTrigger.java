/*
 * A base input event that keeps two points and answers every query with a fixed default. Most
 * flags report false, isValid reports true, and applyTo and matchesDevice refuse. The derived
 * queries isSingle, isDoubleClick, getButton and isModified are built on overridable ones, so they
 * follow whatever a subclass returns.
 */
package app.diagram.view;

import app.draw.Point;
import app.layout.model2.Locomotive4;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackSection;

/**
 * <strong>ActionTrigger</strong> - input action with its start and end points; subclasses
 * answer the queries that throw here
 *
 */
public class ActionTrigger implements InputEvent {

	private final Point	first;
	private final Point	last;

	public ActionTrigger(Point pos1, Point pos2) {
		this.first = pos1;
		this.last = pos2;
	}

	public boolean applyTo(Locomotive4 lco) {
		return false;
	}

	public boolean matchesDevice(RailDevice lane) {
		return false;
	}

	public boolean matches(TrackSection section) {
		// These queries throw NullPointerException here. isSingle calls isPrimary and getClickCount, so
		// a subclass must override both before isSingle is usable.
		throw null;
	}

	public int getClickCount() {
		throw null;
	}

	public final Point getPoint() {
		return this.first;
	}

	public boolean isRelease() {
		return false;
	}

	public boolean isPrimary() {
		throw null;
	}

	public boolean isSecondary() {
		return false;
	}

	public boolean isRepeated() {
		return false;
	}

	public boolean isHoldFired() {
		return false;
	}

	public boolean isPressed() {
		throw null;
	}

	public boolean isReleased() {
		throw null;
	}

	public boolean isDirect() {
		return false;
	}

	public boolean isLongPress() {
		return false;
	}

	public boolean isSingle() {
		return isPrimary() && getClickCount() == 1;
	}

	public int getButton() {
		// Secondary maps to button 2 and anything else to 1, so this base returns 1 unless
		// isSecondary is overridden.
		return isSecondary() ? 2 : 1;
	}

	public boolean isDoubleClick() {
		// Depends on getClickCount, so it throws until a subclass overrides that.
		return getClickCount() == 2;
	}

	public boolean isDragging() {
		return false;
	}

	public boolean isShiftDown() {
		return false;
	}

	public boolean isControlDown() {
		return false;
	}

	public boolean isAlternate() {
		return false;
	}

	public boolean isModified() {
		// Alternate is not part of this test; only shift or control make an event count as
		// modified.
		return isShiftDown() || isControlDown();
	}

	public boolean isForced() {
		return false;
	}

	public boolean isValid() {
		return true;
	}

	public boolean isBackward() {
		return false;
	}
}
