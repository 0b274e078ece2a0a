package app.signal;

import app.layout.model2.AccessoryState3;
import app.layout.model2.Address;
import app.layout.model2.BlockReservation;
import app.layout.model2.CellRing;
import app.layout.model2.Connection;
import app.layout.model2.DecoderType2;
import app.layout.model2.DetectionType2;
import app.layout.model2.Direction;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteElement;
import app.layout.model2.RouteUtils2;
import app.layout.model2.TrackSide;
import app.layout.model2.Train2;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TurntableDirection;
import app.layout.model2.TurntablePosition;
import c.a.n.e.table.TrackNode;
import c.a.n.e.table.Turntable;
import app.station.Accessory;
import app.station.CommandStation;

public final class RouteUtils {

	public static void updateSignalType(final RouteElement el) {
		// Elements with an empty count keep their current signal type.
		if (!el.count().isKnown()) {
			return;
		}
		final Accessory decoder = el.getInterface();
		// Without a decoder the signal type is left untouched; DTC stations map to DTC, a
		// Brarevan primary protocol to RSLX, all others to M7687.
		if (decoder != null) {
			final CommandStation type = decoder.getType();
			el.setSignal(type == CommandStation.DTC ? DecoderType2.DTC
					: type.getPrimaryProtocol().isBrarevan() ? DecoderType2.RSLX : DecoderType2.M7687);
		}
	}

	/**
	 * Direction of the stock, flipped for every reserved step that cannot be
	 * reached from the side the stock is assigned to.
	 */
	private static Direction resolveRouteStep(final RollingStock stock, final boolean signals) {
		Direction dirResult;
		dirResult = stock.getDirection();
		if (signals) {
			final BlockReservation conList = stock.getConsist();
			Locomotive4 cur = conList.getControl();
			// No walk happens when there is no control element or it is the turntable itself, so
			// the stock's own direction is returned; otherwise the walk ends at the turntable.
			if (cur != null && !cur.getCapability().isTurntable()) {
				for (final Locomotive4 next : conList.getReserved()) {
					final TrainAssignment trainAssignment = cur.getSequence().findTrain(stock);
					// A step not found from the assigned side flips the direction, so two such
					// steps cancel each other out.
					if (trainAssignment != null && TrackSearch.findAt(
							RouteUtils2.getPropertiesAt(cur, trainAssignment.getDirection()).getNode(), next) == null) {
						dirResult = dirResult.reverse();
					}
					// The turntable step is still checked for a flip before the walk stops.
					if (next.getCapability().isTurntable()) {
						break;
					}
					cur = next;
				}
			}
		}
		return dirResult;
	}

	public static final TurntablePosition findRouteForIndex(final RouteElement el, final int newRide) {
		final CellRing paths = el.getOptions();
		final int size = paths.capacity();
		final int maxRide = size / 2;
		final TurntablePosition turn = el.getHead();
		// Adding size keeps the value non-negative before the modulo. Example: size 8, head 6,
		// newRide 1 gives (1 - 6 + 8) % 8 = 3, below 4, so clockwise.
		final int move = (newRide - turn.getCount() + size) % size;
		// Exactly half a turn is equally long both ways, so the head's current rotation sense is
		// kept.
		return TurntablePosition.of(newRide, move == maxRide ? turn.isClockwise() : move < maxRide);
	}

	public static final int getOppositeIndex(final RouteElement el) {
		return wrapOppositeIndex(el.getOptions(), el.getHead().getCount());
	}

	public static final int wrapOppositeIndex(final CellRing cell, final int i) {
		final int max = cell.capacity();
		// Example: count 8, index 3 gives (4 + 3) % 8 = 7, and index 6 gives 2. The index is
		// expected in 0..count-1, and a count of zero throws ArithmeticException.
		return (max / 2 + i) % max;
	}

