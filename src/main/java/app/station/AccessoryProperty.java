package app.station;

import app.layout.model.NodeList;
import app.layout.model.Zone;
import app.layout.model2.Address3;
import app.layout.model2.ControlType;
import app.layout.model2.Delay;
import app.layout.model2.DeviceList;
import app.layout.model2.ImageFile;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.PropertyDefinition;
import app.layout.model2.PropertyKeyFilter;
import app.collect.immutable.BitEnumSet;
import app.net.Target;
import loco.protocol.SelectableProtocol;

public enum
AccessoryProperty implements PropertyKeyFilter {

	//the name of this item
	NAME(String.class),

	//the description of this item
	DESCRIPTION(String.class),

	//the comment of this item
	COMMENT(String.class),

	//the identifier of this item
	ID(Address3.class),

	//the options or flags of this accessory item
	OPTIONS(BitEnumSet.class, InterfaceFlags.class),

	/**
	 * Whether this item is active, as a Boolean.
	 */
	ACTIVE(Boolean.class),

	//the accessory type
	TYPE(CommandStation.class),


	//the supported control types
	CONTROL_TYPES(BitEnumSet.class, ControlType.class),
	
	ACCESSORY_PROTOCOL(SelectableProtocol.class),

	//the switch time of an accessory
	SWITCH_TIME(Integer.class),

	//the feedback delay of an accessory
	FEEDBACK_DELAY(Delay.class),

	//the image
	IMAGE(ImageFile.class),

	//the nodes of this accessory
	NODES(NodeList.class),

	//the device data of this accessory
	DEVICE_DATA(Zone.class),
	
	//the timeout of this accessory
	TIMEOUT(Integer.class),
	
	//the connection for using the accessory
	CONNECTION(Target.class),
	
	//the specifics of this accessory
	SPECIFICS(Specifics.class),
	
	//the measurement devices of this accessory
	MEASUREMENT_DEVICES(DeviceList.class);

	/**
	 * The constants are passed to PropertyDefinition in the order shown, including the null
	 * argument.
	 */
	public final static PropertyDefinition<AccessoryProperty> PROPERTY_SET = new PropertyDefinition<AccessoryProperty>(NAME, DESCRIPTION, COMMENT, ID, null, MEASUREMENT_DEVICES);
	
	private final Class<?> valueType;
	private final Class<?> elementType;
	
	/**
	 * With one type, the element type is the value type itself.
	 */
	private AccessoryProperty(Class<?> valueType) {
		this(valueType, valueType);
	}

	/**
	 * For BitEnumSet values, elementType is the enum of the members, e.g. OPTIONS holds
	 * InterfaceFlags.
	 */
	private AccessoryProperty(Class<?> valueType, Class<?> elementType) {
		this.valueType = valueType;
		this.elementType = elementType;
	}
	

	@Override
	public Class<?> getValueClass() {
		return this.valueType;
	}

	@Override
	public Class<?> getOptionClass() {
		// Returns the element type, which equals the value class for single-type properties.
		return this.elementType;
	}

	@Override
	public boolean isIdentity() {
		// Only ID is the identity property.
		return this == ID;
	}

	@Override
	public boolean isName() {
		// Only NAME is the name property.
		return this == NAME;
	}
}
