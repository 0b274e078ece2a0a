package app.layout.model2;

import app.collect.immutable.EnumValueMap;

/**
 * The kinds of action; the value is the wire code.
 */
public enum ActionType implements ValueEnum<ActionType> {
    ACCESSORY_CHANGE(0),
    ASPECT_STATE(1),
    TURNOUT_STATE(2),
    SIGNAL_STATE(3),
    DECOUPLER_STATE(4),
    RELAY_STATE(5),
    SOUND_STATE(6),
    CROSSING_STATE(7),
    LIGHT_STATE(8),
    TRACK_ROUTE_STATE(9),
    TRAIN_FUNCTION(10),
    LOCOMOTIVE_FUNCTION(11),
    WAGON_FUNCTION(12),
    CAR_FUNCTION(13),
    TRAIN_SHUNT(14),
    LOCOMOTIVE_SHUNT(15),
    WAGON_SHUNT(16),
    CAR_SHUNT(17),
    TRAIN_ROUTE(18),
    CAR_ROUTE(19),
    TRAIN_PERMISSION(20),
    CAR_PERMISSION(21),
    BLOCK_ROUTE_TRAIN(22),
    BLOCK_SHUNT_TRAIN(23),
    LANE_SPEED(24),
    BLOCK_ACTUAL_TRAIN(25),
    LANE_ACTUAL_CAR(26),
    BLOCK_ACTIVE(27),
    LANE_ACTIVE(28),
    STATION_STATE(29),
    INTERSECTION_STATE(30),
    TIME(31),
    SYSTEM(32),
    COMMAND_LINE(33),
    VEHICLE(34);

    private static final EnumValueMap<ActionType> LOOKUP = EnumValueMap.of(values());

    private final int value;

    ActionType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Unknown values give ACCESSORY_CHANGE.
     */
    @Override
    public ActionType fromValue(int value) {
        return LOOKUP.getOr(value, ACCESSORY_CHANGE);
    }

    /**
     * The action that sets the state of an accessory of the given kind; ACCESSORY_CHANGE for a
     * kind without a state action of its own.
     */
    public static ActionType fromValue(DeviceType type) {
        switch (type) {
            case ASPECT:
                return ASPECT_STATE;
            case TURNOUT:
                return TURNOUT_STATE;
            case SIGNAL:
                return SIGNAL_STATE;
            case DECOUPLER:
                return DECOUPLER_STATE;
            case RELAY:
                return RELAY_STATE;
            case LIGHT:
                return LIGHT_STATE;
            case SOUND:
                return SOUND_STATE;
            case CROSSING:
                return CROSSING_STATE;
            default:
                return ACCESSORY_CHANGE;
        }
    }
}
