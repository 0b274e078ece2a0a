/*
 * Refreshes its limits when the DECODER, ADDRESS or INTERFACE property changes, but only while no
 * controller is attached. Every property change then reaches the inherited handler.
 */
package app.signal;

import app.layout.model2.CarType;
import app.layout.model2.PropertyKey5;

public final class DecoderAccessory extends AbstractCar {

    public DecoderAccessory(String key, String name, CarType type, boolean composite) {
        super(key, name, type, composite);
    }

    @Override
    protected void onValueChanged(PropertyKey5 id, Object oldValue) {
        // Any other property id matches no case and skips the refresh.
        if (!hasController())
            switch (id) {
                case DECODER:
                case ADDRESS:
                case INTERFACE:
                    refreshLimits();
                    break;
            }

        super.onValueChanged(id, oldValue);
    }

}
