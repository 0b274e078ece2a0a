/*
 * Maps a device type's states to route output sets in a fixed order, deriving the output count and
 * the number of positive sets at construction. Lookups find a set by state identity, output mask,
 * active mask or output index, and nextState infers the state an output switch leads to, narrowing
 * candidates by the outputs of the current state. Equality and hashing use the states only,
 * ignoring the type.
 */
package app.layout.model2;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public final class StateMapping implements Iterable<RouteOutputSet> {

	private final DeviceType type;
	private final ImmutableList<RouteOutputSet> states;
	private final int outputCount;
	private final int activeCount;
	
	private StateMapping (DeviceType type, ImmutableList<RouteOutputSet> states) {
		this.type = type;
		this.states = states;
		// One more than the highest output index among positive sets; indexes 0 and 3 give 4, and
		// no positive outputs give 0.
		this.outputCount = maxOutputIndex(states) + 1;
		this.activeCount = countActive(states);
	}

	private List<RouteOutputSet> filter (List<RouteOutputSet> list, RouteOutput output) {
		// Keeps, in order, only the sets containing the given output.
		List<RouteOutputSet> filtered = Builders.createBuilderWithCapacity(list.size());
		for (RouteOutputSet e : list)
			if (e.contains(output))
				filtered.add(e);
		return filtered;
	}
	
	private int countActive (ImmutableList<RouteOutputSet> states) {
		int count = 0;
		for (RouteOutputSet e : states)
			if (e.isPositive())
				++ count;
		return count;
	}
	
	public static StateMapping of (DeviceType type, ImmutableList<RouteOutputSet> states) {
		return new StateMapping(type, states);
	}
	
	private static int maxOutputIndex (List<RouteOutputSet> states) {
		int max = -1;
		for (RouteOutputSet rs : states)
			if (rs.isPositive())
				for (RouteOutput o : rs.getOutputs()) {
					int index = o.getIndex();
					if (index > max)
						max = index;
				}
		return max;
	}
	
	
	public int getOutputCount () {
		return outputCount;
	}
	
	public RouteOutputSet findState (int out, ObjectType ref) {
		RouteOutputSet match = null;
		// Returns the first set matching both mask and source; failing that, the first with the
		// mask, or null.
		for (RouteOutputSet rs : states)
			if (rs.outputMask() == out)
				if (rs.getSource().equals(ref))
					return rs;
				else if (match == null)
					match = rs;
		return match;
	}

	@SuppressWarnings("unchecked")
	public Class<? extends ObjectType> getStateClass () {
		// An empty mapping reports AccessoryState6; otherwise the runtime class of the first
		// state's source.
		return states.isEmpty() ? AccessoryState6.class :
			(Class<? extends ObjectType>) states.get(0).getSource().getClass();
	}
	
	public int size () {
		return states.size();
	}
	
	public int indexOf (ObjectType state) {
		int i = 0;
		for (RouteOutputSet e : states)
			if (e.getSource() == state)
				return i;
			else
				++ i;
		return -1;
	}
	
	public RouteOutputSet get (int i) {
		return states.get(i);
	}

	public RouteOutputSet findByState (ObjectType target) {
		for (RouteOutputSet e : states)
			if (e.getSource() == target)
				return e;
		return null;
	}
	
	public ImmutableList<RouteOutputSet> getStates () {
		return states;
	}
	
	public RouteOutputSet findByIndex (int index) {
		for (RouteOutputSet e : states)
			if (e.getActiveMask() == index)
				return e;
		return null;
	}
	
	public boolean hasUniqueTarget () {
		// Returns true as soon as two positive non-empty sets start with different outputs;
		// otherwise true only when exactly one such set exists.
		boolean found = false;
		RouteOutput unique = null;
		int count = 0;
		for (RouteOutputSet p : states) {
			if (p.isPositive() && (p.size() > 0)) {
				RouteOutput target = p.getOutput(0);
				if (unique == null)
					unique = target;
				else
					if (!unique.equals(target))
						return true;
				++ count;
				found = true;
			}
		}
		return found && (count == 1);
	}
	
	public boolean hasInactive () {
		return activeCount < states.size();
	}
	
	public boolean isActive (ObjectType type) {
		for (RouteOutputSet e : states)
			if (e.getSource() == type)
				return e.isPositive();
		return false;
	}
	
	public StateMapping reordered () {
		int count = size();
		// Fewer than two states leave nothing to swap, so the same instance returns.
		if (count < 2)
			return this;
		
		ArrayBuilder<RouteOutputSet> sw = ArrayBuilder.createWithCapacity(count);
		// The first two entries are each built through withOutputs with the other's set; the rest
		// keep their order.
		sw.add(states.get(0).withOutputs(states.get(1)));
		sw.add(states.get(1).withOutputs(states.get(0)));
		
		for (int i = 2; i < count; ++ i)
			sw.add(states.get(i));
		return of(type, sw.build());
	}
	
	
	@Override
	public boolean equals (Object other) {
		if (this == other)
			return true;
		else if ((other == null) || (StateMapping.class != other.getClass()))
			return false;
		else {
			StateMapping e = (StateMapping) other;
			return states.contentEquals(e.states);
		}
	}

	@Override
	public void forEach (Consumer<? super RouteOutputSet> action) {
		states.forEach(action);
	}
	
	@Override
	public int hashCode () {
		return states.hashCode();
	}
	
	public DeviceType getType () {
		return type;
	}
	
	@Override
	public Iterator<RouteOutputSet> iterator () {
		return states.iterator();
	}
	
	public ObjectType stateFor (int output) {
		// Scans every set, positive or not, returning the first source with that output index,
		// else NONE.
		for (RouteOutputSet rs : states)
			for (RouteOutput o : rs.getOutputs())
				if (o.getIndex() == output)
					return rs.getSource();
		return AccessoryState6.NONE;
	}
	
	
	@Override
	public String toString () {
		return "State mapping: type=" + type + ", outputCount" + outputCount + " : " + states;
	}

	
	public ObjectType nextState (ObjectType from, RouteOutput output) {
		
		List<RouteOutputSet> possible = filter(states, output);
		int count = possible.size();
		if (count > 0) {
			
			RouteOutputSet a = possible.get(0);
			if (count == 1)
				return a.getSource();
			else {
				
				RouteOutputSet b = possible.get(1);
				// Two candidates with identical outputs cannot be told apart by output, so the
				// current state is kept if it is b, otherwise a is chosen.
				if ((count == 2) && (a.getOutputs().contentEquals(b.getOutputs())))
					return b.getSource().equals(from) ? b.getSource() : a.getSource();

				int i = indexOf(from);
				if (i >= 0)
					for (RouteOutput out : get(i).getOutputs()) {
						
						// Example: output 1 in A{1}, B{1,2} and C{1,3} with from B: output 1
						// matches all three, output 2 only B, so B is returned; no unique match,
						// or a from outside the mapping, gives NO.
						List<RouteOutputSet> match = filter(possible, out);
						if (match.size() == 1)
							return match.get(0).getSource();
					}
			}
		}
		return AccessoryState6.NO;
	}

}
