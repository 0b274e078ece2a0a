/*
 * Orders track connections when the path finder sorts stops. Most constants apply the matching
 * Ordering comparator to each connection's block from getSensorState. DIRECTION compares route
 * counts instead, and PASS_DIRECTION uses PASS with DIRECTION as the tie-breaker.
 */
package app.pathing;

import app.layout.model2.TrackConnection;

import java.util.Comparator;

public enum RouteComparator implements Comparator<TrackConnection> {
	LENGTH {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			return Ordering.LENGTH.compare(o1.getSensorState(), o2.getSensorState());
		}
	}, ORDER {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			return Ordering.ORDER.compare(o1.getSensorState(), o2.getSensorState());
		}
	}, DIRECTION {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			// A higher route count sorts first: counts 3 and 1 give 1 - 3 = -2, which places the
			// connection with 3 first.
			return o2.getRouteCount() - o1.getRouteCount();
		}
	}, PASS {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			return Ordering.PASS.compare(o1.getSensorState(), o2.getSensorState());
		}
	}, PASS_LENGTH {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			return Ordering.PASS_LENGTH.compare(o1.getSensorState(), o2.getSensorState());
		}
	}, PASS_ORDER {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			return Ordering.PASS_ORDER.compare(o1.getSensorState(), o2.getSensorState());
		}
	}, PASS_DIRECTION {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			int cmp = Ordering.PASS.compare(o1.getSensorState(), o2.getSensorState());
			// Route count decides only for blocks that PASS rates equal.
			return cmp == 0 ? DIRECTION.compare(o1, o2) : cmp;
		}
	}, SHUTTLE {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			return Ordering.SHUTTLE.compare(o1.getSensorState(), o2.getSensorState());
		}
	}, SHUTTLE_LENGTH {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			return Ordering.SHUTTLE_LENGTH.compare(o1.getSensorState(), o2.getSensorState());
		}
	}, SHUTTLE_ORDER {
		@Override
		public int compare(TrackConnection o1, TrackConnection o2) {
			return Ordering.SHUTTLE_ORDER.compare(o1.getSensorState(), o2.getSensorState());
		}
	};
}
