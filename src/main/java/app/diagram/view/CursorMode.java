package app.diagram.view;

/**
 * The view mode; several widgets draw live model state only in CONTROL.
 */
public enum CursorMode {

    CONTROL,

    EDIT,

    ICON;

    public boolean isControl() {
        return this == CONTROL;
    }

    public boolean isEdit() {
        return this == EDIT;
    }

    public boolean isIcon() {
        return this == ICON;
    }

}
