package app.layout.model2;

import app.collect.immutable.LengthUnit;
import app.collect.immutable.ListDeque;
import app.signal.ElementKind;
import app.signal.FitState;
import app.signal.LocoUtils;
import app.signal.RouteUtils;
import app.signal.TrackSearch;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.TrackNode;
import c.a.n.e.table.Turnout;
import app.model.Scale;

/**
 * Static helpers for the trains, schedules and block sides of controllers. Every change goes
 * through the controller's update methods with a callback that returns the new state.
 */
public final class RouteUtils2 {

	/** Returns the items of the train assignment of a managed element.
	 *  @param loco  control element
	 *  @param item  managed element
	 *  @return items of the assignment, empty if none was found
	 */
	public static TrackRoute getLimitsOf(Locomotive4 loco, RollingStock item) {
		TrainAssignment res = loco.getSequence().findTrain(item);
		return res != null ? res.getItems() : TrackRoute.EMPTY;
	}

	/** Determines the distance between the clearance of a consist and the relevant end
	 *  of the control element.
	 *  @param block       controller
	 *  @param side        reference end of the control element
	 *  @return distance to item (NaN if item could not be found)
	 */
	public static float findDistance(Locomotive4 block, TrackSide side) {
		TrainSequence trains = block.getSequence();
		TrainAssignment item = null;
		int count = trains.size();
		if (count > 0) {
			// With NEXT the trains are scanned from the first one, otherwise from the last one.
			// The first train found with a distance is used.
			if (side.isNext()) {
				for (int i = 0; i < count; i++) {
					TrainAssignment ti = trains.trainAt(i);
					if (ti.hasDistance()) {
						item = ti;
						break;
					}
				}
			} else
				for (int i = count - 1; i >= 0; i--) {
					TrainAssignment ti = trains.trainAt(i);
					if (ti.hasDistance()) {
						item = ti;
						break;
					}
				}
		}
		if (item == null)
			return Float.NaN;
		// The value of getSpeed is used as the distance of the assignment.
		float dist = item.getSpeed();
		// Example: block length 100, distance 30, train length 20. If the train faces the
		// reference side the result is 10, otherwise it is 70.
		return item.getDirection() == side
			? dist - item.getTrain().getLength()
			: block.getLength() - dist;
	}

	/** Retrieves the schedule entry of a managed element, if any.
	 *  @param block       controller
	 *  @param item		managed element
	 *  @return attached entry
	 */
	public static ScheduledEntry getFeature(Locomotive4 block, RollingStock item) {
		return block.getConnection().find(item);
	}

	/** Retrieves the vertical clearance position of a managed element.
	 *  @param block        controller
	 *  @param item		managed element
	 *  @return clearance position
	 */
	public static ItemPosition resolveClearance(BlockReservation block, TrainAssignment item) {
		Locomotive4 control = block.getControl();
		if (control == null)
			return ItemPosition.NONE;
		float length = control.getLength();
		// A control length of zero means no clearance is computed.
		if (length == 0)
			return ItemPosition.NONE;
		float height = item.getTrain().getLength();
		if (height == 0)
			return ItemPosition.NONE;
		// Headroom is never negative. Example: length 50 with an effective length of 10 gives 40,
		// and an effective length of 60 gives 0.
		float headroom = Math.max(length - getLength(control), 0);
		// A negative train length is compared by its size. It yields END only when it reaches the
		// headroom.
		if (height < 0) {
			return -height < headroom ? ItemPosition.NONE : ItemPosition.END;
		}
		// A train that fits into the headroom has no clearance position.
		if (height <= headroom)
			return ItemPosition.NONE;

		return resolveClearanceAt(block, item, headroom, height);
	}

