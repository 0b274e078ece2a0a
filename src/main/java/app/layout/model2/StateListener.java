/*
 * Callback told about a change of a movement handler, with a sortable label.
 */
package app.layout.model2;

public interface StateListener {

    void onChange(MovementHandler item, SortableObject label);

}
