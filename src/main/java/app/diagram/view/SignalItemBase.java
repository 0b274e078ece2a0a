/*
 * Widget bound to a Junction that draws a signal head and maps pointer input to junction commands.
 * The shape style tool holds the current SignalType. setItem and onItemUpdated replace it with the
 * junction's orientation, but a subsidiary style is kept unless the new one is also subsidiary.
 * drawItem takes the aspect from the junction when online and otherwise uses the empty aspect,
 * then offsets off-centre heads. Closing stops the tool before the item is released.
 */
package app.diagram.view;

import app.layout.model2.AddressOptions;
import app.layout.model2.Alignment;
import app.layout.model2.Block;
import app.layout.model2.ControlCycler;
import app.layout.model2.DecoderProperty;
import app.layout.model2.Junction;
import app.layout.model2.RouteSegment;
import app.layout.model2.SignalType;
import app.signal.aspect.SignalHead;

public abstract class SignalItemBase<G extends Prioritized> extends Widget<G, Junction> implements InputHandler, TickScheduler {
	private boolean scaleEnabled = true;
	private final ShapeStyleTool helper;

	protected SignalItemBase(SignalType style) {
		helper = new ShapeStyleTool(this, style);
	}

	public static final void applyInput(Junction item, InputEvent press) {
		boolean alternate = press.isSecondary();
		boolean main = press.isPrimary();
		AddressOptions direction = item.getDirection();

		// Primary plus secondary releases only a toggleable junction; otherwise the press falls
		// through to the checks below.
		if (direction.isToggleable() && main && alternate) {
			item.release();
			return;
		}

		boolean isOn = direction.isOn();
		// A primary double click flips the on state, passing the old options alongside the
		// requested ones.
		if (main && press.isDoubleClick()) {
			AddressOptions newState = direction.withState(!isOn);
			item.requestDirectionChange(newState, direction);
			return;
		}

		// Route cycling happens only while the junction is off; once it is on, plain clicks change
		// nothing.
		if (!isOn) {
			ControlCycler.advanceRouteIndex(item, press.getClickCount(), main, !alternate);
		}
	}

	public static final double linkScale(SignalType style, SignalHead head) {
		Alignment position = style.getDirection();
		if (position.isCenter()) {
			return 0;
		}
		// Width is measured in cells. Heads narrower than half a cell get a fixed quarter offset,
		// and wider ones shrink towards zero at full width. For example, width 10.5 gives 0.5 ×
		// 0.5 = 0.25 times the offset, and width 21 gives 0.
		double x = head.getWidth() / 21.0;
		if (x < 0.5) {
			return 0.25 * position.getOffset();
		}
		return 0.5 * (1 - x) * position.getOffset();
	}

	public static final RouteSegment renderState(Junction item, SignalType style) {
		RouteSegment segment = item.getHead();
		// When head and tail differ, the style's default aspect is shown instead of either one.
		if (segment != item.getTail()) {
			return style.getDefaultAspect();
		}
		// instanceof is false for null, so when head and tail are both null the empty aspect is
		// returned.
		if (segment instanceof RouteSegment) {
			return segment;
		}
		return style.getEmptyAspect();
	}

	@Override
	public boolean handleInput(InputEvent press) {
		// Invalid presses are left unhandled so they can reach other handlers.
		if (!press.isValid()) {
			return false;
		}
		Junction item = getItem3();
		if (item != null) {
			applyInput(item, press);
		}
		return true;
	}

	@Override
	protected final boolean acceptsEvent(DecoderProperty event) {
		return event == DecoderProperty.SIGNAL_DISPLAY;
	}

	@Override
	public void close() {
		helper.stop();
		super.close();
	}

	@Override
	protected final void onItemUpdated(Block item) {
		Junction item2 = getItem3();

		if (item2 == item) {
			SignalType style = item2.getOrientation();

			// This follows the same rule as setItem: a subsidiary configuration is replaced only
			// by another subsidiary style.
			if (style.isSubsidiary() || !getConfig().isSubsidiary()) {
				applyConfig(style);
				notifyChanged();
			}
		}
	}

	protected final void drawItem(ControlVisitor d) {
		SignalType style = getConfig();
		SignalHead s = SignalHead.forType(style);
		Junction item = getItem3();

		RouteSegment aspect;
		boolean on;

		if (item != null && d.getMode().isOnline()) {
			aspect = renderState(item, style);
			on = item.isEnabled();
		} else {
			aspect = style.getEmptyAspect();
			on = false;
		}
		// Without a junction, the lamp style comes from the style's rule.
		s.setLampStyle(item != null ? item.getStyle() : style.getRule());

		double linkOffset = scaleEnabled ? linkScale(style, s) : 0;
		// The aspect goes through the helper, and the drawn line style is read back from it.
		helper.setLineStyle(aspect);

		d.orient(getDirection(), linkOffset);
		d.drawSignalHead(s, helper.getLineStyle(), on);
	}

	public final Junction getItem3() {
		return getItem();
	}

	@Override
	public final DrawOrder getType() {
		return DrawOrder.SIGNAL;
	}

	public final SignalType getConfig() {
		return helper.getStyle();
	}

	public final void setItem(Junction item) {
		if (item != null) {
			SignalType current = getConfig();
			SignalType fresh = item.getOrientation();

			if (!current.isSubsidiary() || fresh.isSubsidiary()) {
				applyConfig(fresh);
			}
		}
		replaceItem(item);
	}

	public final void applyConfig(SignalType config) {
		helper.setStyle(config);
	}
}
