/*
 * Packs an OC32 index, source flag bits and a parameter into Address3 values tagged with a fixed
 * pattern above bit 32. It tests that tag and reads the byte and parameter back out for
 * Om32Dispatcher.
 */
package accessory.pm32;

import app.layout.model2.Address3;
import app.layout.model2.ObjectType2;
import app.station.ConnectionDefaults;
import app.station.PlaceholderType;

public final class Oc32Utils extends ConnectionDefaults {
    private static final PlaceholderType placeholder = new PlaceholderType() {};

    public static final Address3 fromIndex(int index) {
        // A negative index yields Address3.NONE rather than a tagged address.
        if (index < 0) {
            return Address3.NONE;
        }
        // Only the low 8 bits of index are kept, shifted into bits 8 to 15. For example, index 5
        // gives 0xc3200000500, and index 261 gives the same address because 261 & 0xff is 5.
        return Address3.of(0xc3200000000L | (index & 0xff) << 8);
    }

    public static final Address3 fromSource(ObjectType2 src, int index, int param) {
        if (index < 0) {
            return Address3.NONE;
        }
        // The source's flag bits are ORed into the same long next to the index byte, and param is
        // stored separately through ofWithParam.
        return Address3.ofWithParam(0xc3200000000L | (index & 0xff) << 8 | src.getFlagBits(), param);
    }

    // the upper 32 bits mark an OC32 address
    public static final boolean isOc32Message(Address3 address) {
        return (address.toLong() & 0xffffffff00000000L) == 0xc3200000000L;
    }

    public static final int getChannel(Address3 address) {
        // Om32Dispatcher uses this byte as the module number of an OC32 target.
        return address.getByteAt(8);
    }

    public static final int getDataValue(Address3 address) {
        // Om32Dispatcher uses this parameter as the channel of an OC32 target.
        return address.getParam();
    }

}
