/*
 * Section exposing route options, a decoder type, and head and tail turntable positions.
 */
package app.layout.model2;

public interface RouteElement extends Section {

	void setRoute(CellRing routeOptions);

	DecoderType2 count();

	void setSignal(DecoderType2 value);

	TurntablePosition getHead();

	TurntablePosition getTail();

	CellRing getOptions();
}
