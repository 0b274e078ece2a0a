/*
 * Occupant state of a track element, defined by a Kind; isEmpty follows the kind, and isManual
 * returns false unless a subclass overrides it.
 */
package app.layout.model2;

public abstract class VehicleState {

    public abstract Kind getKind();

    public final boolean isEmpty() {
        return getKind().isNone();
    }

    /**
     * Whether the occupant was set by hand (a VehicleSource in MANUAL mode).
     */
    public boolean isManual() {
        return false;
    }

    public enum Kind {
        NONE(0), VEHICLE(1), CAR(2);

        private final int value;

        private Kind(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public boolean isCar() {
            return this == CAR;
        }

        public boolean isNone() {
            return this == NONE;
        }

        /**
         * Codes 1 and 2 map to VEHICLE and CAR; anything else, including 0 or an out-of-range
         * value such as 7, gives NONE.
         */
        public static Kind fromValue(int v) {
            if (v == VEHICLE.value) {
                return VEHICLE;
            } else if (v == CAR.value) {
                return CAR;
            } else {
                return NONE;
            }
        }

    }

    public static VehicleState getInstance() {
        return EmptyBlockState.INSTANCE;
    }

}
