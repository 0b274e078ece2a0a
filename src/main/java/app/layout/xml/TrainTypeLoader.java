package app.layout.xml;

import app.layout.model2.Locomotive;
import app.layout.model2.TrainTypeModel;

public final class TrainTypeLoader extends RouteListParser<Locomotive, TrainTypeModel> {
	
	public TrainTypeLoader(ParseContext context) {
		super(context);
	}
	
	/**
	 * Route ids are resolved as locomotives.
	 */
	@Override
	protected Locomotive lookupRoute(String id) {
		return findLocomotive(id);
	}
	
	public TrainTypeModel buildModel() {
		return TrainTypeModel.of(getSelectedIndex(), getRouteList());
	}

	/**
	 * Builds a new model from the current selection and route list on each call.
	 */
	@Override
	public TrainTypeModel result() {
		return buildModel();
	}
}
