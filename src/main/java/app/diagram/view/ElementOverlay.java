/*
 * Binds one Signal3 element to a control part: it turns input into new output states, draws the
 * element according to the mode, and redraws when the element reports changes. setElement moves
 * the single listener from the old element to the new one and calls update. dispose detaches it
 * and stops the delayed label. A release notice is posted and only clears the element if it is
 * still the current one.
 */
package app.diagram.view;

import app.station.Accessory;
import app.event.listener.Listener;
import app.event.listener.SignalObserver;
import app.layout.model2.AddressChain;
import app.layout.model2.CurrentValue;
import app.layout.model2.ElementCommand;
import app.layout.model2.FeedbackProperty;
import app.layout.model2.FeedbackType;
import app.layout.model2.LocationChain;
import app.layout.model2.PropertyStore;
import app.layout.model2.Signal3;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimedValue;
import app.layout.model2.VehicleSource;
import app.layout.model2.VehicleState;
import app.text.TextDirection;

/**
 * ElementOverlay.
 */
public final class ElementOverlay extends ItemPart<ControlHandler> {

	/**
	 * Signal state label.
	 */
	private final DelayedStateControl labelLayer;

	/**
	 * ElementOverlay.
	 * @param owner ControlHandler
	 * @param flexi TextDirection
	 */
	public ElementOverlay(ControlHandler owner, TextDirection flexi) {
		super(owner, flexi);
		// labelLayer smooths the output state shown in operating mode and is stopped in dispose.
		labelLayer = new DelayedStateControl(owner);
	}

	/**
	 * Whether the element may be operated.
	 * @param element Signal3
	 * @return boolean
	 */
	private static boolean isOperable(Signal3 element) {
		AddressChain gp = element.getAddress();
		// An element with an address, or one whose detector is manual, can be operated only when
		// it has no accessory or an unlocked one; all other elements can always be operated.
		if(null != gp || element.getDetector().isManual()) {
			Accessory ac = element.getAccessory();
			return null == ac || !ac.isLocked();
		}
		return true;
	}

	/**
	 * offValue.
	 * @param element Signal3
	 * @return TimedValue
	 */
	static final TimedValue offValue(Signal3 element) {
		// The opposite of the current on state, read at call time.
		return TimedValue.ofBooleanNow(!element.getAspect().isOn());
	}

	/**
	 * scheduleOff.
	 * @param element Signal3
	 * @param delay int
	 */
	private static void scheduleOff(Signal3 element, int delay) {
		// Without a scheduler nothing is scheduled. The toggle value is computed when the task
		// runs, not when it is queued.
		TaskScheduler sw = element.getLayoutEditor().getDisplay().getSettings();
		if(null != sw) {
			Runnable run = () -> element.setSecondaryRoute(ElementOverlay.offValue(element));
			sw.schedule(run, delay);
		}
	}

	/**
	 * Handle input from specified interface.
	 * @param input InputEvent
	 */
	public void handleInput(InputEvent input) {
		Signal3 element = getElement();
		if(null == element) return;
		boolean allowSemiColon = input.isModified();
		// A modified input on an occupied element configures it and sends the default command
		// instead of changing its state.
		if(allowSemiColon && !element.getDetector().isEmpty()) {
			owner.configure(element);
			element.sendCommand(ElementCommand.DEFAULT);
		} else if(input.isForced() || isOperable(element)) {
			FeedbackType feedbackType = element.getStatus();
			if(feedbackType.isMultiBit()) {
				TimedValue current = element.getAspect();
				TimedValue state;
				if(allowSemiColon) {
					// Modified multi-bit input jumps between 0 and the full mask.
					state = TimedValue.ofIntNow(current.isOn() ? 0 : feedbackType.getMask());
				} else {
					int turn = input.isRepeated()
						? feedbackType.getMask()
						: 1;
					int i = current.intValue();
					int max = feedbackType.getMask();
					// A step of mask+1 wraps the value, and adding the mask steps backwards: with
					// mask 3, value 3 plus 1 gives 0, and value 2 plus 3 gives 1.
					state = TimedValue.ofIntNow((i + turn) % (max + 1));
				}
				element.setSecondaryRoute(state);
			} else if(!allowSemiColon) {
				// A single click toggles now; if it repeats, it falls through and toggles back
				// after 250 ms, giving a pulse. A double click only schedules the delayed toggle.
				// Other counts and modified input do nothing.
				switch(input.getClickCount()) {
					case 1:
						element.setSecondaryRoute(ElementOverlay.offValue(element));
						if(!input.isRepeated()) break;
					case 2:
						ElementOverlay.scheduleOff(element, 250);
					break;
				}
			}
		}
	}

