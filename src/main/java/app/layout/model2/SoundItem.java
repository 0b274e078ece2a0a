/*
 * Sound feedback item that keeps its settings in the property store it inherits from FeedbackItem,
 * keyed by DecoderProperty. The constructor seeds the type, duration, volume, balance, device name
 * and path. The Decoder accessors then read and write those keys under other names. SOUND_LEVELS
 * is the one key read here that the constructor does not seed; setSoundLevels writes it.
 */
package app.layout.model2;

import app.io.PathName;
import app.signal.FeedbackItem;
import app.sound.SoundSample;

public class SoundItem extends FeedbackItem implements Decoder {

    public SoundItem(String name, String comment, SoundType soundType) {
        // The item starts in SoundState.STOP, with its kind taken from the sound type.
        super(name, comment, SoundState.STOP, soundType.getKind());

        storeValue(DecoderProperty.SOUND_TYPE, soundType);
        storeFloat(DecoderProperty.DURATION, 0.0f);
        storeFloat(DecoderProperty.VOLUME, 0.0f);
        storeFloat(DecoderProperty.BALANCE, 0.0f);
        storeValue(DecoderProperty.SOUND_DEVICE, "");
        storeValue(DecoderProperty.PATH, PathName.EMPTY);
    }

    @Override
    public void setName2(String name) {
        // setName2 stores the device name, not the item's own name; getDeviceName reads it back.
        putValue(DecoderProperty.SOUND_DEVICE, name);
    }

    @Override
    public final String getDeviceName() {
        return getString(DecoderProperty.SOUND_DEVICE);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.SOUND;
    }

    @Override
    public final SoundState getHead() {
        return (SoundState) super.getHead();
    }

    @Override
    public final void setAddress(PathName name) {
        putValue(DecoderProperty.PATH, name);
    }

    @Override
    public final PathName getAddress() {
        return getValue2(DecoderProperty.PATH, PathName.class);
    }

    @Override
    public final SoundSample getFunctions() {
        return getValue2(DecoderProperty.SOUND_LEVELS, SoundSample.class);
    }

    @Override
    public final void setLength(float length) {
        putFloat(DecoderProperty.BALANCE, length);
    }

    @Override
    public final void setGauge(float gauge) {
        putFloat(DecoderProperty.VOLUME, gauge);
    }

    @Override
    public final void setSpeed(float speed) {
        putFloat(DecoderProperty.DURATION, speed);
    }

    @Override
    public final SoundType getDevice() {
        // The device is the SOUND_TYPE property, the same value that getSpeedLimit and
        // getIndicator return.
        return getSpeedLimit();
    }

    @Override
    public final float getSpeed() {
        return getFloat(DecoderProperty.VOLUME);
    }

    @Override
    public final float getLength3() {
        return getFloat(DecoderProperty.DURATION);
    }
    
    public final void setSoundLevels(SoundSample sample) {
        putValue(DecoderProperty.SOUND_LEVELS, sample);
    }
    
    @Override
    public final SoundType getSpeedLimit() {
        return getValue2(DecoderProperty.SOUND_TYPE, SoundType.class);
    }

    @Override
    public final float getGauge() {
        return getFloat(DecoderProperty.BALANCE);
    }

    @Override
    public final Class<? extends ObjectType> getNodeType() {
        return SoundState.class;
    }

    @Override
    public final ObjectType getNodeAt(int index) {
        // Node positions map to SoundState codes through fromCode.
        return SoundState.fromCode(index);
    }

    @Override
    public Indicator getIndicator() {
        return getDevice();
    }

}
