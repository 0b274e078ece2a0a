/*
 * Builds a display label once, at construction, from a port's alias, name and model. It keeps that
 * label together with the port id.
 */
package nl.gallafen.communication.serial.label;

public final class PortLabel {
    private final String id, alias, name,model, label;

    public PortLabel(final String alias, final String name,final String model, final String id) {
        this.alias=alias;
        this.name=name;
        this.model=model;
        this.id=id;
        this.label= buildLabel();
    }

    private boolean isNotEmpty(final String s) {
        return s != null && s.length() > 0;
    }

    /**
     * The name wins and gets the model appended only if it does not already start with it
     * (ignoring case): name "USB Serial" and model "FT232R" give "USB Serial (FT232R)", while
     * "ft232r adapter" stays as is. Without a name, model and alias give "FT232R / COM3", and a
     * fixed placeholder is used when all three are empty.
     */
    private String buildLabel() {
        if (isNotEmpty(name)) {
            if (isNotEmpty(model)) {
                final int N = model.length();
                if (name.length() < N || !name.substring(0, N).equalsIgnoreCase(model)) {
                    return name + " (" + model + ")";
                }
            }
            return name;
        } else if (isNotEmpty(alias)) {
            return isNotEmpty(model) ? model + " / " + alias : alias;
        } else if (isNotEmpty(model)) {
            return model;
        } else {
            return "???";
        }
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }
}
