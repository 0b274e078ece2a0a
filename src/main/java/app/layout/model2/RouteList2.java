/*
 * Chooses a route segment for the owning signal aspect from the entries of a StateMapping. Every
 * search scans the entries in order, skips those whose isPositive() is false, and casts each
 * source to RouteSegment, so a positive entry with another source type throws ClassCastException.
 * findBest ranks candidates in each tier with isBetter, which orders them by speed digit against
 * the owner's limit and hands ties to isBetterDirection. findPreferred and findFallback take the
 * first fitting entry per tier, and findFirst takes the first match. Each returns null when no
 * entry qualifies.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;

public final class RouteList2 implements Iterable<RouteSegment> {
	
	private final SignalAspect owner;
	private final ImmutableList<RouteOutputSet> entries;
	
	public RouteList2(final SignalAspect segment, final StateMapping states) {
		this.owner = segment;
		this.entries = states.getStates();
	}
	
	private int getStep() {
		return owner.getRouteDigit();
	}
	
	private boolean isLocked() {
		return owner.isDoubleYellowLamp();
	}
	
	private int getLimit() {
		return owner.getSpeedDigit();
	}
	
	/**
	 * With a null current, any candidate wins, and a candidate that is neither restricted nor
	 * double yellow never wins. Between restricted nodes, the speed digit nearest the owner's
	 * limit wins, with 0 counting as a hit. With limit 6 and current 4, a 5 wins and a 3 loses;
	 * with current 8, a 7 wins. A 0 or a 6 wins unless current is already 6.
	 */
	private boolean isBetter(final RouteSegment currentJunction, final SignalAspect potentialJunction) {
		boolean match = true;

		if (currentJunction == null) {

		} else if (!potentialJunction.isRestricted() && !potentialJunction.isDoubleYellowLamp()) {
			match = false;
		} else {
			final SignalAspect currentNode = currentJunction.getNode();

			if (currentNode.isRestricted()) {
				final int potentialPredicate = potentialJunction.getSpeedDigit();
				final int currentPredicate = currentNode.getSpeedDigit();

				if (potentialPredicate == currentPredicate) {
					match = isBetterDirection(currentNode, potentialJunction);
				} else {

					final int limit = getLimit();

					if (potentialPredicate == 0 || potentialPredicate == limit) {
						match = limit != currentPredicate;
					} else if (limit == 0) {
						match = isBetterDirection(currentNode, potentialJunction);
					} else if (currentPredicate > limit) {
						match = potentialPredicate < currentPredicate;
					} else {
						match = potentialPredicate < limit && potentialPredicate > currentPredicate;
					}
				}
			} else
				match = potentialJunction.isRestricted() || isBetterDirection(currentNode, potentialJunction);
		}

		return match;
	}

	/*
	 * Returns true if the potential route leads to a higher rated route
	 */
	private boolean isBetterDirection(final SignalAspect currentRoute, final SignalAspect potentialRoute) {
		boolean isBetter = false;
		
		if (isLocked() && potentialRoute.isDoubleYellowLamp()) {

			if (!currentRoute.isDoubleYellowLamp()) {
				isBetter = true;
			} else {

				final int currentStep = getStep();
				final int currentDirection = currentRoute.getRouteDigit();

				if (currentDirection == currentStep) {
					// Don't alter current direction
				} else {

					final int potentialDirection = potentialRoute.getRouteDigit();

					if (currentDirection == potentialDirection) {
						// Stay on current route
					} else if (potentialDirection == 0 || potentialDirection == currentStep) {
						// Switch to potential route
						isBetter = true;
					} else if (currentStep == 0) {
						// Stay on current route
					} else if (currentDirection > currentStep) {
						isBetter = potentialDirection < currentDirection;
					} else
						isBetter = potentialDirection < currentStep && potentialDirection > currentDirection;
				}
			}
		}

		return isBetter;
	}

	/**
	 * Uses four tiers in priority order: primary with secondary, primary only, fallback with
	 * secondary, and fallback only, and each tier keeps its best entry by isBetter. Fallback
	 * entries are considered only while no primary match has been found.
	 */
	public RouteSegment findBest(final ModeFilter primary, final ModeFilter secondary, final ModeFilter fallback) {
		RouteSegment bestMatch = null;
		RouteSegment bestPrimary = null;
		RouteSegment prediction = null;
		RouteSegment fallbackMatch = null;

		for (final RouteOutputSet out : entries) {

			if (out.isPositive()) {
				final RouteSegment junction = (RouteSegment) out.getSource();

				final SignalAspect node = junction.getNode();

				if (primary.matches(node)) {
					if (secondary.matches(node)) {

						if (isBetter(bestMatch, node)) {
							bestMatch = junction;
						}
					} else {
						if (isBetter(bestPrimary, node)) {
							bestPrimary = junction;
						}
					}
				} else if (bestMatch == null && bestPrimary == null && fallback.matches(node)) {
					if (secondary.matches(node)) {

						if (isBetter(prediction, node)) {
							prediction = junction;
						}
					} else if (isBetter(fallbackMatch, node)) {
						fallbackMatch = junction;
					}
				} 
			}
		}
		
		if (bestMatch == null) {
			if (bestPrimary != null) {
				bestMatch = bestPrimary;
			} else	if (prediction != null) {
				bestMatch = prediction;
	
			} else {
				bestMatch = fallbackMatch;
			}
		}

		return bestMatch;
	}
	
	/**
	 * Uses the same tiers without ranking, so the first entry per tier wins. A
	 * primary-and-secondary match ends the scan, and a primary-only match outranks both fallback
	 * tiers.
	 */
	public RouteSegment findPreferred(final ModeFilter primary, final ModeFilter secondary, final ModeFilter fallback) {
		RouteSegment bestMatch = null;
		RouteSegment prediction = null;
		RouteSegment fallbackMatch = null;

		for (final RouteOutputSet out : entries) {
			
			if (out.isPositive()) {
				final RouteSegment j = (RouteSegment) out.getSource();

				final SignalAspect node = j.getNode();
				
				if (primary.matches(node)) {
					if (secondary.matches(node)) {
						bestMatch = j;
						break; // Perfect match. No need to look further
					} else if (bestMatch == null)
						bestMatch = j;
				} else if (bestMatch == null && fallback.matches(node)) {
					if (prediction == null && secondary.matches(node))
						prediction = j;
					else if (fallbackMatch == null)
						fallbackMatch = j;
				}
			}
		}
		
		if (bestMatch == null) {
			if (prediction != null) {
				bestMatch = prediction;
			} else {
				bestMatch = fallbackMatch;
			}
		} 

		return bestMatch;
	}
	
	public RouteSegment findFirst(final ModeFilter allowedSearch) {
		RouteSegment match = null;
		
		for (final RouteOutputSet entry : entries) {
			if (entry.isPositive()) {
	
				final RouteSegment segment = (RouteSegment) entry.getSource();
				
				if (allowedSearch.matches(segment.getNode())) {
					match = segment;
					break;
				}
			}
		}
		return match;
	}
	
	/**
	 * A matchedSearch hit ends the scan; until then, the first avoidSearch hit is held as the
	 * answer.
	 */
	public RouteSegment findFallback(final ModeFilter matchedSearch, final ModeFilter avoidSearch) {
		RouteSegment match = null;
		
		for (final RouteOutputSet entry : entries) {
			if (entry.isPositive()) {
	
				final RouteSegment segment = (RouteSegment) entry.getSource();
				final SignalAspect node = segment.getNode(); 
				
				if (matchedSearch.matches(node)) {
					match = segment;
					break;
				} else if (match == null && avoidSearch.matches(node)) {
					match = segment;
				}
			}
		}
		return match;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<RouteSegment> iterator() {
		final Iterator<RouteOutputSet> findAll = entries.iterator();
		
		// hasNext does the advancing and buffers the segment it finds in hit, while next only
		// hands that segment over and clears it. Each next must therefore follow a hasNext that
		// returned true, or it returns null. Calling hasNext twice in a row skips the buffered
		// segment.
		return new Iterator<RouteSegment>() {
			RouteSegment hit = null;

			/**
			 * {@inheritDoc}
			 */
			@Override
			public RouteSegment next() {
				final RouteSegment found = hit;
				hit = null;
				
				return found;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean hasNext() {
				while (findAll.hasNext()) {
					final RouteOutputSet entry = findAll.next();
					if (entry.isPositive()) {
						hit = (RouteSegment) entry.getSource();
						return true;
					}
				}
				return false;
			}
		};
	}
}