	/**
	 * Prepends an address for every set bit of {@code index}, two bits per
	 * address: even bits are red, odd bits green.
	 */
	public static final Address appendSegments(final int addr, final int index, final int count, final Address next) {
		Address out = next;
		// Walking from the highest bit down while prepending leaves low bits first. Example: addr
		// 10, index 0b0110, count 4 gives 10 green, 11 red, then next. Bits at or above count are
		// ignored.
		for (int ix = count - 1; ix >= 0; ix--) {
			if ((index & (1 << ix)) != 0) {
				out = Address.prepend(addr + (ix / 2),
						ix % 2 == 0 ? AccessoryState3.RED : AccessoryState3.GREEN, out);
			}
		}
		return out;
	}

	/**
	 * Resolve the track side to use when moving from {@code tr} to
	 * {@code from}, taking turntables and the assigned train into account.
	 */
	public static TrackSide resolveEndpoint(final Locomotive4 tr, final Locomotive4 from, final ElementKind kind) {
		final TrainAssignment trAss = tr.getSequence().getActiveTrain();
		final TrackSide dir = trAss != null ? trAss.getDirection() : TrackSide.NONE;
		// A side already set to both is returned without searching.
		if (dir.isBoth()) {
			return dir;
		}

		// current track side
		final TrackSide cdir = dir.isSet() ? dir : TrackSide.NEXT;
		final TrackNode tip = RouteUtils2.getLinkAt(tr, cdir);
		final TrackNode tgt = TrackSearch.findAt(tip, from);
		// NONE means from cannot be reached from the tip.
		if (tgt == null) {
			return TrackSide.NONE;
		}
		if (tip instanceof Turntable) {
			TrackNode link = tgt;
			TrackNode prior;
			// Climb from the target until the parent is the turntable, so prior ends as the node
			// directly under it. If the chain never meets the tip, prior is the topmost node.
			do {
				prior = link;
				link = link.getParent();
			} while (link != null && link != tip);
			final Turntable curTt = (Turntable) tip;
			final Connection tribTt = curTt.getStateFor(prior);
			if (tribTt != null) {
				final TurntableDirection tDir = tribTt.getDirection();
				if (trAss != null) {
					final RollingStock trRef = trAss.getTrain();
					final Train2 trTrain = trRef.getRoute();
					final LocomotiveRef em = trTrain.getHead();
					// A single symmetrical vehicle skips these rules and uses the turntable's own
					// direction.
					if (em != null && (trTrain.size() != 1
							|| !em.getLocomotive().hasFlag(DetectionType2.SYMMETRICAL))) {
						switch (tDir) {
							case NONE:
								// With limits enabled, break leaves the switch and falls through
								// to the turntable's direction below.
								if (trRef.getLimits().isPresent()) {
									break;
								}
								return cdir;
							case TURN:
								if (kind.keepsDirection()) {
									return cdir;
								}
								return cdir.opposite();
							case FORWARD:
								// The side flips when exactly one of route direction and head
								// orientation is backward.
								if (resolveRouteStep(trRef, kind.followsReservation()).isBackward()
										^ em.getLocation().isBackward()) {
									return cdir.opposite();
								}
								return cdir;
							case BACKWARD:
								if (resolveRouteStep(trRef, kind.followsReservation()).isForward()
										^ em.getLocation().isBackward()) {
									return cdir.opposite();
								}
								return cdir;
							default:
								return cdir;
						}
					}
					return curTt.directionTo(tr, from);
				}
				// Without an assignment, only an undirected connection asks the turntable; any
				// other keeps the current side.
				if (tDir == TurntableDirection.NONE) {
					return curTt.directionTo(tr, from);
				}
			}
			return cdir;
		}
		return cdir;
	}

	/**
	 * Reversed turntable direction towards {@code target}, or both
	 * directions when {@code from} is not on a turntable.
	 */
	public static final TrackSide getBothDirections(final Locomotive4 target, final Locomotive4 from) {
		final TrackNode nt = from.getNextNode();
		if (nt instanceof Turntable) {
			// The turntable's direction towards the target, reversed.
			return ((Turntable) nt).directionTo(null, target).opposite();
		}
		return TrackSide.BOTH;
	}

}
