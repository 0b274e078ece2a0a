/*
 * Works out which output pins on a train's vehicles belong to a given platform, for use by signal
 * logic. `resolve` reads the platform's side and picks the vehicles to check: one end, both ends,
 * every moving vehicle, or the first match. It then asks helper lookups to find a named pin in
 * each vehicle's target pin table. When the train's direction is backward ("downhill"), front and
 * rear swap, so the last active vehicle counts as the front. Each found pin is wrapped with its
 * route as an `OutputToggle`, and an empty list means no match.
 */
package app.signal;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.layout.model2.Locomotive4;
import app.layout.model2.NamedPinTable;
import app.layout.model2.OutputToggle;
import app.layout.model2.Platform;
import app.layout.model2.Platform2;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteUtils2;
import app.layout.model2.RouteView;
import app.layout.model2.Side;
import app.layout.model2.Train2;
import app.layout.model2.TrainAssignment;

public final class ConnectionResolver
{
	// ------------------------------------------------------
	// Vehicle-specific
	// ------------------------------------------------------

	private static OutputToggle findSideConnection(Vehicle vehicle,
		Platform2 face, boolean frontFacing)
	{
		if(vehicle instanceof AbstractDirectedItem)
		{
			RouteView route = ((AbstractDirectedItem)vehicle).getTarget();
			NamedPinTable connections = route.getPinTable();
			if(connections.isEmpty())
				return null;

			// Example: `frontFacing` true and the vehicle stands backward gives false, so the
			// plain name is tried; `frontFacing` true on a forward vehicle gives true, so the
			// opposite name is tried.
			boolean flipped = frontFacing ^ vehicle.getLocation().isBackward();
			int pin = connections.indexOfKey(flipped ? face.getOppositeName() : face.getName());
			if(pin >= 0)
				return new OutputToggle(route, pin);
			else
			{
				pin = connections.indexOfKey(face.getBaseName());
				if(pin >= 0)
					return new OutputToggle(route, pin);
			}
		}

		return null;
	}

	/**
	 * Finds the side of the platform mode at the train's position through the consist's
	 * controlling locomotive and that locomotive's train assignment for this vehicle. Any missing
	 * link along that chain yields `Side.NONE`.
	 */
	private static Side lookupTrackType(RollingStock vehicle)
	{
		Locomotive4 lead = vehicle.getConsist().getControl();
		if(lead != null)
		{
			TrainAssignment binding = lead.getSequence().findTrain(vehicle);
			if(binding != null)
			{
				Platform position = RouteUtils2.getPropertiesAt(lead,
					binding.getDirection()).getMode();
				if(position != null)
					return position.getSide();
			}
		}
		return Side.NONE;
	}

	/**
	 * Like `findSideConnection`, but it builds the key as the platform name plus ".front" or
	 * ".rear" and then falls back to the base name.
	 */
	private static OutputToggle findInsideConnection(Vehicle vehicle,
		Platform2 platform, boolean forward)
	{
		if(vehicle instanceof AbstractDirectedItem)
		{
			RouteView route = ((AbstractDirectedItem)vehicle).getTarget();
			NamedPinTable connections = route.getPinTable();
			if(connections.isEmpty())
				return null;

			String face;
			{
				// Example: `forward` true on a vehicle that is not backward gives `reverse` true,
				// so "name.rear" is tried; the same vehicle with `forward` false tries
				// "name.front".
				boolean reverse = vehicle.getLocation().isBackward() ^ forward;
				face = platform.getName() + (reverse ? ".rear" : ".front");
			}
			int pin = connections.indexOfKey(face);
			if(pin >= 0)
				return new OutputToggle(route, pin);
			else
			{
				pin = connections.indexOfKey(platform.getBaseName());
				if(pin >= 0)
					return new OutputToggle(route, pin);
			}
		}

		return null;
	}