	/** Locates the position at which the specified length ends, starting from the managed element
	 *  and continuing over the controllers of the block.
	 *  @param block       controller
	 *  @param item        managed element
	 *  @param offset      headroom of the control element
	 *  @param width       length to locate
	 *  @return located position
	 */
	public static ItemPosition resolveClearanceAt(BlockReservation block, TrainAssignment item, float offset, float width) {
		if (width <= offset)
			return ItemPosition.NONE;
		TrackRoute frame = item.getItems();
		float flen = frame.getLength();
		// Index 0 is the item's own frame. Controllers of the release list are counted from 1.
		int index = 1;
		float shift = offset;
		// limit is the running end of the length covered so far, and shift is the start of the
		// frame being checked.
		float limit = shift + flen;
		if (width <= limit) {
			// Example: offset 40, frame length 30, width 55. The result is within item 0, trimmed
			// at 15.
			return ItemPosition.of(0, frame.trimEnd(width - offset));
		}
		for (Locomotive4 obj : block.getRelease()) {
			float length = obj.getLength();
			// A controller with zero length ends the search at that controller.
			if (length == 0)
				return ItemPosition.of(index);
			limit += length;
			if (width <= limit) {
				return ItemPosition.of(index);
			}
			// The train's frame on this controller counts only when its length is positive.
			// trimEnd then gets the length measured from that frame's start.
			TrackRoute objFrame = getLimitsOf(obj, item.getTrain());
			float slen = objFrame.getLength();
			if (slen > 0) {
				shift = limit;
				limit += slen;
				if (width <= limit) {
					return ItemPosition.of(index, objFrame.trimEnd(width - shift));
				}
			}
			index++;
		}
		// The width reaches past every controller in the release list.
		return ItemPosition.END;
	}

	/** Checks whether a controller is blocked from moving.
	 *  @param controller       controller
	 *  @return true if controller have all property set, but route flag is not set
	 */
	public static final boolean isHeadBlocked(Locomotive4 controller) {
		// A controller counts as blocked only when it is wired, its booster is on (or unknown)
		// and it has no locked route.
		return controller.isElectrified()
			&& controller.getStatus().isUnknownOrOn()
			&& !hasLockedRoute(controller);
	}

	/** Checks if a controller and a holder is permitted to travel on the same direction.
	 *  @param controller	controller
	 *  @param holder		holding unit
	 *  @return true if the controller can move with the holder
	 */
	public static boolean isMovable(Locomotive4 controller, Locomotive4 holder) {
		TravelState state = getTravelState(controller, holder);
		if (state.isNot())
			return false;
		// A reversed orientation on only one side flips the result. NORMAL with the same
		// orientation is movable, and ANTI with opposite orientations is movable too.
		boolean diff = controller.getPolarity().isInverted() != holder.getPolarity().isInverted();
		return state.isNormal() ^ diff;
	}

	/** Checks whether the controller is attached to a complex turnout and it was completed.
	 *  @param controller controller
	 *  @return true if blocked
	 */
	public static boolean hasLockedRoute(Locomotive4 controller) {

		CrossingLocation item = controller.getCrossing();
		if (item == null)
			return false;
		Junction2 complex = item.getTrack();
		// A crossing whose handler is disabled never locks the route.
		if (!complex.getHandler().isEnabled())
			return false;
		ObjectType state = complex.getHead();
		// The route is locked while the crossing is OPEN, or while its current state differs from the
		// target state.
		return state == CrossingState.OPEN || state != complex.getTail();
	}

	/** Retrieves whether a another controller is adjacent to the specified end
	 *  of the current controller.
	 *  @param controller	current controller
	 *  @param side   	end of the current controller to be investigated
	 *  @param candidate	potential neighbour controller
	 *  @return true if it is an adjacent controller
	 */
	public static boolean isNeighbour(Locomotive4 controller, TrackSide side, Locomotive4 candidate) {
		switch (side) {
		case PREV:
			return controller.getNextParent() == candidate;
		case NEXT:
			return controller.getParentTrack() == candidate;
		case BOTH:
			return controller.getParentTrack() == candidate || controller.getNextParent() == candidate;
		default:
			return false;
		}
	}

