/*
 * Immutable value pairing a function with an action and a duration in milliseconds. forFunction
 * defaults to the ROUTE action, with 2000 ms for primary functions and 0 otherwise, while create
 * takes all three values. Equality compares the function by identity and the action and duration
 * by value.
 */
package app.signal;

import app.layout.model2.FunctionAction;
import app.layout.model2.Platform2;

public final class TimedFunctionAction {
	private final FunctionAction action;
	private final int duration;
	private final Platform2 function;

	private TimedFunctionAction(Platform2 function, FunctionAction action, int duration) {
		this.function = function;
		this.action = action;
		this.duration = duration;
	}

	public static TimedFunctionAction forFunction(Platform2 function) {
		return new TimedFunctionAction(function, FunctionAction.ROUTE, function.isPrimary() ? 2000 : 0);
	}

	public static TimedFunctionAction create(Platform2 function, FunctionAction action, int duration) {
		return new TimedFunctionAction(function, action, duration);
	}

	public FunctionAction getAction() {
		return action;
	}

	public int getDuration() {
		return duration;
	}

	public String getFunctionName() {
		return function.getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimedFunctionAction other = (TimedFunctionAction) obj;
		// Because the function is compared with ==, two distinct but equal function objects make
		// the values unequal.
		return function == other.function && action == other.action && duration == other.duration;
	}

	public Platform2 getFunction() {
		return function;
	}

	@Override
	public int hashCode() {
		int result = 31 + function.hashCode();
		result = 31 * result + action.hashCode();
		return 31 * result + duration;
	}
	
	@Override
	public String toString() {
		return "Function: " + function.getName() + ", action=" + action + ", duration=" + duration + " ms";
	}
}
