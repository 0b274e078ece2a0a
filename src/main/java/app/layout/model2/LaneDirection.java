/*
 * Enumerates three lane directions with translated labels as a toggleable value: only SINGLE is
 * on, only BOTH is off, and PREFERRED, neither on nor off, is detected through isPreferred.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum LaneDirection implements Toggleable {

	SINGLE (Messages.translate("lane.direction.single")),
	PREFERRED (Messages.translate("lane.direction.preferred")),
	BOTH (Messages.translate("lane.direction.both"));
	
	final String label;
	
	private LaneDirection (String label) {
		this.label = label;
	}
	
	@Override
	public boolean isOn () {
		return this == SINGLE;
	}
	
	@Override
	public boolean isOff () {
		return this == BOTH;
	}
	
	@Override
	public String toString () {
		return label;
	}
	
	public boolean isPreferred () {
		return this == PREFERRED;
	}
	
}
