/*
 * Parses a route list into a Schedule made from the selected index and the route list, resolving
 * each route id through findRoute as a train route.
 */
package app.layout.xml;

import app.layout.model2.Locomotive;
import app.layout.model2.Schedule;

public final class TrainTypeLoader extends RouteListParser<Locomotive, Schedule> {
	
	public TrainTypeLoader(ParseContext context) {
		super(context);
	}
	
	/**
	 * Route ids are resolved as train routes.
	 */
	@Override
	protected Locomotive lookupRoute(String id) {
		return findRoute(id);
	}
	
	public Schedule buildModel() {
		return Schedule.of(getSelectedIndex(), getRouteList());
	}

	@Override
	public Schedule result() {
		return buildModel();
	}
}
