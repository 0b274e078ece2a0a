package app.layout.model2;

/**
 * Immutable station entry; track, shuttle and pass count as set only when positive.
 */
public final class StationBlock {
	private final TrackConnection station;
	private final int track;
	private final int shuttle;
	private final int pass;
	private final boolean flagged;
	private final boolean shuttleFlag;

	/**
	 * Creates new instance.
	 *
	 * @param station station connection to identify station.
	 * @param track track value.
	 * @param shuttle shuttle value.
	 * @param pass pass value.
	 * @param flagged extra block flag.
	 * @param shuttleFlag flag returned by {@link #isFlagged()}.
	 *
	 * @return station block instance, {@code null} if station is {@code null}.
	 */
	public static StationBlock create(TrackConnection station, int track, int shuttle, int pass, boolean flagged, boolean shuttleFlag) {
		// A null station yields null rather than a block, so callers must handle a null result.
		if (station==null) {
			return null;
		}
		return new StationBlock(station,track,shuttle,pass,flagged,shuttleFlag);
	}

	private StationBlock(TrackConnection station, int track, int shuttle, int pass, boolean flagged, boolean shuttleFlag) {
		this.station=station;
		this.track=track;
		this.shuttle=shuttle;
		this.pass=pass;
		this.flagged=flagged;
		this.shuttleFlag=shuttleFlag;
	}

	/**
	 * Returns shuttleFlag, not flagged; the flagged value is read through isExtra.
	 */
	public boolean isFlagged() {
		return shuttleFlag;
	}

	/**
	 * Returns block to use for checking.
	 *
	 * @return check block.
	 */
	public Locomotive4 getPlatform() {
		return station.getSensorState();
	}

	public TrackConnection getStation() {
		return station;
	}

	public int getPass() {
		return pass;
	}

	@Override
	public boolean equals(Object o) {
		if (this==o) {
			return true;
		}
		if (o==null || getClass()!=o.getClass()) {
			return false;
		}
		StationBlock other=(StationBlock)o;
		// Stations compare with sameAs, not equals; hashCode uses the station's hashCode, so
		// stations that are sameAs must hash alike for sets and maps to work.
		return station.sameAs(other.station) &&
				track==other.track &&
				shuttle==other.shuttle &&
				pass==other.pass &&
				flagged==other.flagged &&
				shuttleFlag==other.shuttleFlag;
	}

	public int getShuttle() {
		return shuttle;
	}

	public TrackSide getType() {
		return station.getSensor();
	}

	public int getTrack() {
		return track;
	}

	@Override
	public int hashCode() {
		// Flags are left out of the hash; this stays consistent with equals because equal blocks
		// also share all hashed fields.
		return ((((station.hashCode()+31)*31+track)*31+shuttle)*31+pass);
	}

	/**
	 * Checks whether track value is set.
	 *
	 * @return {@code true} if track is positive.
	 */
	public boolean hasTrack() {
		return track>0;
	}

	/**
	 * Checks whether pass value is set.
	 *
	 * @return {@code true} if pass is positive.
	 */
	public boolean hasPass() {
		return pass>0;
	}

	/**
	 * Checks whether shuttle value is set.
	 *
	 * @return {@code true} if shuttle is positive.
	 */
	public boolean hasShuttle() {
		return shuttle>0;
	}

	public boolean isExtra() {
		return flagged;
	}

	/**
	 * Checks whether station block platform is usable for given side of platform.
	 *
	 * @param value side of platform to check.
	 *
	 * @return {@code true} if station uses both sides or the given side.
	 */
	public boolean allows(TrackSide value) {
		TrackSide type=getType();
		// A station serving both sides accepts any requested side.
		return type.isBoth() || type==value;
	}

	@Override
	public String toString() {
		return "Station block="+getPlatform().getName()+", track="+track+", pass="+pass+", shuttle="+shuttle;
	}

}