	/** Checks whether the controller is attached to rolling stock.
	 *  @param controller	controller
	 *  @param item			attached element
	 *  @return true if attached
	 */
	public static boolean isCoupled(Locomotive4 controller, RollingStock item) {
		TrainSequence sequence = controller.getSequence();
		TrainAssignment train = sequence.findTrain(item);
		if (train == null)
			return false;
		// Coupling is checked on the side the train faces.
		BlockSideInfo info = getPropertiesAt(controller, train.getDirection());
		return info.allowsValue(BlockState.COUPLED);
	}

	/** Removes the specified element from the managed element list on the controller.
	 *  @param controller   controller
	 *  @param item		managed element
	 */
	public static void clearState(Locomotive4 controller, RollingStock item) {
		controller.updateSequence(new TrackItemListener() {

			@Override
			public TrainSequence apply(Locomotive4 loco, TrainSequence sequence) {
				return sequence.removeTrain(item);
			}
		});
	}

	/** Updates the specified element on the controller.
	 *  @param controller   controller
	 *  @param item		managed element
	 *  @param frame	updated visual data
	 */
	public static void setState(Locomotive4 controller, RollingStock item, TrackRoute frame) {
		controller.updateSequence(new TrackItemListener() {

			@Override
			public TrainSequence apply(Locomotive4 loco, TrainSequence sequence) {
				return sequence.setTrainItems(item, frame);
			}
		});
	}

	/** Updates schedule for the specified controller.
	 *  @param controller   controller
	 *  @param entry		updated schedule entry
	 *  */
	public static void applyCourse(Locomotive4 controller, ScheduledEntry entry) {
		controller.updateConnection(new Combiner<Locomotive4, EmptyAwareSet>() {

			@Override
			public EmptyAwareSet apply(Locomotive4 block, EmptyAwareSet set) {
				return set.withItem(entry);
			}

		});
	}

	/** Checks whether direction can change as part of releasing a controller.
	 *  @param controller   controller
	 *  @return true if directions can be changed
	 */
	public static final boolean canChangeDirection(Locomotive4 controller) {
		return !controller.getDirection().isOn()
			&& !controller.hasFlag(BlockFlag.NO_DIR_CHANGE);
	}

	/** Try to release the specified managed element.
	 *  @param controller	controller
	 *  @param item			managed element
	 *  @return true if operation was successful
	 *   */
	public static boolean tryRelease(RollingStock item, Locomotive4 controller) {
		final TrainSequence sequence = controller.getSequence();
		TrainAssignment train = sequence.findTrain(item);
		// No detach is attempted when the train is missing, inactive or has held items, or when
		// the controller has no trains but its route holds something. The result then only tells
		// whether the sequence is free.
		if (train == null
				|| !train.getState().isActive()
				|| (!sequence.hasTrains() && getLimitsOf(controller, item).anyHeld())
				|| train.getItems().anyHeld()
				) {
			return sequence.isFree();
		}
		return controller.updateSequence(new TrackItemListener() {

			@Override
			public TrainSequence apply(Locomotive4 block, TrainSequence current) {
				// The train is looked up again in the sequence passed to the callback, which may
				// differ from the one checked above. If the train is gone or inactive, that
				// sequence is returned unchanged.
				TrainAssignment train = current.findTrain(item);
				return train == null || !train.getState().isActive() ? current : current.detachTrain(item);
			}
		});
	}

	/** Resets the train state on the controller.
	 *  @param controller   controller
	 *  @param item		managed element
	 *  */
	public static void resetState(Locomotive4 controller, RollingStock item) {
		controller.updateSequence(new TrackItemListener() {

			@Override
			public TrainSequence apply(Locomotive4 block, TrainSequence sequence) {
				return sequence.step(item, Double.NaN, null);
			}
		});
	}

	/** Removes a train from the blocking sets for the specified controller.
	 *  @param controller  controller
	 *  @param item		managed element
	 */
	public static void clearBlockage(Locomotive4 controller, RollingStock item) {
		controller.updateConnection(new Combiner<Locomotive4, EmptyAwareSet>() {

			@Override
			public EmptyAwareSet apply(Locomotive4 block, EmptyAwareSet set) {
				return set.without(item);
			}

		});
	}

