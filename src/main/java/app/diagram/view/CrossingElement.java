/*
 * Widget for a crossing junction that lets presses step its signal aspect forward or back, or
 * reset it. It caches the junction's handler type in mode. That cache is refreshed by setCrossing
 * and by onItemUpdated when the updated block is the linked junction, and the update triggers a
 * repaint. Drawing passes the cached mode together with an allowed state worked out from the
 * junction's head and tail.
 */
package app.diagram.view;

import app.layout.model2.Block;
import app.layout.model2.ControlCycler;
import app.layout.model2.CrossingState;
import app.layout.model2.CrossingType;
import app.layout.model2.Junction2;
import app.layout.model2.ObjectType;

/**
 * drawable object for a block associated with a crossing state
 * 
 */
public final class CrossingElement extends Widget<Prioritized, Junction2> implements PositionListener {
	private CrossingType mode;
	
	public CrossingElement(final CrossingType initialType){
		mode=initialType;
	}
	
	@Override
	public boolean handleInput(final InputEvent input) {
		boolean use=false;
		// Every press is consumed, even with no crossing linked; control with shift resets, and
		// control alone reverses the cycling.
		if(input.isPressed()){
			use=true;
			final Junction2 crossing=getCrossing();
			if(crossing!=null){
				final boolean rev=input.isControlDown();
				if(rev && input.isShiftDown()) {// reset
					crossing.reset();
				} else {// standard forward or reverse cycling
					ControlCycler.advanceSignalAspect(crossing, rev);
				}
			}
		}
		return use;
	}

	@Override
	protected final void onItemUpdated(final Block item){
		Junction2 m=getCrossing();
		// Identity check: updates for any other block are ignored and cause no repaint.
		if(m==item){
			mode=m.getHandler();
			notifyChanged();
		}
	}
	
	/**
	 * @return the item passed to the last setCrossing call
	 */
	public Junction2 getCrossing() {
		return getItem();
	}
	
	/**
	 * @param c crossing object, or null
	 * @return state used by widget
	 */
	public final CrossingState getCrossingMode(final Junction2 c){
		final CrossingState values=CrossingState.ALL;
		final CrossingState mode;
		if(c!=null){
			final ObjectType head=c.getHead();
			// Head and tail being the same object yields that head when it is a CrossingState and
			// ALL otherwise; differing ends yield NONE.
			mode=head==c.getTail()?(head instanceof CrossingState?(CrossingState) head:values):CrossingState.NONE;
		} else
			mode=values;
			
		return mode;
	}

	/**
	 * @param reference crossing object, or null
	 */
	public void setCrossing(final Junction2 reference) {
		// A null reference keeps the previously cached mode while the item is cleared.
		if(reference!=null) {
			final CrossingType mode=reference.getHandler();
			this.mode=mode;
		}
		replaceItem(reference);
	}

	@Override
	public DrawOrder getType() {
		return DrawOrder.CROSSING;
	}
	
	@Override
	public void draw(final ControlVisitor visitor) {
		MarkerStyle marker=null;
		final CrossingState allowedMode;
		final Junction2 source=getCrossing();
		// Unlinked or offline views allow every state and show no reserved marker.
		if(source==null || !visitor.getMode().isOnline()){
			allowedMode=CrossingState.ALL;
		} else {
			allowedMode=getCrossingMode(source);
			if(source.getDirection().isActive())
				marker=MarkerStyle.RESERVED;
		}
		final Rect2 r=getBounds();
		
		visitor.drawCrossing(r, getDirection(), mode, allowedMode);
		
		if(marker!=null){
			// The origin is shifted by half the bounds' width and height before the marker is
			// drawn.
			visitor.translate(r.getWidth()*0.5, r.getHeight()*0.5);
			visitor.drawMarker(marker);
		}
	}
}
