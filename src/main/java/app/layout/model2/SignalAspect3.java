/*
 * Signal states as route segments, each linking a SignalAspect, a display label and a ContactMode.
 * getValue exposes the aspect's bits, the category comes from SignalUtils.getSignalType, and
 * getTrack reports SignalStandard.NS for every constant. Only NONE is hidden, while every constant
 * reports itself active.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum SignalAspect3 implements RouteSegment {
    /**
     * Only NONE's label is translated; every other label is fixed text.
     */
    NONE(SignalAspect.getUndefined(), Messages.translate("accessory.state.none"), ContactMode.NONE),
    /**
     * Several constants are built from the same aspect call, such as S201 and S217, or S210 and
     * S218. getValue therefore need not tell them apart.
     */
    S201(SignalAspect.getRedAspect(), "Gr", ContactMode.NONE),
    S202(SignalAspect.getGreen(), "Gr ☀ + Bak", ContactMode.SINGLE) {
        @Override
        public RouteSegment getOpposite() {
            return S202C;
        }
    },
    S202C(SignalAspect.getGreen(), "Bak", ContactMode.SINGLE),
    S206(SignalAspect.greenAt(4), "Gr ☀", ContactMode.SINGLE),
    S206B(SignalAspect.greenAt(4), "Gr", ContactMode.NONE),
    S209(SignalAspect.getGreenGreen(), "Ge + Bak ☀", ContactMode.SINGLE) {
        @Override
        public RouteSegment getOpposite() {
            return S212;
        }
    },
    S210(SignalAspect.getGreenYellow(), "Ge + Bak", ContactMode.NONE),
    S212(SignalAspect.getGreenShort(), "Ge", ContactMode.NONE),
    S214(SignalAspect.getFlashRed(), "Ge ☀", ContactMode.SINGLE),
    S215(SignalAspect.getRestricted(), "Ro", ContactMode.NONE),
    S216(SignalAspect.getProhibited(), "Wi", ContactMode.NONE),
    S217(SignalAspect.getRedAspect(), "VGr", ContactMode.NONE),
    S218(SignalAspect.getGreenYellow(), "VGe + Bak", ContactMode.NONE),
    S219(SignalAspect.getGreenShort(), "VGe", ContactMode.NONE),
    S725B(SignalAspect.getInactive(), "Ro ☀", ContactMode.SINGLE),
    ALL(SignalAspect.getBlocked(), "All", ContactMode.NONE);

    private final SignalAspect kind;
    private final String label;
    private final ContactMode mode;

    SignalAspect3(SignalAspect kind, String label, ContactMode mode) {
        this.kind = kind;
        this.label = label;
        this.mode = mode;
    }

    /**
     * S202 and S209 override this to return S202C and S212. Every other constant returns NONE as
     * its opposite.
     */
    @Override
    public RouteSegment getOpposite() {
        return NONE;
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    @Override
    public DeviceType getCategory() {
        return SignalUtils.getSignalType(this);
    }

    @Override
    public ContactMode getSegment() {
        return mode;
    }

    @Override
    public int getValue() {
        return kind.getBits();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public SignalAspect getNode() {
        return kind;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean matches(ObjectType node) {
        // Matching is delegated to ObjectEquality.isSame with this constant as the first argument.
        return ObjectEquality.isSame(this, node);
    }

    @Override
    public SignalStandard getTrack() {
        return SignalStandard.NS;
    }
}
