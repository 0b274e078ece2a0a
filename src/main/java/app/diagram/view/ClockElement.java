package app.diagram.view;

import app.event.listener.SelectionListener;
import app.layout.model2.LayoutClock;

/**
 * displays a layout clock
 * 
 */
public final class ClockElement extends DirectionBase implements InputHandler {
	private LayoutClock linked;
	/**
	 * Repaints only when the displayed minute changes, or on every call while the rate is low enough to show
	 * seconds.
	 */
	private final SelectionListener listener = new SelectionListener() {
		private int lastMinutes=-1;
		@Override
		public void onSelected(LayoutClock clock) {
			final int minutes=clock.getSeconds()/60;
			final boolean minuteChanged=minutes!=lastMinutes;
			lastMinutes=minutes;
			if(minuteChanged ||isShortRange(clock)){
				notifyChanged();
			}
		}
		
	};
	
	/**
	 * @param clock source clock object
	 * @return true if the clock shows seconds on its display
	 */
	public static boolean isShortRange(final LayoutClock clock){
		// Rates of 20 or below show seconds; rate 20 does, rate 21 does not.
		final int factor=clock.getPanel().getFactor();
		return factor<=20;
	}
	
	@Override
	public boolean handleInput(final InputEvent input) {
		boolean use=false;
		// Acts on release only, and every release is consumed even without a linked clock.
		if(input.isRelease()){
			use=true;
			final LayoutClock linked=getLinked();
			if(linked!=null) {
				// Double click or long press wins over the button; only button 2 has further
				// actions, with shift checked before control.
				if(input.isDoubleClick()||input.isLongPress()) {// toggle run
					linked.togglePaused();
				} else switch(input.getButton()) {
					case 2: // secondary button
						if(input.isShiftDown()) // clear clock
							linked.clearTime();
						else if(input.isControlDown())
							linked.syncToNow();
						else
							linked.setToNow();
						break;
				}
			}
		}
		return use;
	}
	
	public LayoutClock getLinked(){
		return linked;
	}
	
	/**
	 * @param clock a clock to link, or null. listener and field
	 * will be set or cleared appropriately 
	 */
	public void setLinked(final LayoutClock clock){
		final LayoutClock current=linked;
		// Setting the same clock again is a no-op, so the listener is never added twice.
		if(current!=clock) {
			if(current!=null){
				current.removeListener(listener);
			}
			linked=clock;
			if(clock!=null){
				clock.addListener(listener);
			}
		}
	}
	
	@Override
	public void close() {
		final LayoutClock linked=this.linked;
		if(linked!=null){
			linked.removeListener(listener);
			this.linked=null;
		}
		super.close();
	}
	
	@Override
	public DrawOrder getType() {
		return DrawOrder.CLOCK;
	}
	
	@Override
	public void draw(ControlVisitor visitor) {
		int h, m;
		// Outside live mode the fixed sample time is drawn even when a clock is linked.
		LayoutClock clock=visitor.getMode().isOnline()?getLinked():null;
		final int secs;
		final boolean paused;
		if(clock==null){
			// fixed sample time
			h=15;
			m=37;
			secs=55;
			paused=false;
		} else {
			final int time=clock.getSeconds();
			h=LayoutClock.hourOfDay(time);
			m=LayoutClock.minuteOfHour(time);
			// Seconds are -1 whenever the rate is above 20.
			secs=isShortRange(clock)?LayoutClock.secondOfMinute(time):-1;
			paused=clock.isPaused();
		}
		
		visitor.drawClock(getBounds(), h, m, secs, paused);
	}
}
