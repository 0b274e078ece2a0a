/*
 * A DeviceSignal that only passes its manager to the base constructor.
 */
package app.signal;

public final class ElementGroup extends DeviceSignal {

    public ElementGroup(ComponentProvider manager) {
        super(manager);
    }


}
