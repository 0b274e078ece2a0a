/*
 * Control modes for a vehicle, manual, semi-automatic and automatic, with codes 0 to 2 and
 * translated labels.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum VehicleControl implements ValueLookup<VehicleControl> {

    MANUAL(0, Messages.translate("vehicle.control.manual")),
    
    SEMI(1, Messages.translate("vehicle.control.semi")),
    
    AUTOMATIC(2, Messages.translate("vehicle.control.auto"));

    private int    value;

    private String label;

    private VehicleControl(int value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public VehicleControl fromValue(int i) {
        // Ignores the receiver and uses the static mapping.
        return fromValue18(i);
    }

    @Override
    public int getValue() {
        return value;
    }

    public boolean isAutomatic() {
        return this == AUTOMATIC;
    }

    public boolean isManual() {
        return this == MANUAL;
    }

    /**
     * Semi-automatic: the driver sets the speed, the layout sets the routes.
     */
    public boolean isExternal() {
        return this == SEMI;
    }

    @Override
    public String toString() {
        return label;
    }

    public static VehicleControl fromValue18(int v) {
        switch (v) {
        case 0:
            return VehicleControl.MANUAL;
        case 1:
            return VehicleControl.SEMI;
        case 2:
            return VehicleControl.AUTOMATIC;
        // Any other code, e.g. 3 or -1, falls back to MANUAL, so an unrecognised stored value
        // never selects SEMI or AUTOMATIC.
        default:
            return VehicleControl.MANUAL;
        }
    }
    

}
