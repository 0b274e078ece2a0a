/*
 * Supplies a RouteMarker through getSettings; implementations need nothing else.
 */
package app.layout.model2;

import app.pathing.RouteMarker;

public interface SettingsSource {

	RouteMarker getSettings();
}
