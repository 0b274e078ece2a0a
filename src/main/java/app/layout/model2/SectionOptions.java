package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Locale;

/**
 * The kinds of turnout, each with the positions (SectionSpec) it can take, in the order of its
 * outputs.
 */
public enum SectionOptions implements Device {
    NONE(),
    LEFT(SectionSpec.STRAIGHT, SectionSpec.BRANCH_LEFT),
    RIGHT(SectionSpec.STRAIGHT, SectionSpec.BRANCH_RIGHT),
    Y_TYPE(SectionSpec.BRANCH_LEFT, SectionSpec.BRANCH_RIGHT),
    THREE_WAY(SectionSpec.STRAIGHT, SectionSpec.BRANCH_LEFT, SectionSpec.BRANCH_RIGHT),
    FIVE_WAY(SectionSpec.STRAIGHT, SectionSpec.BRANCH_LEFT, SectionSpec.BRANCH_RIGHT,
            SectionSpec.BRANCH_FAR_LEFT, SectionSpec.BRANCH_FAR_RIGHT),
    CURVED_LEFT(SectionSpec.STRAIGHT, SectionSpec.BRANCH_LEFT),
    CURVED_RIGHT(SectionSpec.STRAIGHT, SectionSpec.BRANCH_RIGHT),
    CROSS_FIXED(SectionSpec.STRAIGHT_AC, SectionSpec.STRAIGHT_BD),
    SINGLE_SLIP(SectionSpec.STRAIGHT_AC, SectionSpec.STRAIGHT_BD, SectionSpec.BRANCH_AD),
    DOUBLE_SLIP(SectionSpec.STRAIGHT_AC, SectionSpec.STRAIGHT_BD, SectionSpec.BRANCH_AD,
            SectionSpec.BRANCH_BC);

    private final ImmutableList<SectionSpec> positions;

    SectionOptions(SectionSpec... positions) {
        this.positions = ImmutableList.copyOfArray(positions);
    }

    /**
     * The kind named as in a switchboard file (any case, '-' for '_'); NONE for null or an
     * unknown name.
     */
    public static SectionOptions fromName(String name) {
        if (name != null) {
            String key = name.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            for (SectionOptions o : values()) {
                if (o.name().equals(key)) {
                    return o;
                }
            }
        }
        return NONE;
    }

    /**
     * The kind named as in an accessories file; the same names as fromName.
     */
    public static SectionOptions fromType(String type) {
        return fromName(type);
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The positions in output order.
     */
    public ImmutableList<SectionSpec> getElements() {
        return positions;
    }

    public ImmutableList<SectionSpec> asList() {
        return positions;
    }

    public ImmutableList<SectionSpec> getAll() {
        return positions;
    }

    /**
     * More than two positions.
     */
    public boolean hasOptions() {
        return positions.size() > 2;
    }

    public boolean isKnown() {
        return this != NONE;
    }

    public boolean isCurved() {
        return this == CURVED_LEFT || this == CURVED_RIGHT;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.TURNOUT;
    }

    /**
     * The default mapping: position i is set by output i.
     */
    @Override
    public StateMapping getKind() {
        return StateMapping.of(DeviceType.TURNOUT, ImmutableList.generateNonNull(positions.size(),
                i -> new RouteOutputSet(positions.get(i), i)));
    }

    /**
     * The default speeds: each position with the restriction it implies.
     */
    public SpeedLimits getSpeeds() {
        return SpeedLimits.of(ImmutableList.generateNonNull(positions.size(),
                i -> new StateSpeed(positions.get(i), positions.get(i).getSpeedRestriction())));
    }
}