	/** Determines whether item fits the given clearance.
	 *  @param block   controller
	 *  @param item       size of the element
	 *  @return fit state
	 */
	public static FitState checkFit(Locomotive4 block, float item) {
		float limit = block.getLength();
		// A block length of zero lets every item fit.
		if (limit == 0)
			return FitState.FITS;
		if (item == 0)
			return FitState.UNKNOWN;
		// Unlike resolveClearance, the headroom here is not floored at zero. When the effective
		// length exceeds the block length, any nonzero item is TOO_LARGE.
		float headroom = limit - getLength(block);
		return item > headroom ? FitState.TOO_LARGE : FitState.FITS;
	}

	/** Determines whether a space is large enough for an element
	 *  @param limit     clearance
	 *  @param size   element space
	 *  @param bias      offset from the space
	 *  @return true if fits the given space, within the offset
	 */
	public static boolean isWithin(float limit, float size, float bias) {
		// A zero limit or a zero size always fits. Example: limit 10 with bias 2 accepts sizes up
		// to 8.
		return limit == 0 || size == 0 || (size <= limit - bias);
	}

	/** Retrieves the direction of the control element in the specified block.
	 *  @param controller        controller
	 *  @return direction
	 */
	public static TrackSide getSwitchDirection(Locomotive4 controller) {
		if (controller != null) {
			TrainAssignment train = controller.getSequence().getActiveTrain();
			if (train != null)
				return train.getDirection();
		}
		return TrackSide.NONE;
	}

	/** Finds the most likely target of a travel between two controllers.
	 *  @param front      controller the travel starts from
	 *  @param rear       controller the travel ends at
	 *  @param gate       preferred side of the rear controller
	 *  @return end of the front controller to check, or {@code NONE} if none of them can be a travel target
	 */
	public static TrackSide resolveDirection(Locomotive4 front, Locomotive4 rear, TrackSide gate) {

		// For controllers with sides the endpoint decides, and gate is not used.
		if (front.getCapability().hasSides())
			return RouteUtils.resolveEndpoint(front, rear, ElementKind.SIDE);
		TrackSide direction = TrackSearch.directionBetween(front, rear, gate);
		return direction;
	}

	/** Trim the specified length to the space found on the controller
	 *  @param length length to trim
	 *  @param space  controller space
	 *  @return trimmed length
	 */
	public static float clampLength(float length, float space) {
		if (space == 0)
			return length > 0 ? length : 0;
		// A negative length counts back from the space. Example: -3 in a space of 10 gives 7, and
		// 15 gives 10.
		return length >= 0 ? Math.min(space, length) : length + space;
	}

	/** Retrieves the default controller length.
	 *  @param scale     layout scale
	 *  @param capability level capability for the controller
	 *  @return default length
	 */
	public static final float getDefaultLength(Scale scale, Capability capability) {
		float def;
		// Defaults, in centimetres at the default scale: 5 for shunt, siding and station, 3 for
		// turntable and transfer table, 10 for everything else.
		switch (capability) {
		case SHUNT:
		case SIDING:
		case STATION:
			def = LengthUnit.CM.transform(5);
			break;
		case TURNTABLE:
		case TRANSFER_TABLE:
			def = LengthUnit.CM.transform(3);
			break;
		default:
			def = LengthUnit.CM.transform(10);
		}
	
		// The value is converted to the layout scale and rounded to one decimal. Example: 12.34
		// becomes 12.3.
		return Math.round(Scale.DEFAULT_SCALE.convert(scale, def) * 10) / 10f;
	}

	/** Retrieves the direction of the specified object in the specified block.
	 *  @param controller        controller
	 *  @param item	managed element
	 *  @return direction
	 */
	public static TrackSide getDirectionAt(Locomotive4 controller, RollingStock item) {
		if (controller != null) {
			TrainAssignment train = controller.getSequence().findTrain(item);
			if (train != null)
				return train.getDirection();
		}
		return TrackSide.NONE;
	}

