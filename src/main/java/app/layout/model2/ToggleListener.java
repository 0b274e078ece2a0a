/*
 * Callback told when a toggle subject becomes active or inactive.
 */
package app.layout.model2;

public interface ToggleListener {

    void onToggle(ToggleSubject source, boolean isActive);

}
