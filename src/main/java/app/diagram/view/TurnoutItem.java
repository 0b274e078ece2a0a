/*
 * Sortable item tied to a turnout and a set of section states. The turnout is held through the
 * holder taken from its elements, and getPriorityType exposes it. As a result, SortableElement
 * orders items by turnout name first, and compareDetails breaks ties by state count and then by
 * first state.
 */
package app.diagram.view;

import app.layout.model2.Block;
import app.layout.model2.Controllable;
import app.layout.model2.SortableObject;
import app.layout.model2.SectionSpec;
import app.board.item.TurnoutGroup;
import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;
import app.collect.immutable.ImmutableSet;

/**
 * superclass for performing turnout-list operations with all items tagged with a turnout
 * 
 */
public abstract class TurnoutItem extends SortableElement {
	private ClearableHolder<Block> turnoutHolder;
	private ImmutableSet<SectionSpec> stateList;
	
	public TurnoutItem(final Controllable turnout, final ImmutableSet<SectionSpec> states) {
		setTurnoutAndStates(turnout, states);
	}
	
	@Override
	public final Controllable getPriorityType(){
		return getTurnout();
	}
	
	public final ImmutableSet<SectionSpec> getStateList() {
		return stateList;
	}
	
	public final Controllable getTurnout() {
		return (Controllable) turnoutHolder.get();
	}
	
	public final boolean hasNoStates() {
		return stateList.isEmpty();
	}
	
	public final void setTurnout(final Controllable turnout){
		// Replaces any earlier states with NO_STATES.
		setTurnoutAndStates(turnout, TurnoutGroup.NO_STATES);
	}
	
	public final void setTurnoutAndStates(final Controllable turnout, final ImmutableSet<SectionSpec> states){
		// A null turnout stores an empty holder rather than null, so getTurnout can still call get
		// on it.
		turnoutHolder=turnout==null?ClearableHolder.empty():turnout.getElements();
		stateList=states;
	}

	/**
	 * compares states; called by parent on unequal items with same turnout
	 */
	@Override
	protected int compareDetails(final Prioritized o) {
		// SortableElement calls this only when both classes are equal, so the cast matches.
		final TurnoutItem b=(TurnoutItem)o; // same class permitted
        final int size=stateList.size();
		int result=Comparisons.compareInt(size, b.stateList.size());
		// For example, 2 states against 3 orders by count alone; equal non-zero counts compare
		// only the first states, and two empty lists compare as 0.
		if((result==0)&&(size>0))
			result=stateList.get(0).compareTo(b.stateList.get(0));
		
		return result;
	}
	
	@Override
	public final String toString() {
		final String turnout;
		final SortableObject t=getTurnout();
		if(t==null)
			turnout="No turnout";
		else
			turnout=t.getName();
			
		return turnout+" : "+isSelected();
	}
}
