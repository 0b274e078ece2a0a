/*
 * Reads a "control-items" element into the LayoutEditor returned by the parse context's
 * getDisplay, giving each recognised section tag its own sub-parser. begin binds the editor and
 * resets the section state. startChildElement picks the sub-parser and records which section is
 * open. childFinished takes that parser's built list, passes it with the matching editor slot to
 * checkDuplicates, and sets the state back to NONE. Only one section is open at a time, and the
 * handler closes on an end tag only while no section is open.
 */
package app.layout.xml;

import app.collect.immutable.ImmutableList;
import app.layout.model2.LayoutEditor;
import app.layout.model2.RouteSlot;
import app.layout.model2.SortableObject;
import app.xml.XmlElementHandler;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ControlItemsHandler extends BaseElementParser<LayoutEditor> {
	private static final Logger logger = Logger.getLogger(ControlItemsHandler.class.getName());

	/**
	 * One sub-parser per section, each created once in the constructor and reused for every
	 * control-items element; all of them share this handler's parse context.
	 */
	private final InterfacesParser interfaces;
	private final FeedbackParser feedbacks;
	private final AccessoriesParser accessories;
	private final MemoryCollection memory;
	private final BoostersParser boosters;
	private final LaneListParser2 lanes;
	private final BlockParser blocks;
	private final IntersectionsParser intersections;
	private final StationsParser stations;
	private final TrainsParser trains;
	private final TrainRouteCollection trainRoutes;
	/**
	 * Reads the same kind of content as trainRoutes, but under the tag "routes". Both fill the
	 * editor's timetable slot, and childFinished tells them apart by object identity.
	 */
	private final TrainRouteCollection routes;
	private final TrainTypesHandler trainTypes;
	private final LocomotiveCollection locomotives;
	private final WagonListParser wagons;
	private final CarRoutesParser carRoutes;
	private final CarsParser cars;
	private final ActionsParser actions;
	/**
	 * Editor being filled: set in begin, returned by result, and set to null by clear.
	 */
	private LayoutEditor current;
	/**
	 * Section whose sub-parser is open. NONE means the handler is waiting for its next top-level
	 * child or for its own end tag.
	 */
	private Section state = Section.NONE;
	
	private enum Section {
		NONE, TIME, INTERFACES, FEEDBACKS, ACCESSORIES, MEMORY,
		BOOSTERS, BLOCKS, TRAINS, TRAIN_ROUTES, TRAIN_TYPES, STATIONS,
		LOCS, TRACTIONS, WAGONS, LANES, CARS, CAR_ROUTES, INTERSECTIONS,
		ACTIONS
	}
	
	public ControlItemsHandler(ParseContext context) {
		super(context);
		interfaces = new InterfacesParser(context);
		feedbacks = new FeedbackParser(context);
		accessories = new AccessoriesParser(context);
		memory = new MemoryCollection(context);
		boosters = new BoostersParser(context);
		lanes = new LaneListParser2(context);
		intersections = new IntersectionsParser(context);
		blocks = new BlockParser(context);
		stations = new StationsParser(context);
		trainTypes = new TrainTypesHandler(context);
		trains = new TrainsParser(context);
		trainRoutes = new TrainRouteCollection(context);
		carRoutes = new CarRoutesParser(context);
		locomotives = new LocomotiveCollection(context);
		wagons = new WagonListParser(context);
		cars = new CarsParser(context);
		// Must follow the creation of trainRoutes, since it is derived from it. withName returns
		// the same object only when the name already matches; "routes" differs from
		// "train-routes", so this is a separate collection and the identity checks in
		// childFinished can tell the two apart.
		this.routes = trainRoutes.withName("routes");
		this.actions = new ActionsParser(context);
	}
	
	/**
	 * Returns at once when there are no duplicates; otherwise it clears the target and always
	 * throws. With capacity 0 a SAXException lists each duplicate by name, adding " / " and the
	 * description when they differ, e.g. "A1 / North". Otherwise a LayoutLoadException carries
	 * capacity plus duplicate count: capacity 8 with 2 duplicates gives 10.
	 */
	private <C extends SortableObject, V extends RouteSlot<C, ?>> void checkDuplicates(V comp, ImmutableList<C> items) throws SAXException {
		// The collection returned by selectAll is treated as the duplicates. When it is empty, the
		// list is left in place and nothing else happens.
		Collection<C> duplicates = comp.selectAll(items);
		if (duplicates.isEmpty())
			return;
		// Runs before both branches, so the listing path and the capacity path both throw only
		// after clear() has been called on the slot.
		comp.clear();
		int capacity = comp.getMaxSize();
		// Only a capacity of exactly 0 takes the listing path. Any other value, negative ones
		// included, ends in a LayoutLoadException.
		if (capacity == 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("Duplicate elements:");
			for (SortableObject c : duplicates) {
				String id = c.getName();
				String nm = c.getDescription();
				sb.append('\n');
				sb.append(id);
				// When the name and description are equal, only the name is written: "A1" with
				// description "A1" gives the line "A1".
				if (!id.equals(nm)) {
					sb.append(" / ");
					sb.append(nm);
				}
			}
			throw new SAXException(sb.toString());
		}
		int diff = duplicates.size();
		Logger logger = ControlItemsHandler.logger;
		// The guard avoids building the message string when WARNING output is filtered out.
		if (logger.isLoggable(Level.WARNING))
			logger.warning("Needed to drop " + diff + " elements, because of a limit of " + capacity);
		throw new LayoutLoadException(capacity + diff);
	}

	@Override
	public void startChildElement(String localName, Attributes atts) throws SAXException {
		// Sections cannot nest: while one is open, any child reported here goes to
		// unexpectedChild.
		if (state == Section.NONE) {
			Section section;
			if ("feedbacks".equals(localName)) {
				enterChild(feedbacks, atts);
				section = Section.FEEDBACKS;
			} else if ("accessories".equals(localName)) {
				enterChild(accessories, atts);
				section = Section.ACCESSORIES;
			} else if ("memory".equals(localName)) {
				enterChild(memory, atts);
				section = Section.MEMORY;
			} else if ("boosters".equals(localName)) {
				enterChild(boosters, atts);
				section = Section.BOOSTERS;
			} else if ("blocks".equals(localName)) {
				enterChild(blocks, atts);
				section = Section.BLOCKS;
			} else if ("trains".equals(localName)) {
				enterChild(trains, atts);
				section = Section.TRAINS;
			} else if ("train-routes".equals(localName)) {
				enterChild(trainRoutes, atts);
				section = Section.TRAIN_ROUTES;
			} else if ("train-types".equals(localName)) {
				enterChild(trainTypes, atts);
				section = Section.TRAIN_TYPES;
			} else if ("stations".equals(localName)) {
				enterChild(stations, atts);
				section = Section.STATIONS;
			} else if ("locomotives".equals(localName)) {
				enterChild(locomotives, atts);
				section = Section.LOCS;
			} else if ("wagons".equals(localName)) {
				enterChild(wagons, atts);
				section = Section.WAGONS;
			} else if ("lanes".equals(localName)) {
				enterChild(lanes, atts);
				section = Section.LANES;
			} else if ("cars".equals(localName)) {
				enterChild(cars, atts);
				section = Section.CARS;
			} else if ("car-routes".equals(localName)) {
				enterChild(carRoutes, atts);
				section = Section.CAR_ROUTES;
			} else if ("intersections".equals(localName)) {
				enterChild(intersections, atts);
				section = Section.INTERSECTIONS;
			} else if ("routes".equals(localName)) {
				enterChild(routes, atts);
				// "routes" and "train-routes" share this state. Only the parser object entered
				// differs.
				section = Section.TRAIN_ROUTES;
			} else if ("actions".equals(localName)) {
				enterChild(actions, atts);
				section = Section.ACTIONS;
			} else if ("interfaces".equals(localName)) {
				enterChild(interfaces, atts);
				section = Section.INTERFACES;
			} else {
				// Returning here leaves the state at NONE, and no sub-parser is entered for the
				// skipped element.
				return; // Ignore silently (<time>, ...)
			}
			state = section;
		} else {
			unexpectedChild(localName);
		}
	}

	@Override
	public void clear() {
		current = null;
	}

	@Override
	public void endElement(String tagName, CharSequence content) throws SAXException {
		// While a section is open, end tags that reach this handler are ignored.
		if (state == Section.NONE) {
			closeIfMatches(tagName);
		}
	}

	@Override
	public String tagName() {
		return "control-items";
	}
	
	@Override
	public void begin(Attributes atts) throws SAXException {
		// super.begin runs first. The editor is then fetched from the context for each element,
		// and any section left open by an earlier parse is reset.
		super.begin(atts);
		current = context.getDisplay();
		state = Section.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		// Each case copies data only when the finished child is the parser opened for that
		// section, but it resets the state either way. Example: after "blocks", the list from
		// getBlocks is checked against the editor's getFilterSet slot.
		switch (state) {
		case INTERFACES:
			if (child == interfaces) {
				checkDuplicates(current.getQueue(), interfaces.buildList());
			}
			state = Section.NONE;
			break;
		case FEEDBACKS:
			if (child == feedbacks) {
				checkDuplicates(current.getResources(), feedbacks.getFeedbacks());
			}
			state = Section.NONE;
			break;
		case ACCESSORIES:
			if (child == accessories) {
				checkDuplicates(current.getBuffer(), accessories.getAccessories());
			}
			state = Section.NONE;
			break;
		case MEMORY:
			if (child == memory) {
				checkDuplicates(current.getIndex(), memory.buildList());
			}
			state = Section.NONE;
			break;
		case BOOSTERS:
			if (child == boosters) {
				checkDuplicates(current.getMonitor(), boosters.buildList());
			}
			state = Section.NONE;
			break;
		case BLOCKS:
			if (child == blocks) {
				checkDuplicates(current.getFilterSet(), blocks.getBlocks());
			}
			state = Section.NONE;
			break;
		case TRAINS:
			if (child == trains) {
				checkDuplicates(current.getLayout(), trains.buildList());
			}
			state = Section.NONE;
			break;
		case TRAIN_ROUTES:
			if (child == trainRoutes) {
				checkDuplicates(current.getTimetable(), trainRoutes.buildList());
			} else if (child == routes) {
				checkDuplicates(current.getTimetable(), routes.buildList());
			}
			state = Section.NONE;
			break;
		case TRAIN_TYPES:
			if (child == trainTypes) {
				checkDuplicates(current.getHistory(), trainTypes.buildList());
			}
			state = Section.NONE;
			break;
		case STATIONS:
			if (child == stations) {
				checkDuplicates(current.getRoster(), stations.buildList());
			}
			state = Section.NONE;
			break;
		case LOCS:
			if (child == locomotives) {
				checkDuplicates(current.getRegistry(), locomotives.buildList());
			}
			state = Section.NONE;
			break;
		case WAGONS:
			if (child == wagons) {
				checkDuplicates(current.getSettings(), wagons.buildList());
			}
			state = Section.NONE;
			break;
		case LANES:
			if (child == lanes) {
				checkDuplicates(current.getTracker(), lanes.getLanes());
			}
			state = Section.NONE;
			break;
		case CARS:
			if (child == cars) {
				checkDuplicates(current.getStatus(), cars.buildList());
			}
			state = Section.NONE;
			break;
		case CAR_ROUTES:
			if (child == carRoutes) {
				checkDuplicates(current.getCache(), carRoutes.buildList());
			}
			state = Section.NONE;
			break;
		case INTERSECTIONS:
			if (child == intersections) {
				checkDuplicates(current.getModel(), intersections.buildList());
			}
			state = Section.NONE;
			break;
		case ACTIONS:
			if (child == actions) {
				checkDuplicates(current.getRecorder(), actions.getActions());
			}
			state = Section.NONE;
			break;
		case TRACTIONS:
		// These states have no list to check, so they only return to NONE.
		case TIME:
			// Do nothing
			state = Section.NONE;
			break;
		case NONE:
			// Do nothing
			break;
		}
		// The base class is notified after the state is reset, whichever case ran.
		super.childFinished(child);
	}

	@Override
	public LayoutEditor result() {
		return current;
	}
}
