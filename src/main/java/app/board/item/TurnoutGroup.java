/*
 * A value-like handle that pairs an optional controllable with a set of section states. Equality
 * and hash rest on the holder's identity plus the state set. writeBody emits a "turnout" start tag
 * naming the controller and its states.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.ImmutableSet;
import app.layout.model2.Block;
import app.layout.model2.Controllable;
import app.layout.model2.SectionSpec;
import app.xml.XmlWriter;

public final class TurnoutGroup implements TrackElement, ItemHandle {

	public static final ImmutableSet<SectionSpec> NO_STATES = ImmutableSet.empty();

	private final ClearableHolder<Block> holder;
	private final ImmutableSet<SectionSpec> states;

	public TurnoutGroup() {
		// A group with no controller and no states.
		this(null, NO_STATES);
	}

	public TurnoutGroup(Controllable controllable, ImmutableSet<SectionSpec> states) {
		holder = controllable != null ?
			controllable.getElements() : ClearableHolder.emptyOf(Block.class);
		this.states = states;
	}

	public final boolean sameGroup(TurnoutGroup other) {
		// Holders are compared by identity and states by equals.
		return holder == other.holder && states.equals(other.states);
	}

	@Override
	public Controllable getBlock() {
		return currentController();
	}

	public final Controllable currentController() {
		return (Controllable) holder.get();
	}

	public final ImmutableSet<SectionSpec> getStates() {
		return states;
	}

	@Override
	public final boolean equals(Object other) {
		return this == other ||
			null != other && TurnoutGroup.class == other.getClass() &&
				sameGroup((TurnoutGroup) other);
	}

	@Override
	public int hashCode() {
		// XOR of both hashes, matching the two parts of sameGroup so that equal groups hash alike.
		return holder.hashCode() ^ states.hashCode();
	}

	@Override
	public String toString() {
		return "TurnoutGroup: " + currentController() + ", states=" + states;
	}

	@Override
	public final void writeBody(XmlWriter writer) {
		final var controller = currentController();
		writer.startTag(typeName());
		// With no controller, neither the name nor any state is written.
		if (controller != null) {
			writer.attribute("name", controller.getName());
			// Turnout state...
			int i = 1;
			for (var sectionState : states) {
				String name = "state";
				if (i > 1) {
					name += i;
				}
				writer.attribute(name, sectionState.name().toLowerCase());
				i++;
			}
		}
		writer.closeStartTag();
	}

	@Override
	public final String typeName() {
		return "turnout";
	}

}
