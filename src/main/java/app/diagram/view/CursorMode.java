/*
 * Three view modes, each with one predicate true for exactly that mode; CONTROL is the one
 * reported as online.
 */
package app.diagram.view;

public enum CursorMode {

    CONTROL,

    EDIT,

    ICON;

    public boolean isOnline() {
        return this == CONTROL;
    }

    public boolean isEditMode() {
        return this == EDIT;
    }

    public boolean isIcon() {
        return this == ICON;
    }

}
