/*
 * Lists setting keys, each with the class of its value and of its options. Keys built with one
 * class use it for both, while the three option keys hold a BitEnumSet whose option class is their
 * own enum.
 */
package app.station;

import app.collect.immutable.BitEnumSet;
import app.layout.model2.CarControlOption;
import app.layout.model2.ControlOption;
import app.layout.model2.EnumType;
import app.layout.model2.TrainControlOption;
import app.model.Category;
import app.model.Scale;
import app.model.SpeedControl;

/**
 * Setting keys with the class of their value and of their options.
 */
public enum SettingType implements EnumType {

	SCALE(Scale.class),
	GAUGE(Category.class),
	OPTIONS(BitEnumSet.class, ControlOption.class),
	TRAIN_OPTIONS(BitEnumSet.class, TrainControlOption.class),
	CAR_OPTIONS(BitEnumSet.class, CarControlOption.class),
	TRAIN_SPEEDS(SpeedControl.class),
	COMMENT(String.class),
	;

	private final Class<?> valueClass;
	private final Class<?> optionClass;

	private SettingType(Class<?> valueClass) {
		this(valueClass, valueClass);
	}

	private SettingType(Class<?> valueClass, Class<?> optionClass) {
		this.valueClass = valueClass;
		this.optionClass = optionClass;
	}

	@Override
	public Class<?> getValueClass() {
		return valueClass;
	}

	@Override
	public Class<?> getOptionClass() {
		return optionClass;
	}
}
