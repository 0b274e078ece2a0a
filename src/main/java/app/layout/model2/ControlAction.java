/*
 * Maps numeric control codes to actions run against a LayoutEditor. Each constant carries a code
 * and a display label, and overrides execute with the editor calls it makes. fromValue turns a
 * code back into a constant through the lookup map.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;
import app.signal.LocoUtils;
import app.signal.VehicleUtils;

public enum ControlAction implements ValueLookup<ControlAction>, SystemHandler {
	// @formatter:off
	BEEP(0, "Beep") {
		@Override
		public void execute(LayoutEditor dc) {
			dc.getPolicy().beep(0, 0);
		}
	},
	STOP(1, Messages.translate("main.action.control.stop")) {
		@Override
		public void execute(LayoutEditor dc) {
			dc.clear2();
		}
	},
	GO(2, Messages.translate("main.action.control.go")){
		@Override
		public void execute(LayoutEditor dc) {
			dc.load();
		}
	},
	CONNECT(3, Messages.translate("main.action.control.connect")) {
		@Override
		public void execute(LayoutEditor dc) {
			dc.start();
		}
	},
	DISCONNECT(4, Messages.translate("main.action.control.disconnect")) {
		@Override
		public void execute(LayoutEditor dc) {
			dc.goOffline();
		}
	},
	/**
	 * Codes do not follow declaration order: ALARM has 7 ahead of PAUSE 5 and CONTINUE 6, and 8
	 * and 9 are unused.
	 */
	ALARM(7, Messages.translate("main.action.control.alarm")) {
		@Override
		public void execute(LayoutEditor dc) {
			dc.resume();
		}
	},
	PAUSE(5, Messages.translate("main.action.control.pause")) {
        @Override
        public void execute(LayoutEditor dc) {
            dc.setPaused(true);
        }
	},
	CONTINUE(6, Messages.translate("main.action.control.continue")) {
        @Override
        public void execute(LayoutEditor dc) {
            dc.setPaused(false);
        }

	},
	/**
	 * Each bulk action works on the layout snapshot first and then on the status snapshot.
	 */
	STOP_ALL(10, Messages.translate("main.action.control.stop.all")) {
		@Override
		public void execute(LayoutEditor dc) {
			LocoUtils.clearAll(dc.getLayout().getSnapshot());
			VehicleUtils.settleVehicles(dc.getStatus().getSnapshot());
		}
	},
	FINISH_ALL(11, Messages.translate("main.action.control.finish.all")) {
		@Override
		public void execute(LayoutEditor dc) {
			LocoUtils.releaseAll(dc.getLayout().getSnapshot());
			VehicleUtils.startReadyVehicles(dc.getStatus().getSnapshot());
		}
	},
	START_ALL(12, Messages.translate("main.action.control.start.all")) {
		@Override
		public void execute(LayoutEditor dc) {
			LocoUtils.setModeForAll(dc.getLayout().getSnapshot(), VehicleControl.AUTOMATIC);
			VehicleUtils.broadcastMode(dc.getStatus().getSnapshot(), VehicleControl.AUTOMATIC);
		}
	};
	// @formatter:on

	@SuppressWarnings("rawtypes")
	private final static EnumValueMap<ControlAction> lookup = EnumValueMap.of(values());

	private final int value;
	private final String label;

	ControlAction(int value, String label) {
		this.value = value;
		this.label = label;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Every constant supplies its own body; there is no shared default.
	 */
	public abstract void execute(LayoutEditor dc);

	/**
	 * A code missing from the map, such as 8 or 9, returns the receiver rather than null, so the
	 * constant it is called on serves as the fallback.
	 */
	@Override
	public ControlAction fromValue(int value) {
		return lookup.getOr(value, this);
	}

	@Override
	public String toString() {
		return label;
	}
}
