package app.collect.immutable;

import java.util.logging.Logger;

/**
 * Sleep helpers that log an interruption and restore the interrupt flag.
 */
public final class Sleeper {
	
	private static final Logger LOG = Logger.getLogger(Sleeper.class.getName());
	
	private Sleeper() {
		// empty
	}

	/** Sleeps with microsecond resolution */
    public static final void sleepMicros(long micros) {
    	if (micros > 0) {
    		try {
				// Splits into millis and nanos: 2500 µs sleeps 2 ms plus 500000 ns; the nanos stay
				// within 0-999000.
				Thread.sleep(micros / 1000, (int)(micros % 1000) * 1000);
			} catch (InterruptedException e) {
				LOG.warning("Sleep interrupted");
                // With the flag restored, the caller's next sleep ends at once, so the remaining
                // time is skipped.
                Thread.currentThread().interrupt();
			}
    	}
    }
    
    /** Sleeps with millisecond resolution */
    public static final void sleepMillis(long millis) {
    	if (millis > 0) {
    		try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				LOG.warning("Sleep interrupted");
            	Thread.currentThread().interrupt();
			}
    	}
    }

}
