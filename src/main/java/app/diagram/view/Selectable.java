package app.diagram.view;

/**
 * Marker for elements whose overlay can be selected by input, as VehicleElement's is.
 */
public interface Selectable {
}
