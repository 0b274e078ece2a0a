/*
 * Static helper that returns the Indicator of a ControlElement; a null argument throws
 * NullPointerException.
 */
package app.layout.model2;

public final class SpecAccess {

    public static Indicator resolveSpec(ControlElement spec) {
        return spec.getIndicator();
    }
}
