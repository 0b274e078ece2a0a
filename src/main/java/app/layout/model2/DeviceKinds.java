package app.layout.model2;

import app.collect.immutable.ImmutableList;

/**
 * The kinds of aspect accessory (DeviceType.ASPECT). ALL shows any of the aspects A0 to A15, aspect
 * i set by output i.
 */
public enum DeviceKinds implements Device {
    ALL;

    @Override
    public DeviceType getType() {
        return DeviceType.ASPECT;
    }

    /**
     * The aspects of this kind in order, A0 to A15.
     */
    public ImmutableList<AccessoryState2> getAll() {
        return ImmutableList.copyOfArray(new AccessoryState2[] {
                AccessoryState2.A0, AccessoryState2.A1, AccessoryState2.A2, AccessoryState2.A3,
                AccessoryState2.A4, AccessoryState2.A5, AccessoryState2.A6, AccessoryState2.A7,
                AccessoryState2.A8, AccessoryState2.A9, AccessoryState2.A10, AccessoryState2.A11,
                AccessoryState2.A12, AccessoryState2.A13, AccessoryState2.A14, AccessoryState2.A15});
    }

    @Override
    public StateMapping getKind() {
        ImmutableList<AccessoryState2> aspects = getAll();
        return StateMapping.of(DeviceType.ASPECT, ImmutableList.generateNonNull(aspects.size(),
                i -> new RouteOutputSet(aspects.get(i), i)));
    }
}
