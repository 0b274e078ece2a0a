/*
 * Widget for a signal source where a press steps the source's direction forward or back, or resets
 * it. The source's aspect is cached in lockMode, refreshed by setSelected and by onItemUpdated
 * when the updated block is the linked source, followed by a repaint. Drawing passes the cached
 * aspect and an allowed state from the source's head and tail to drawRelay.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.layout.model2.AccessoryState;
import app.layout.model2.Block;
import app.layout.model2.ControlCycler;
import app.layout.model2.RelayType;
import app.layout.model2.SignalSource;

/**
 * drawable control that cycles the aspect of a signal source
 * 
 */
public final class RouteElement extends Widget<Prioritized, SignalSource> implements PositionListener {
	private RelayType lockMode;
	
	/**
	 * @param mode initial state
	 */
	public RouteElement(final RelayType mode){
		// Starts with Direction.NONE as its direction.
		super(Direction.NONE);
		lockMode=mode;
	}
	
	@Override
	public boolean handleInput(final InputEvent input) {
		boolean use=false;
		// Every press is consumed even with no source linked; control with shift resets, and
		// control alone reverses.
		if(input.isPressed()){
			use=true;
			final SignalSource s=getVehicle();
			if(s!=null){
				final boolean rev=input.isControlDown();
				if(rev && input.isShiftDown()) {// reset
					s.reset();
				} else {// standard forward or reverse cycling
					ControlCycler.advanceDirection(s, rev);
				}
			}
		}
		return use;
	}

	@Override
	protected final void onItemUpdated(final Block item){
		final SignalSource m=getVehicle();
		// Identity check, so updates for other blocks leave lockMode untouched.
		if(m==item){
			lockMode=m.getAspect();
			notifyChanged();
		}
	}
	
	public final SignalSource getVehicle() {
		return getItem();
	}
	
	/**
	 * @param source signal object, or null
	 * @return state used by widget
	 */
	public final AccessoryState getAllowedMode(final SignalSource source){
		final AccessoryState values=AccessoryState.ALL;
		final AccessoryState mode;
		if(source!=null){
			final AccessoryState head=source.getHead();
			// Matching head and tail give that head, or ALL when it is not an AccessoryState;
			// differing ends give NONE.
			mode=head==source.getTail()?(head instanceof AccessoryState?head:values):AccessoryState.NONE;
		} else
			mode=values;
			
		return mode;
	}

	/**
	 * @param lockedTrack the signal this drawer represents, or null
	 */
	public final void setSelected(final SignalSource lockedTrack) {
		// A null source keeps the last cached aspect while the item is cleared.
		if(lockedTrack!=null) {
			final RelayType mode=lockedTrack.getAspect();
			lockMode=mode;
		}
		replaceItem(lockedTrack);
	}
	
	@Override
	public void draw(final ControlVisitor visitor) {
		MarkerStyle marker=null;
		final AccessoryState allowedMode;
		final SignalSource source=getVehicle();
		// Unlinked or offline views allow every state and skip the marker.
		if(source==null || !visitor.getMode().isOnline()){
			allowedMode=AccessoryState.ALL;
		} else {
			allowedMode=getAllowedMode(source);
			if(source.getDirection().isActive())
				marker=MarkerStyle.RESERVED;
		}
		visitor.drawRelay(getBounds(), lockMode, allowedMode);
		if(marker!=null){
			visitor.drawMarker(marker);
		}
	}
}
