package app.pathing;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.layout.model2.Locomotive4;
import app.layout.model2.RouteUtils2;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackSide;

import java.util.Map;

/**
 * A path finder cache. Returns path to known destinations,
 * so as not to waste time on repeating path search.
 */
public final class PathFinderCache {

	private final PathFinder2 pathFinder;
	/**
	 * Keyed by the from/to pair. Empty results are stored too, so a failed search is not repeated.
	 * This class never removes entries.
	 */
	private final Map<PathPair, ImmutableList<RouteTree>> cache;
	/**
	 * A number of times path finder served a request from the cache.
	 */
	private int hitCount = 0;

	/**
	 * Creates new cache.
	 *
	 * @param pathFinder a path finder instance, or {@code null} to check direct paths only.
	 */
	public PathFinderCache(PathFinder2 pathFinder) {
		this.pathFinder = pathFinder;
		this.cache = MapFactory.newHashMap();
	}

	/**
	 * Computes a direct path. the origin should lead directly to the
	 * destination
	 *
	 * @return a direct path.
	 */
	private ImmutableList<RouteTree> directPaths(
			final TrackConnection origin, TrackConnection destination) {
		final Locomotive4 p = origin.getSensorState();
		final TrackSide fb1 = origin.getSensor();

		final Locomotive4 p1 = destination.getSensorState();
		final TrackSide fb2 = RouteUtils2.resolveNextDirection(
				p, fb1, p1);
		// Unlike reversePath, no cost is checked here; any resolved direction gives a path.
		if (fb2.isSet()) {
			final TrackSide z = destination.getSensor();
			final TrackSide d = fb2.opposite();
			// The destination must be entered at the opposite side. A both-sided destination is
			// narrowed, and other mismatches give no path.
			if (z != d) {
				if (!z.isBoth()) {
					return ImmutableList.empty();
				}
				// Target a single side
				destination = new TrackConnection(p1, d);
			}
			return ImmutableList.ofSingle(
					RouteTree.chain(origin, destination));
		}
		return ImmutableList.empty();
	}

	/**
	 * Finds paths between the positions. Regular searches are cached.
	 *
	 * @param from    a source position
	 * @param to      a destination position
	 * @param direct  whether to look for a direct path without the cache
	 * @return found paths, or an empty list.
	 */
	public ImmutableList<RouteTree> getTransitions(
			final TrackConnection from, final TrackConnection to,
			final boolean direct) {
		// When path finder is not set, only direct path is checked
		if (pathFinder == null) {
			return directPaths(from, to);
		}
		// Direct requests bypass the cache and are not stored.
		if (direct) {
			return pathFinder.reversePath(from, to);
		}
		final PathPair p = new PathPair(from, to);
		ImmutableList<RouteTree> r = cache.get(p);
		// Search and cache...
		if (r == null) {
			r = pathFinder.findPaths(from, to);
			cache.put(p, r);
		} else {
			// Counts only requests answered from the cache.
			hitCount++;
		}

		return r;
	}

	/**
	 * Reports whether a path finder instance supports a feature
	 *
	 * @param option path finder option
	 * @return true if a feature is supported, otherwise false
	 */
	public boolean hasOption(final PathFinder2.PathOption option) {
		return pathFinder != null && pathFinder.hasOption(option);
	}

	@Override
	public String toString() {
		return "Path finder cache size=" + cache.size() + ", hits=" +
				hitCount;
	}
}
