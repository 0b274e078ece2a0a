package app.layout.model2;

/**
 * A two-way setting: on or off.
 */
public interface Toggleable {

    boolean isOn();

    boolean isOff();
}
