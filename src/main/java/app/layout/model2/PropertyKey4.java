/*
 * Enumerates property keys, each naming the class of its value and of its combined value; only ID
 * counts as the identity key and only NAME as the name key. ALL_KEYS groups selected keys into a
 * property definition.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.signal.FunctionSet;
import app.model.Category;

public enum PropertyKey4 implements PropertyKeyFilter {

	NAME (String.class),
	DESCRIPTION (String.class),
	COMMENT (String.class),
	ID (Address3.class),
	/**
	 * OPTIONS alone differs in its two classes: values are bit sets, while getOptionClass reports
	 * DetectionType.
	 */
	OPTIONS (BitEnumSet.class, DetectionType.class),
	ACTIVE (Boolean.class),
	TYPE (TrainType.class),
	LENGTH (Float.class),
	GAUGE (Category.class),
	CABIN (VehicleSide.class),
	SPEED_LIMIT (SpeedLimit.class),
	FEEDBACK_OFFSETS (FeedbackOffsets.class),
	PERMISSIONS (ActionSet.class),
	FUNCTIONS (FunctionSet.class),
	COMPOSITION (Train2.class),
	ROUTES (Schedule.class),
	COMBINED_PERMISSIONS (ActionSet.class);

	
	public static final PropertyDefinition<PropertyKey4> ALL_KEYS =
			new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, null, COMBINED_PERMISSIONS);
	
	private final Class<?> valueType;
	private final Class<?> combinedValueType;
	
	private PropertyKey4 (Class<?> valueType) {
		// Single-class keys use the same class for value and combined value.
		this(valueType, valueType);
	}
	
	private PropertyKey4 (Class<?> valueType, Class<?> combinedValueType) {
		this.valueType = valueType;
		this.combinedValueType = combinedValueType;
	}
	
	
	@Override
	public boolean isIdentity () {
		return this == ID;
	}
	
	@Override
	public Class<?> getValueClass () {
		return valueType;
	}

	@Override
	public boolean isName () {
		return this == NAME;
	}

	@Override
	public Class<?> getOptionClass () {
		return combinedValueType;
	}

}