	/** Retrieves the entry direction of a consist element.
	 *  @param item	consist element
	 *  @return entry direction
	 */
	public static TrackSide getEntryDirection(RollingStock item) {
		Train info = LocoUtils.getLocoInfo(item);
		// Without loco info, or with an unknown protocol, the controller's sequence direction is
		// used. NEXT is used when there is no controller.
		if (info == null || !info.getLevel().protocol().isKnown()) {
			Locomotive4 controller = item.getConsist().getControl();
			if (controller != null)
				return controller.getSequence().getDirection();
			return TrackSide.NEXT;
		}

		return info.getTimetable().isInverted() ? TrackSide.PREV : TrackSide.NEXT;
	}

	/** Retrieves effective size of the controller.
	 *  @param controller    controller
	 *  @return effective length
	 */
	public static final float getLength(Locomotive4 controller) {
		float length = controller.getSpeed();
		// NaN means no value is set, so the default for the scale and capability applies.
		return Float.isNaN(length) ? getDefaultLength(controller.getDisplayInfo(), controller.getCapability()) : length;
	}

	/** Checks whether a controller can travel adjacent to another one.
	 *  @param controller     current controller
	 *  @param holder     neighbour controller
	 *  @return travel state
	 */
	public static TravelState getTravelState(Locomotive4 controller, Locomotive4 holder) {

		TrackSide holderDir = getSwitchDirection(holder);
		// A holder without a directional active train cannot be travelled along.
		if (!holderDir.isDirectional())
			return TravelState.NOT;
		TrackSide dir;
		// Controllers with sides check a single resolved end. The others try their sequence
		// direction first (NEXT if unset), then the opposite end only if the first check gives
		// NOT.
		if (controller.getCapability().hasSides())
			dir = RouteUtils.resolveEndpoint(controller, holder, ElementKind.SIDE);
		else {
			dir = controller.getSequence().getDirection();
			if (!dir.isSet())
				dir = TrackSide.NEXT;
			TravelState state1 = checkTravel(controller, dir, holder, holderDir);
			if (!state1.isNot())
				return state1;
			dir = dir.opposite();
		}
		TravelState state2 = checkTravel(controller, dir, holder, holderDir);
		return state2;
	}

	/** Checks a specific end of the current controller whether an edge is reachable from the
	 * holder directional end.
	 */
	private static TravelState checkTravel(Locomotive4 controller, TrackSide dir, Locomotive4 holder, TrackSide holderDir) {

		TrackNode node = getLinkAt(controller, dir);
		if (node != null) {
			boolean normal;
			GroupNode link = TrackSearch.findAtDirection(node, holder, holderDir);
			if (link == null || !link.isValid())
				return TravelState.NOT;
			TrackSide side = link.getSide();
			// The travel is NORMAL when the link faces the checked end. Non-directional links fall
			// back to getBothDirections.
			if (side.isDirectional())
				normal = side == dir.opposite();
			else
				normal = RouteUtils.getBothDirections(controller, holder) == dir;
			return normal ? TravelState.NORMAL : TravelState.ANTI;
		}
		return TravelState.NOT;

	}

	/** Retrieves the neighbour block controller at the specified end of the controller.
	 *  The method returns neighbour controller only if it is directly the next controller,
	 *  if it is among stabled items, then it returns {@code null}.
	 *  @param controller     current controller
	 *  @param side        end of the current controller
	 *  @return neighbour, null if none was found directly at the specified end
	 */
	public static Locomotive4 getAdjacent(Locomotive4 controller, TrackSide side) {
		switch (side) {
		case PREV:
			return controller.getNextParent();
		case NEXT:
			return controller.getParentTrack();
		default:
			return null;
		}
	}

	/** Retrieves the group node of the track node at the specified end of the control element.
	 *  @param controller    controller
	 *  @param side   end of the control element, directional value
	 *  @return group node, null if there is no track node
	 */
	public static GroupNode getNeighbourLink(Locomotive4 controller, TrackSide side) {
		TrackNode node = getLinkAt(controller, side);
		return node != null ? node.asGroup() : null;
	}

