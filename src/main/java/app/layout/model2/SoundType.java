/*
 * Sound sources as devices of type SOUND, each with a translated label and the sound states it
 * supports. NONE offers only SoundState.NONE, while FILE and DECODER both offer STOP and PLAY.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.Messages;

public enum SoundType implements Device {
    NONE(Messages.translate("accessory.state.none"), SoundState.NONE),
    FILE(Messages.translate("sound.type.file"), SoundState.STOP, SoundState.PLAY),
    DECODER(Messages.translate("sound.type.decoder"), SoundState.STOP, SoundState.PLAY);

    private final String label;
    private final ImmutableList<SoundState> sounds;
    private final StateMapping descriptor;

    SoundType(String label, SoundState... sounds) {
        this.label = label;
        this.sounds = ImmutableList.copyOfArray(sounds);
        // Each state gets a RouteOutputSet with the flag true and its position as index; FILE, for
        // example, maps STOP to 0 and PLAY to 1.
        this.descriptor = StateMapping.of(DeviceType.SOUND, ImmutableList.generateNonNull(sounds.length, i -> new RouteOutputSet(sounds[i], true, i)));
    }

    @Override
    public DeviceType getType() {
        return DeviceType.SOUND;
    }

    @Override
    public StateMapping getKind() {
        return descriptor;
    }

    public boolean isFile() {
        return this == FILE;
    }

    @Override
    public String toString() {
        return label;
    }
}
