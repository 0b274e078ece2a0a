package app.layout.model2;

public interface RouteSegment extends ObjectType {

	ContactMode getSegment();
	
	/**
	 * getNode is the part RouteList2 reads to filter and rank candidates.
	 */
	RouteSegment getOpposite();
	
	SignalAspect getNode();
	
	SignalStandard getTrack();
}