	/** Finds the reference side towards the other controller, checking the preferred end first.
	 *  @param controller    controller
	 *  @param gate controller end to check first
	 *  @param gate2 other controller
	 *  @return side found, {@code NONE} if none
	 */
	public static TrackSide resolveNextDirection(Locomotive4 controller, TrackSide gate, Locomotive4 gate2) {
		TrackSide dir;
		if (gate.isPrev()) {
			dir = findFacing(controller.getPrevNode(), gate2);
			if (dir.isSet())
				return dir;
			return findFacing(controller.getNextNode(), gate2);
		} else {
			dir = findFacing(controller.getNextNode(), gate2);
			if (dir.isSet())
				return dir;
			return findFacing(controller.getPrevNode(), gate2);
		}
	}

	/** Collects the link if it belongs to the controller (EventHandler, the resolver of findFacing's walk).
	 *  @param controller	controller the links belong to
	 *  @param links		collected links
	 *  @param link			link to test
	 */
	public static void applyToGroup(Locomotive4 controller, ListDeque<GroupNode> links, GroupNode link) {
		if (link.getElement() == controller)
			links.add(link);
	}

	/** Finds the reference side of the specified parent are to be used when travelling towards
	 *  a specific neighbour controller.
	 *  @param parent        group node to explore from
	 *  @param controller           other controller
	 *  @return reference end of the specified group
	 */
	public static TrackSide findFacing(TrackNode parent, Locomotive4 controller) {
		if (parent == null || !parent.isValid())
			return TrackSide.NONE;
		ListDeque<GroupNode> links = ListDeque.empty();
		// collects every link that belongs to the other controller
		parent.findFirst(candidate -> {
			if (candidate.getElement() == controller)
				links.add(candidate);
			return null;
		});
		if (!links.isEmpty()) {
			// Unless the other controller runs in both directions, any PREV link wins. Otherwise
			// the first link found decides.
			if (controller.getDirection() != BlockDirection.BOTH) {
				for (GroupNode link : links) {
					if (link.getSide().isPrev())
						return TrackSide.PREV;
				}
			}
			return links.firstElement().getSide();
		}
		return TrackSide.NONE;
	}

	/** Retrieves the track node at the specified end of the controller.
	 *  @param controller    controller
	 *  @param side   end of the controller
	 *  @return track node
	 */
	public static TrackNode getLinkAt(Locomotive4 controller, TrackSide side) {
		return getPropertiesAt(controller, side).getNode();
	}

	/** Retrieves the block properties of the controller side.
	 *  @param controller   controller
	 *  @param side  end of the controller
	 *  @return block properties, Empty if not found
	 */
	public static BlockSideInfo getPropertiesAt(Locomotive4 controller, TrackSide side) {
		switch (side) {
		case PREV:
			return controller.getLinks();
		case NEXT:
			return controller.getSignalState();
		case BOTH:
			// BOTH maps to the next side only for controllers with sides.
			return controller.getCapability().hasSides()
				? controller.getSignalState()
				: BlockSideInfo.EMPTY;
		default:
			return BlockSideInfo.EMPTY;
		}
	}

	/** Retrieves the available speeds of the controller at the specified end.
	 *  @param controller   controller
	 *  @param side  end of the controller to check
	 *  @return route information
	 */
	public static SignalAspect getRoutes(Locomotive4 controller, TrackSide side) {
		switch (side) {
		case PREV:
			return controller.getPrevSignal();
		case NEXT:
			return controller.getNextSignal();
		default:
			return SignalAspect.getUndefined();
		}
	}

