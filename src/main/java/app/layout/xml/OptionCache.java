/*
 * An ItemCache of Block whose create passes a device type along with the name. lookupWithMode
 * stores that type before calling load, so any Block created by the lookup receives it.
 */
package app.layout.xml;

import app.layout.model2.Block;
import app.layout.model2.DeviceType;

import java.util.function.BiFunction;

public final class OptionCache extends ItemCache<Block> {
	
	private final BiFunction<DeviceType, String, Block> factory2;
	private DeviceType mode;

	public OptionCache(BiFunction<DeviceType, String, Block> factory) {
		super(null);
		this.mode = DeviceType.UNKNOWN;
		this.factory2 = factory;
	}

	@Override
	protected final Block create(String name) {
		return factory2.apply(mode, name);
	}
	
	public final Block lookupWithMode(DeviceType mode, String name) {
		this.mode = mode;
		return load(name);
	}
}
