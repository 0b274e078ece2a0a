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
public class ActionTrigger {

	private final Point	first;
	private final Point	last;

	public ActionTrigger(Point pos1, Point pos2) {
		this.first = pos1;
		this.last = pos2;
	}

	public boolean matchesLocomotive(Locomotive4 lco) {
		return false;
	}

	public boolean matchesDevice(RailDevice lane) {
		return false;
	}

	public boolean matchesSection(TrackSection section) {
		// These queries throw NullPointerException here. isSingle calls isPrimary and getCount, so
		// a subclass must override both before isSingle is usable.
		throw null;
	}

	public int getCount() {
		throw null;
	}

	public final Point getFirst() {
		return this.first;
	}

	public boolean isRelease() {
		return false;
	}

	public boolean isPrimary() {
		throw null;
	}

	public boolean isHeld() {
		return false;
	}

	public boolean isRepeat() {
		return false;
	}

	public boolean isHoldFired() {
		return false;
	}

	public boolean isStart() {
		throw null;
	}

	public boolean isEnd() {
		throw null;
	}

	public boolean isDirect() {
		return false;
	}

	public boolean isLong() {
		return false;
	}

	public boolean isSingle() {
		// An action is single when it is primary and its count is exactly one.
		return isPrimary() && getCount() == 1;
	}
}