	/** Finds the current speed limit set on the specified track node.
	 *  @param item group node to inspect
	 *  @return lowest speed limit (100 if none); if a zero limit is found, 0 or the negated lowest non-zero limit
	 */
	public static int getLimitValue(GroupNode item) {
		// 100 stands for no limit. Only Turnout ancestors from the parent up to the root
		// contribute.
		int lim = 100;
		boolean positive = true;
		TrackNode node = item.getParent();
		while (node != null) {
			if (node instanceof Turnout) {
				Controllable sw = ((Turnout) node).getTurnout();
				SpeedLimits info = sw.getSwitchState2();
				if (info.hasSpeeds()) {
					SpeedRestriction value = info.limitFor(sw.getHead());
					if (value.isLimited()) {
						int newValue = value.getValue();
						// A zero limit does not lower lim; it only makes the result non-positive.
						if (newValue == 0) {
							positive = false;
						} else if (newValue < lim)
							lim = newValue;
					}
				}
			}
		    node = node.getParent();
		}
		// Example: limits 60 and 0 give -60, only 0 gives 0, and 60 and 40 give 40.
		return positive ? lim : lim == 100 ? 0 : -lim;
	}

	/** Finds the minimum speed restriction set on the specified track node.
	 *  @param item group node to inspect
	 *  @return minimum set speed restriction
	 */
	public static SpeedRestriction getMinRestriction(GroupNode item) {
		SpeedRestriction restr = SpeedRestriction.UNRESTRICTED;
		TrackNode node = item.getParent();
		while (node != null) {
			if (node instanceof Turnout) {
				Controllable sw = ((Turnout) node).getTurnout();
				SpeedLimits info = sw.getSwitchState2();
				if (info.hasSpeeds()) {
					SpeedRestriction value = info.limitFor(sw.getHead());
			    	// The restriction that compares lowest wins, starting from UNRESTRICTED.
			    	if (value.compareTo(restr) < 0) {
			    		restr = value;
			    	}
				}
			}
		    node = node.getParent();
		}
		return restr;
	}

	/** Produces the connection position at the end of the specified path change tool.
	 *  @param rollStock   path traveller
	 *  @param radius   radius of the path change
	 *  @param rear     true to use the rear part of the object, otherwise false
	 *  @return connection to continue
	 */
	public static TrackConnection getPathEnd(RollingStock rollStock, RouteDirectionChange radius, boolean rear) {
		BlockReservation controller = rollStock.getConsist();
		// Stock that the radius allows is handled as BOTH whatever its limits are.
		VehicleSide bounds = radius.allows(rollStock) ? VehicleSide.BOTH : rollStock.getLimits();
		Locomotive4 entry;
		TrackSide side;
		switch (bounds) {
		// Unknown bounds fall through to BOTH.
		default:
		case BOTH:
			if (rear) {
				entry = controller.getControl();
				side = getDirectionAt(entry, rollStock);
			} else {
				entry = controller.getTail();
				side = getDirectionAt(entry, rollStock);
			}
			break;
		case FRONT:
			// Reversed front-limited stock always starts from the head on the opposite side, and
			// rear is not used.
			if (rollStock.getDirection().isBackward()) {
				entry = controller.getHead();
				side = getDirectionAt(entry, rollStock).opposite();
			} else if (rear) {
				entry = controller.getControl();
				side = getDirectionAt(entry, rollStock);
			} else {
				entry = controller.getTail();
				side = getDirectionAt(entry, rollStock);
			}
			break;
		case REAR:
			if (rollStock.getDirection().isBackward()) {
				if (rear) {
					entry = controller.getControl();
					side = getDirectionAt(entry, rollStock);
				} else {
					entry = controller.getTail();
					side = getDirectionAt(entry, rollStock);
				}
			} else {
				// Non-reversed rear-limited stock always starts from the head on the opposite
				// side, and rear is not used.
				entry = controller.getHead();
				side = getDirectionAt(entry, rollStock).opposite();
			}
			break;
		}
		return TrackConnection.of(entry, side);
	}
	
	/** Clamps an offset into a space of the specified size; a negative offset counts back from the end.
	 */
	public static float clampTo(float bias, float size) {
		// With a zero size, positive offsets pass through and the others become 0.
		if (size == 0)
			return bias > 0 ? bias : 0;
		if (bias > 0)
			return bias < size ? bias : size;
	    // Zero and negative offsets count back from the end. Example with size 10: 0 gives 10, -3
	    // gives 7, -12 gives 0, and 15 gives 10.
	    bias += size;
		return bias < 0 ? 0 : bias;
	}

}
