/*
 * A predicate over track sections; ModelView hands the current one to each TapAction.
 */
package app.map.layer;

import app.layout.model2.TrackSection;

public interface SelectionFilter {
  boolean test(TrackSection section);
}
