/*
 * Lists sensor kinds, each with a numeric code, a label, a unit and a printf pattern; the code
 * ranges group them into voltages (1 to 9), currents (10 to 19) and temperature (20 to 29), and
 * the pattern renders readings.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * The types and properties of supported sensors.
 */
public enum MeasurementType2 implements ValueLookup<MeasurementType2> {

	NONE(0, "-", "?", "2.2"),

	VOLTAGE(1, Messages.translate("interface.device.voltage"), "V", "2.1"),

	VOLTAGE_SUPPLY(2, Messages.translate("interface.device.voltage.supply"), "V", "2.1"),

	VOLTAGE_TRACK(3, Messages.translate("interface.device.voltage.track"), "V", "2.1"),

	CURRENT(10, Messages.translate("interface.device.current"), "A", "1.3"),

	CURRENT_FILTERED(11, Messages.translate("interface.device.current.filtered"), "A", "1.3"),

	CURRENT_MAIN(12, Messages.translate("interface.device.track.main"), "A", "1.3"),

	CURRENT_BOOSTER(13, Messages.translate("interface.device.track.booster"), "A", "1.3"),

	CURRENT_PROGRAM(14, Messages.translate("interface.device.track.program"), "A", "1.3"),

	TEMPERATURE(20, Messages.translate("interface.device.temperature"), "C", "3.1");

	private final int value;

	private final String label;

	private final String unit;

	private final String format;

	private MeasurementType2(int value, String label, String unit, String version) {
		this.value = value;
		this.label = label;
		this.unit = unit;
		// The last argument is a width.precision spec, so VOLTAGE builds "%2.1f V" and
		// formatValue(12.345f) gives "12.3 V" with a point as decimal separator.
		this.format = "%" + version + "f " + unit;
	}

	public boolean isMeasured() {
		return this != NONE;
	}

	public boolean isCurrent() {
		return value >= 10 && value < 20;
	}

	public boolean isTemperature() {
		return value >= 20 && value < 30;
	}

	public boolean isVoltage() {
		// Starts above 0 to leave out NONE, whose code 0 falls in no range.
		return value > 0 && value < 10;
	}

	@Override
	public String toString() {
		return label + " (" + unit + ")";
	}

	public String formatValue(float value) {
		// A NaN reading prints as "-.- " plus the unit instead of "NaN".
		return Float.isNaN(value) ? "-.- " + unit : String.format(format, value);
	}

	@Override
	public MeasurementType2 fromValue(int value) {
		// An unknown code yields this constant itself rather than NONE.
		return LOOKUP.getOr(value, this);
	}

	@Override
	public int getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}

	public String getLabel() {
		return label;
	}

	private static final EnumValueMap<MeasurementType2> LOOKUP = EnumValueMap.of(values());

}
