/*
 * Station kinds, each with a translated label and a set of capabilities fixed at declaration.
 * SHADOW combines station, siding and shift table; OTHER adds free and shunt to those three; the
 * remaining kinds carry one capability each.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Messages;

public enum StationType {
    SHADOW(Messages.translate("station.type.shadow"),
        Capability.STATION,Capability.SIDING,Capability.SHIFT_TABLE),
    PASSENGERS(Messages.translate("station.type.passengers"),
        Capability.STATION),
    CARGO(Messages.translate("station.type.cargo"),
        Capability.SIDING),
    SHED(Messages.translate("station.type.shed"),
        Capability.SIDING),
    OTHER(Messages.translate("station.type.other"),
        Capability.STATION,Capability.SIDING,Capability.FREE,Capability.SHUNT,
            Capability.SHIFT_TABLE);
    
    private final String               label;

    private final ImmutableSet<Capability> kinds;

    private StationType(String label, Capability... kinds) {
        this.label = label;
        this.kinds = ImmutableSet.of(kinds);
    }
    
    @Override
    public String toString() {
        return label;
    }
    
}