	/**
	 * Matches by prefix of the platform name rather than the exact key, so a pin such as
	 * "name.left" also matches. The route must have a pin table, because it is used without a null
	 * check.
	 */
	public static OutputToggle findByName(RouteView route, Platform2 platform)
	{
		String name = platform.getName();
		NamedPinTable connections = route.getPinTable();
		int pinIndex = connections.indexOfPrefix(name);
		return pinIndex >= 0 ? new OutputToggle(route, pinIndex) : null;
	}

	private static OutputToggle findByNode(Vehicle vehicle, Platform2 platform)
	{
		if(vehicle instanceof AbstractDirectedItem)
			return findByName(((AbstractDirectedItem)vehicle).getTarget(), platform);

		return null;
	}

	/**
	 * Returns pins in order from the train's front. The list is empty when the route has no
	 * vehicles, when no vehicle matches, or when the platform side is unhandled.
	 */
	public static ImmutableList<OutputToggle> resolve(RollingStock vehicle, Platform2 platform)
	{
		Train2 route = vehicle.getRoute();
		if(route.isEmpty())
			return ImmutableList.empty();

		// `downhill` decides which end of the item list is the front, and for the side lookups it
		// also decides which facing name is used.
		boolean downhill = vehicle.getDirection().isBackward();
		switch(platform.getSide())
		{
		case FRONT:
			{
				Vehicle node = (downhill ? route.findLastActive() : route.findFirstActive());
				OutputToggle pin = (node == null ? null : findSideConnection(node, platform, downhill));
				return pin == null ? ImmutableList.empty() : ImmutableList.ofSingle(pin);
			}

		case REAR:
			{
				Vehicle node = (downhill ? route.findFirstActive() : route.findLastActive());
				OutputToggle pin = (node == null ? null : findSideConnection(node, platform, downhill));
				return pin == null ? ImmutableList.empty() : ImmutableList.ofSingle(pin);
			}

		case BOTH:
			{
				Vehicle front = (downhill ? route.findLastActive() : route.findFirstActive());
				if(front == null)
					return ImmutableList.empty();

				ImmutableList<OutputToggle> bindings = ImmutableList.empty();
				OutputToggle pin = findByNode(front, platform);
				if(pin != null)
					bindings = bindings.withAppended(pin);

				Vehicle end = (downhill ? route.findFirstActive() : route.findLastActive());
				// Skipped when a single active vehicle is both front and end, so the same pin is
				// not added twice.
				if(end != front)
				{
					pin = findByNode(end, platform);
					if(pin != null)
						bindings = bindings.withAppended(pin);
				}

				return bindings;
			}

		case PLATFORM:
			{
				// The platform mode's side picks the suffix. For LEFT, a vehicle whose backward
				// flag differs from `downhill` gets ".right", and RIGHT mirrors this. BOTH adds up
				// to two pins per vehicle, and NONE uses the bare station name.
				Side trackType = lookupTrackType(vehicle);
				String stationName = platform.getName();
				ListDeque<OutputToggle> pins = ListDeque.empty();
				for(Vehicle obj: route.getItems())
				{
					// Stopped vehicles and vehicles without a target route are skipped, so they
					// add no pins.
					if(!obj.isMoving() || !(obj instanceof AbstractDirectedItem))
						continue;

					RouteView route2 = ((AbstractDirectedItem)obj).getTarget();
					NamedPinTable connections = route2.getPinTable();
					boolean reverse = obj.getLocation().isBackward() ^ downhill;
					int conn;
					switch(trackType)
					{
					case LEFT:
						conn = connections.indexOfKey(stationName + (reverse ? ".right" : ".left"));
						if(conn >= 0)
							pins.add(new OutputToggle(route2, conn));
						break;

					case RIGHT:
						conn = connections.indexOfKey(stationName + (!reverse ? ".right" : ".left"));
						if(conn >= 0)
							pins.add(new OutputToggle(route2, conn));
						break;

					case BOTH:
						conn = connections.indexOfKey(stationName + ".left");
						if(conn >= 0)
							pins.add(new OutputToggle(route2, conn));
						conn = connections.indexOfKey(stationName + ".right");
						if(conn >= 0)
							pins.add(new OutputToggle(route2, conn));
						break;

					case NONE:
						conn = connections.indexOfKey(stationName);
						if(conn >= 0)
							pins.add(new OutputToggle(route2, conn));
						break;

					default:
						break;
					}
				}
				return ImmutableList.copyOfIndexed(pins);
			}

		case LEFT:
		case RIGHT:
			{
				ListDeque<OutputToggle> pins = ListDeque.empty();
				for(Vehicle obj: route.getItems())
				{
					if(!obj.isMoving())
						continue;

					OutputToggle xRef = findSideConnection(obj, platform, downhill);
					if(xRef != null)
						pins.add(xRef);
				}
				return ImmutableList.copyOfIndexed(pins);
			}

		case HEAD:	// lead vehicle
			{
				Vehicle front = (downhill ? route.findLastActive() : route.findFirstActive());
				if(front == null)
					return ImmutableList.empty();
				OutputToggle pin = findByNode(front, platform);
				return pin == null ? ImmutableList.empty() : ImmutableList.ofSingle(pin);
			}

		case TAIL:
			{
				Vehicle end = (downhill ? route.findFirstActive() : route.findLastActive());
				if(end == null)
					return ImmutableList.empty();
				OutputToggle pin = findByNode(end, platform);
				return pin == null ? ImmutableList.empty() : ImmutableList.ofSingle(pin);
			}

		// Scans from the front end: when downhill that is the end of the list, hence the reverse
		// index loop. It stops at the first moving vehicle with a matching pin.
		case NONE:	// first matching vehicle, seen from the front
			{
				ImmutableList<Vehicle> items = route.getItems();
				if(downhill)
				{
					for(int i = items.size() - 1; i >= 0; i--)
					{
						Vehicle obj = items.get(i);
						if(!obj.isMoving())
							continue;

						OutputToggle pin = findByNode(obj, platform);
						if(pin != null)
							return ImmutableList.ofSingle(pin);
					}
				}
				else
				{
					for(Vehicle obj: items)
					{
						if(!obj.isMoving())
							continue;

						OutputToggle pin = findByNode(obj, platform);
						if(pin != null)
							return ImmutableList.ofSingle(pin);
					}
				}
				return ImmutableList.empty();
			}

		// Always uses the first and last active vehicles in list order, whatever the direction. At
		// least two distinct active vehicles are needed, and the result keeps the front pin before
		// the end pin when both exist.
		case BOTH_INSIDE:
			{
				Vehicle front = route.findFirstActive();
				Vehicle end = route.findLastActive();
				if(front == null || end == null || front == end)
					return ImmutableList.empty();

				OutputToggle first = findInsideConnection(front, platform, true);
				OutputToggle second = findInsideConnection(end, platform, false);
				ImmutableList<OutputToggle> bindings = ImmutableList.empty();
				if(first == null)
				{
					if(second != null)
						bindings = ImmutableList.ofSingle(second);
				}
				else
				{
					bindings = (second == null
						? ImmutableList.ofSingle(first) : ImmutableList.of2(first, second));
				}
				return bindings;
			}

		case ALL:
			{
				ListDeque<OutputToggle> pins = ListDeque.empty();
				for(Vehicle obj: route.getItems())
				{
					if(!obj.isMoving())
						continue;

					OutputToggle xRef = findByNode(obj, platform);
					if(xRef != null)
					{
						// Prepending while downhill reverses the list order, so the result still
						// runs from the train's front.
						if(downhill)
							pins.addFirst(xRef);
						else
							pins.add(xRef);
					}
				}
				return ImmutableList.copyOfIndexed(pins);
			}

		default:
			return ImmutableList.empty();
		}
	}
}
