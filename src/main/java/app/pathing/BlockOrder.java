/*
 * Ranks route blocks for route selection. Each constant compares two RouteBlock values by handing
 * one part of them to another comparator: the block's end point through Ordering, its own sensor
 * state through the PASS variants of Ordering, its segment through RouteComparator, or its chain
 * depth. SHUTTLE_DEPTH and PASS_DEPTH compare by Ordering first and fall back to DEPTH only on a
 * tie.
 */
package app.pathing;

import app.layout.model2.Locomotive4;

import java.util.Comparator;

public enum BlockOrder implements Comparator<RouteBlock> {
	LENGTH {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			// The end point can lie past this block's own sensor state when the block continues
			// through a chain (see RouteBlock.getEndPoint), so two blocks starting at the same
			// point may still rank differently.
			return Ordering.LENGTH.compare(block1.getEndPoint(), block2.getEndPoint());
		}
	}, ORDER {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			return Ordering.ORDER.compare(block1.getEndPoint(), block2.getEndPoint());
		}
	}, DEPTH {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			// Ascending by depth, which is always at least 1, so shallower chains come first. For
			// example, depths 2 and 3 give -1, and the depth-2 block sorts first.
			return block1.getDepth() - block2.getDepth();
		}
	}, DIRECTION {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			return RouteComparator.DIRECTION.compare(block1.getSegment(), block2.getSegment());
		}
	}, SHUTTLE {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			return Ordering.SHUTTLE.compare(block1.getEndPoint(), block2.getEndPoint());
		}
	}, SHUTTLE_LENGTH {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			return Ordering.SHUTTLE_LENGTH.compare(block1.getEndPoint(), block2.getEndPoint());
		}
	}, SHUTTLE_DEPTH {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			final Locomotive4 pass1 = block1.getEndPoint();
			final Locomotive4 pass2 = block2.getEndPoint();
			// SHUTTLE compares the end points. Only when it reports equal rank does the shorter
			// chain win.
			final int result = Ordering.SHUTTLE.compare(pass1, pass2);
			return result == 0 ? DEPTH.compare(block1, block2) : result;
		}
	}, SHUTTLE_ORDER {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			return Ordering.SHUTTLE_ORDER.compare(block1.getEndPoint(), block2.getEndPoint());
		}
	}, PASS {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			// The PASS variants rank by the block's own sensor state rather than its end point, so
			// a chain is placed by where it starts.
			return Ordering.PASS.compare(block1.getSensorState(), block2.getSensorState());
		}
	}, PASS_LENGTH {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			return Ordering.PASS_LENGTH.compare(block1.getSensorState(), block2.getSensorState());
		}
	}, PASS_DEPTH {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			final Locomotive4 pass1 = block1.getSensorState();
			final Locomotive4 pass2 = block2.getSensorState();
			// This is the same tie-break as SHUTTLE_DEPTH, applied to the starting sensor state
			// instead of the end point.
			final int result = Ordering.PASS.compare(pass1, pass2);
			return result == 0 ? DEPTH.compare(block1, block2) : result;
		}
	}, PASS_ORDER {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			return Ordering.PASS_ORDER.compare(block1.getSensorState(), block2.getSensorState());
		}
	}, PASS_DIRECTION {
		@Override
		public int compare(final RouteBlock block1, final RouteBlock block2) {
			return RouteComparator.PASS_DIRECTION.compare(block1.getSegment(), block2.getSegment());
		}
	}
}
