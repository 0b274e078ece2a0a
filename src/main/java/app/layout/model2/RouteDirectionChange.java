/*
 * Sets whether a route may reverse a train's direction: always, never, or depending on the rolling
 * stock; each constant carries a translated label used as its text.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum RouteDirectionChange {
	FORBIDDEN {
		@Override
		public boolean allows(RollingStock stock) {
			return false;
		}
	},
	ALLOWED {
		@Override
		public boolean allows(RollingStock stock) {
			return true;
		}
	},
	DEPENDENT {
		@Override
		public boolean allows(RollingStock stock) {
			// The answer comes from the stock's limits, true only when they report both
			// directions.
			return stock.getLimits().isBoth();
		}
	},

	;

	private final String label;

	private RouteDirectionChange() {
		this.label=Messages.translate("route.direction.change."+name().toLowerCase());
	}

	@Override
	public String toString() {
		return label;
	}

	public abstract boolean allows(RollingStock stock);

}
