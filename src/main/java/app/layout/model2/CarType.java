/*
 * Kinds of road vehicle with translated labels; three of them, ambulance, police and fire, count
 * as emergency vehicles.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum CarType implements Labeled {
    DEFAULT(Messages.translate("car.type.default")),
    TRUCK(Messages.translate("car.type.truck")), 
    BUS(Messages.translate("car.type.bus")),
    GARBAGE(Messages.translate("car.type.garbage")),    
    AMBULANCE(Messages.translate("car.type.ambulance")), 
    POLICE(Messages.translate("car.type.police")), 
    FIRE(Messages.translate("car.type.fire"));

    private final String label;

    private CarType(String label) {
        this.label = label;
    }

    @Override
    public boolean hasLabel() {
        // Every constant is built with a translated label, so this is fixed at true.
        return true;
    }

    public boolean isEmergency() {
        return this == AMBULANCE || this == POLICE || this == FIRE;
    }

    public boolean isBus() {
        return this == BUS;
    }

    public boolean isTruck() {
        return this == TRUCK;
    }

    @Override
    public String toString() {
        return label;
    }

}
