package app.signal;

import app.layout.model2.AccessoryState;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.SignalSource;

/**
 * Utility for converting between {@link AccessoryState} and {@link BoosterState} values.
 */
public final class SignalStateMapper {

    /**
     * Maps an accessory state to a corresponding BoosterState.
     *
     * @param state the accessory state to map
     * @return the corresponding BoosterState
     */
    public static BoosterState mapSignalAspect(AccessoryState state) {
        // RED maps to ALARM; GREEN and ACTIVE both give ON; NONE and INACTIVE both give OFF; any
        // other state gives UNKNOWN.
        switch (state) {
            case RED:
                return BoosterState.ALARM;
            case GREEN:
            case ACTIVE:
                return BoosterState.ON;
            case NONE:
            case INACTIVE:
                return BoosterState.OFF;
            default:
                return BoosterState.UNKNOWN;
        }
    }

    /**
     * Applies a booster state to the signal of the given booster.
     *
     * @param output the booster whose signal is updated
     * @param state the booster state to apply
     * @return true if the state was applied, false if no signal is available
     */
    public static boolean applyAspect(Booster output, BoosterState state) {
        SignalSource signal = output.getRelay();
        if (signal == null) {
            return false;
        }
        // Inverted aspects use ACTIVE/INACTIVE instead of GREEN/RED. Every state for which isOn()
        // is false gives RED or INACTIVE, so mapping back need not return the original state.
        boolean inverted = signal.getAspect().isOnOff();

        boolean on = state.isOn();
        AccessoryState accState = inverted ? (on ? AccessoryState.ACTIVE : AccessoryState.INACTIVE)
                : (on ? AccessoryState.GREEN : AccessoryState.RED);
        signal.switchToState(accState);
        return true;
    }
}
