package app.collect.immutable;

import app.concurrent.Threads;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Beep signal, by default printed as "Beep" to standard output.
 */
public class Beeper {
	
	private static final AtomicReference<Beeper> INSTANCE = new AtomicReference<>(new Beeper());

	protected Beeper() {
		// empty
	}
	
	/**
	 * Beeps multiple times with given interval. Beeps in daemon thread
	 * ending when the JVM exits.
	 */
	public static void beepRepeatedly(final int count, final int intervalMillisec) {
		// A count of zero or less starts no thread.
		if (count <= 0) return;
		Thread beepThread = Threads.newThread("Beeper", () -> {beepLoop(count, intervalMillisec); });
		// Daemon, so the beeping never keeps the JVM from exiting.
		beepThread.setDaemon(true);
		beepThread.start();
	}

	private static void beepLoop(int count, int intervalMillisec) {
		Beeper instance = getInstance();
		// The first beep is immediate, so count beeps span count - 1 intervals: 3 beeps at 500 ms
		// last about 1000 ms.
		instance.beep(); // first beep
		for (int i = 1; i < count; i++) {
			Sleeper.sleepMillis(intervalMillisec);
			instance.beep();
		}
	}
	
	static final Beeper getInstance() {
		return INSTANCE.get();
	}
	
	public static void beepOnce() {
		getInstance().beep();
	}

	/**
	 * Can be overridden to customize sounding.
	 */
	public void beep() {
		System.out.println("Beep");
	}
	
}
