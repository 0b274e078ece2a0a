/*
 * Light types that pack one or three channel levels into a LightState integer, each channel a
 * field of bits width with channel 0 highest. The channel and bit counts fix that layout, which
 * the encode, extract and applyToValue methods share; NONE keeps the base applyToValue, which
 * returns the state unchanged.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.draw.Color2;

public enum LightType implements Indicator {

    NONE(Messages.translate("accessory.state.none"), 1, 1),
    ON_OFF(Messages.translate("light.type.onoff"), 1, 1) {
        @Override
        public LightState applyToValue(LightState state, int channel, int value) {
            // An ON_OFF light becomes FULL for a positive value and OFF otherwise, whatever the channel.
            return value > 0 ? LightState.FULL : LightState.OFF;
        }
    },
    LEVEL(Messages.translate("light.type.level"), 1, 10) {
        @Override
        public LightState applyToValue(LightState state, int channel, int value) {
            if (value <= 0) {
                return LightState.OFF;
            }
            if (value >= this.getMaxValue()) {
                return LightState.FULL;
            }
            if (this.extractLevel(state) == value) {
                return state;
            }
            // A new level fills all three 10-bit fields: value 5 gives 5 | 5<<10 | 5<<20 =
            // 5248005.
            int shift = this.getBits();
            return LightState.of(value | (value << shift) | (value << (shift << 1)));
        }
    },
    RGB(Messages.translate("light.type.rgb"), 3, 10) {
        @Override
        public LightState applyToValue(LightState state, int channel, int value) {
            int maxValue = getMaxValue();
            value = Math.min(value, maxValue);
            if (this.getChannelValue(channel, state) == value) {
                return state;
            }
            // Channel 0 sits highest: with 10 bits, channel 0 gets shift 20 and channel 2 gets
            // shift 0.
            int index = getChannels() - 1 - channel;
            int shift = getBits() * index;
            int mask = maxValue << shift;
            int result = state.getValue() & ~mask;
            // The old field is cleared first, and a value of zero or below leaves it cleared.
            return LightState.of(value > 0 ? result | ((value << shift) & mask) : result);
        }
    };
    private final static LightColor[] values = LightColor.values();
    private final String label;
    private final int channels;
    private final int bits;

    /**
     * Takes the top bits bits of the channel's field: RGB with channel 1 and bits 8 gives shift
     * 1*10 + 2 = 12, masked to 255.
     */
    public int extractBits(int channel, LightState state, int bits) {
        int shift = this.channels - 1 - channel;
        int value = state.getValue();
        shift = shift * this.bits + (this.bits - bits);
        return (value >>> shift) & ((1 << bits) - 1);
    }

    public boolean isLevel() {
        return LightType.LEVEL.equals(this);
    }

    public Color2 toColor(LightState state) {
        int rgb = state.getValue();
        if (rgb == 0) {
            return Color2.BLACK;
        }
        int bits = getBits();
        if (bits == 8) {
            if (rgb == 0xFFFFFF) {
                return Color2.BLACK;
            }
            return Color2.opaqueRgb(rgb);
        }
        int shift = bits - 8;
        // With 10-bit fields shift is 2, so the components passed are rgb shifted right by 22, 12
        // and 2, putting the top eight bits of each field lowest.
        return Color2.rgb(rgb >>> (shift + (bits << 1)), rgb >>> (shift + bits), rgb >>> shift);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeviceType getType() {
        return DeviceType.LIGHT;
    }

    public boolean isOnOff() {
        return LightType.ON_OFF.equals(this);
    }

    public boolean isRgb() {
        return LightType.RGB.equals(this);
    }

    public boolean isConfigured() {
        return !LightType.NONE.equals(this);
    }

    public boolean isSingleChannel() {
        return this.channels == 1;
    }

    public int extractLevel(LightState state) {
        return state.getValue() & this.getMaxValue();
    }

    /**
     * Reads the top bits bits of the lowest field; >>> binds tighter than &, so the shift happens
     * before the mask.
     */
    public int extractField(LightState state, int bits) {
        return state.getValue() >>> (this.bits - bits) & ((1 << bits) - 1);
    }

    public int getBits() {
        return this.bits;
    }

    public int getMaxValue() {
        return (1 << this.bits) - 1;
    }

    public LightState encodeLevel(int value) {
        if (value <= 0) {
            return LightState.OFF;
        } else if (LightType.ON_OFF.equals(this) || value >= this.getMaxValue()) {
            // Any positive value gives FULL for ON_OFF, and also for 1-bit NONE, whose maximum is
            // 1.
            return LightState.FULL;
        }
        int bits = this.bits;
        return LightState.of(value | (value << bits) | (value << (bits << 1)));
    }

    public LightState applyToValue(LightState state, int channel, int value) {
        return state;
    }

    /**
     * The channel indexes LightColor.values() directly, so multi-channel callers must keep it
     * below that enum's size.
     */
    public LightColor selectMode(int channel, LightColor other) {
        return this.channels > 1 ? values[channel] : other;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public LightState encodeShifted(int value, int bits) {
        if (value <= 0) {
            return LightState.OFF;
        } else if (value >= ((1 << bits) - 1) || LightType.ON_OFF.equals(this)) {
            return LightState.FULL;
        }
        // value is on a bits-wide scale that a left shift widens: LEVEL with bits 8 and value 100
        // gives 400 in each of the three fields.
        int shift = this.bits - bits;
        int state = value << shift;
        return LightState.of(state | (state << (this.bits << 1)) | (state << this.bits));
    }

    /**
     * The first value lands in the highest field: RGB encodeAll(1, 2, 3) gives 1<<20 | 2<<10 | 3 =
     * 1050627.
     */
    public LightState encodeAll(int... values) {
        int value = 0;
        int mask = this.getMaxValue();
        for (int i = 0, l = values.length; i < l; i++) {
            if (i > 0) {
                value <<= this.bits;
            }
            value |= values[i] & mask;
        }
        return LightState.of(value);
    }

    public int getChannels() {
        return this.channels;
    }

    public int getChannelValue(int channel, LightState state) {
        int index = this.channels - 1 - channel;
        return state.getValue() >>> (index * this.bits) & this.getMaxValue();
    }

    LightType(String label, int channels, int bits) {
        this.label = label;
        this.channels = channels;
        this.bits = bits;
    }
}
