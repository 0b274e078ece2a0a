/*
 * Adds to KeySource a getColor accessor that reports a ShiftTableState.
 */
package app.diagram.view;

import app.layout.model2.ShiftTableState;

public interface ColorSource extends KeySource {

    ShiftTableState getColor();
}