	/**
	 * Free resources used by this instance.
	 */
	public void dispose() {
		// The element is cleared directly, so no update follows, unlike setElement(null).
		PropertyStore gp = element;
		if(null != gp) {
			gp.removeListener(listener);
			element = null;
		}
		labelLayer.stop();
	}

	/**
	 * Draw an element control.
	 * @param gc ControlVisitor
	 * @param angle double
	 * @param sx double
	 * @param sy double
	 */
	public void draw(ControlVisitor gc, double angle, double sx, double sy) {
		Signal3 g = getElement();
		setHitPoint(sx, sy);
		gc.setSignal(g);
		// With no element, a neutral placeholder symbol is drawn.
		if(null == g) {
			hitArea.set(gc.drawFeedback(FeedbackType.OTHER, null, angle, CurrentValue.NAN_OFF, TextDirection.HORIZONTAL));
		} else if(gc.getMode().isEditMode()) {
			// Below scale 2 the edit view shows the symbol, and otherwise the name cut to 8
			// characters.
			if(gc.getScale() < 2.0) {
				hitArea.set(gc.drawFeedback(g.getStatus(), null, angle, CurrentValue.NAN_OFF, TextDirection.HORIZONTAL));
			} else {
				StyleSet iface = gc.getStyles();
				String label = abbreviate(g.getName(), 8);
				gc.setTextStyle(iface.getForeground(), null);
				gc.drawText(label, getTextDirection(), hitArea);
			}
		} else {
			labelLayer.setState(g.getOutput());
			TimedValue requested = g.getRequestedAspect();
			VehicleState busy = g.getDetector();
			CurrentValue actual = labelLayer.getEffectiveState();
			String labelText;
			switch(busy.getKind()) {
				case VEHICLE: {
					LocationChain hs = (LocationChain) busy;
					StringBuilder sb = new StringBuilder();
					// A vehicle chain prints its addresses joined by commas, for example "3,17".
					sb.append(String.valueOf(hs.getAddress()));
					for(hs = hs.getNext(); null != hs; hs = hs.getNext()) {
						sb.append(',');
						sb.append(String.valueOf(hs.getAddress()));
					}
					labelText = sb.toString();
				} break;
				case CAR: {
					labelText = ((VehicleSource) busy).getName();
					// A car name is cut to 3 characters, and a missing name shows "???".
					if(null == labelText) {
						labelText = "???";
					} else if(labelText.length() > 3) {
						labelText = labelText.substring(0, 3);
					}
				} break;
				// Other detector kinds draw the feedback symbol and return before the label call.
				default: {
					FeedbackType type = g.getStatus();
					hitArea.set(gc.drawFeedback(type, requested, angle, actual, textDirection));
					return;
				}
			}
			gc.drawAccessoryLabel(requested, actual, labelText, textDirection, hitArea);
		}
	}

	public final Signal3 getElement() {
		return element;
	}

	/**
	 * onElementRemoved.
	 * @param element Signal3
	 */
	void onElementRemoved(Signal3 element) {
		// The posted release can run after another element has been set, so only a matching
		// element is cleared.
		if(this.element == element) this.setElement(null);
	}

	/**
	 * Listener for element status changes.
	 */
	private final Listener listener = new SignalObserver() {

		@Override
		public void onInfoChanged(Signal3 element, VehicleState busy) {
			ElementOverlay.this.update();
		}

		@Override
		public void onFeedbackChanged(Signal3 element, TimedValue requested) {
			ElementOverlay.this.update();
		}

		@Override
		public void onCurrentChanged(Signal3 element, CurrentValue actual) {
			ElementOverlay.this.update();
		}

		@Override
		public void propertyChanged(Signal3 element, FeedbackProperty property, Object oldValue) {
			// A type change redraws the control, a name change refreshes the owner, and other
			// properties are ignored.
			switch(property) {
				case TYPE:
					ElementOverlay.this.update();
				break;
				case NAME:
					ElementOverlay.this.refreshOwner();
				break;
			}
		}

		private void elementRemoved(Signal3 element) {
			ElementOverlay.this.onElementRemoved(element);
		}

		@Override
		public void released(Signal3 element) {
			// Removal is posted instead of run at once.
			ElementOverlay.this.post(() -> elementRemoved(element));
		}
	};

	public final void setElement(Signal3 g) {
		PropertyStore old = this.element;
		// Setting the same element again does nothing and causes no update.
		if(old != g) {
			if(null != old) {
				old.removeListener(listener);
			}
			this.element = g;
			if(null != g) {
				g.addListener(listener);
			}
			update();
		}
	}

	/**
	 * Signal3.
	 */
	private Signal3 element;
}
