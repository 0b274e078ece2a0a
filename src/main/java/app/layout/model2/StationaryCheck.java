package app.layout.model2;

public final class StationaryCheck {

    /**
     * Tells if the block content is stationary:
     * <ul>
     * <li>It is stationary if the state is unknown.</li>
     * <li>It is stationary if the state is closed.</li>
     * </ul>
     * 
     * @param state block state
     * @return      true if it remains stationary
     */
    public static boolean isStationary(StateQuery state) {
        // An unknown state also counts as stationary, so content is treated as not moving until
        // its state is known.
        return state.isUnknown() || state.isClosed();
    }
}
