/*
 * Weekdays numbered 0-6 starting from Monday, with translated labels and bit masks for building
 * day sets.
 */
package app.collect.immutable;

import java.util.Set;

/**
 * Weekday values. Labels are translated with the keys <b>week.name</b>.
 */
public enum Weekday implements ValueLookup<Weekday> {
	
	MONDAY(0),
	TUESDAY(1),
	WEDNESDAY(2),
	THURSDAY(3),
	FRIDAY(4),
	SATURDAY(5),
	SUNDAY(6);


    private static final EnumValueMap<Weekday> LOOKUP = EnumValueMap.of(values());

	public static Set<Weekday> all() {
        return LOOKUP.getValues();
    }

    public static final Weekday of(int rep) {
        // Unknown numbers map to MONDAY, whereas fromValue falls back to its receiver.
        return LOOKUP.getOr(rep, MONDAY);
    }
    
    @Override
    public Weekday fromValue(int rep) {
        return LOOKUP.getOr(rep, this);
    }

    private final int value;
    private final String label;

    private Weekday(int value) {
        this.value = value;
        // Translation runs once per constant when the enum is initialised, using keys such as
        // week.monday.
        this.label = Messages.translate("week." + name().toLowerCase());
    }

    @Override
    public int getValue() {
		return value;
	}

    @Override
    public String toString() {
        return label;
    }
    
    public String getLabel() {
		return label;
	}
    
    public int getMask() {
		// One bit per day: MONDAY is 1, FRIDAY is 16 and SUNDAY is 64.
		return 1 << value;
	}

}
