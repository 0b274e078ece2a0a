/*
 * Concrete DeviceSignal that only passes its ComponentProvider to the superclass.
 */
package app.signal;

public final class BasicController extends DeviceSignal {

    public BasicController(ComponentProvider transfer) {
        super(transfer);
    }

}
