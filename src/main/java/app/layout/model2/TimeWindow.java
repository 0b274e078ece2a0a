/*
 * ScheduledStop at a TrackPiece2; create returns null when no station is given.
 */
package app.layout.model2;

public final class TimeWindow extends ScheduledStop<TrackPiece2> {

	private TimeWindow(final long start, final long end, final TrackPiece2 station, final WaitPosition position) {
		super(start, end, station, position);
	}
	
	public static TimeWindow create(final long start, final TrackPiece2 station, final long end) {
		return station != null ? new TimeWindow(start, end, station, WaitPosition.DEFAULT) : null;
	}
	
	public TimeWindow advance(final long hop) {
		if (elapsed == 0 && item.getCount() > 0)
			return this;
		
		final long currentTime = elapsed + hop;
		
		// Returns null once elapsed plus hop reaches duration. With duration 10 and elapsed 4, a
		// hop of 6 gives null, while a hop of 5 gives a window at 9.
		return currentTime < duration ? withBound(currentTime) : null;
	}

	public TimeWindow withBound(final long newTime) {
		return elapsed == newTime ? this : new TimeWindow(duration, newTime, item, period);
	}
}
