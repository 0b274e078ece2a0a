/*
 * Lists signal standards, each with a display label, a speed value, an alignment, and the NONE and
 * ALL RouteSegment values of its aspect type. The getters return these exactly as stored.
 */
package app.layout.model2;

public enum SignalStandard {
    // @formatter:off
	GENERAL("", 500, Alignment.CENTER, BaseAspect.NONE, BaseAspect.ALL),
	DB_HV("DB H/V", 400, Alignment.RIGHT, GermanAspect.NONE, GermanAspect.ALL),
	DB_KS("DB Ks", 400, Alignment.RIGHT, GermanAspect.NONE, GermanAspect.ALL),
	DR_HL("DR Hl", 400, Alignment.RIGHT, GermanAspect.NONE, GermanAspect.ALL),
	SBB_L("SBB L", 400, Alignment.LEFT, FeedbackAspect.NONE, FeedbackAspect.ALL),
	SBB_N("SBB N", 1000, Alignment.LEFT, FeedbackAspect.NONE, FeedbackAspect.ALL),
	OBB("\u00d6BB", 400, Alignment.RIGHT, GermanSignalState.NONE, GermanSignalState.ALL),
	NS("NS", 400, Alignment.RIGHT, SignalAspect3.NONE, SignalAspect3.ALL),
	NMBS("NMBS", 400, Alignment.LEFT, AccessoryState4.NONE, AccessoryState4.ALL),
	SNCF("SNCF", 500, Alignment.LEFT, FrenchAspect.NONE, FrenchAspect.ALL),
	UK("UK", 400, Alignment.LEFT, SignalAspect2.NONE, SignalAspect2.ALL),
	US("US", 400, Alignment.RIGHT, UsAspect.NONE, UsAspect.ALL),
	CA("CA", 400, Alignment.RIGHT, CanadianAspect.NONE, CanadianAspect.ALL),
	/**
	 * GENERAL and ROAD both have an empty label, so getLabel cannot tell them apart.
	 */
	ROAD("", 600, Alignment.CENTER, SignalState.NONE, SignalState.ALL);
	// @formatter:on

	private final String label;
	private final int speed;
	private final Alignment alignment;
	/**
	 * noneSet and allSet are the NONE and ALL constants of the standard's aspect type; several
	 * standards share one type, such as the three using GermanAspect.
	 */
	private final RouteSegment noneSet;
	private final RouteSegment allSet;

	private SignalStandard(String label, int speed, Alignment alignment,
            RouteSegment noneSet, RouteSegment allSet) {
		this.label = label;
		this.speed = speed;
		this.alignment = alignment;
		this.noneSet = noneSet;
		this.allSet = allSet;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public boolean isSbbL() {
		return this == SBB_L;
	}

	/**
	 * The class is read from the allSet instance, so standards sharing an aspect type return the
	 * same class; the cast only narrows the wildcard.
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends RouteSegment> getAllClass() {
		return (Class<? extends RouteSegment>) allSet.getClass();
	}

	public RouteSegment getAllSet() {
		return allSet;
	}

	public int getSpeed() {
		return speed;
	}

	public String getLabel() {
		return label;
	}

	public RouteSegment getNoneSet() {
		return noneSet;
	}
}
