package app.layout.model2;

import java.util.Locale;

/**
 * The state of a sound: stopped, playing or paused, with the play position (level) reached. The
 * states without a position are shared instances; ON is PLAY and OFF is STOP.
 */
public final class SoundState implements ObjectType {

    public static final SoundState NONE = new SoundState(0, "NONE", 0);

    public static final SoundState STOP = new SoundState(1, "STOP", 0);

    public static final SoundState PLAY = new SoundState(2, "PLAY", 0);

    public static final SoundState PAUSE = new SoundState(3, "PAUSE", 0);

    public static final SoundState ALL = new SoundState(-2, "ALL", 0);

    public static final SoundState ON = PLAY;

    public static final SoundState OFF = STOP;

    private static final SoundState[] CODES = {NONE, STOP, PLAY, PAUSE};

    private final int code;

    private final String name;

    private final int position;

    private SoundState(int code, String name, int position) {
        this.code = code;
        this.name = name;
        this.position = position;
    }

    /**
     * The state with the given code at position 0; NONE for an unknown code.
     */
    public static SoundState fromCode(int code) {
        if (code == ALL.code) {
            return ALL;
        }
        return code >= 0 && code < CODES.length ? CODES[code] : NONE;
    }

    /**
     * The state of the given name (any case); NONE for null or an unknown name.
     */
    public static SoundState fromName(String name) {
        if (name != null) {
            String key = name.trim().toUpperCase(Locale.ROOT);
            for (SoundState s : CODES) {
                if (s.name.equals(key)) {
                    return s;
                }
            }
            if (ALL.name.equals(key)) {
                return ALL;
            }
        }
        return NONE;
    }

    /**
     * The same state at another play position; the shared instance for position 0.
     */
    public SoundState withLevel(int level) {
        if (level == position) {
            return this;
        }
        return level == 0 ? fromCode(code) : new SoundState(code, name, level);
    }

    /**
     * Paused at the same position.
     */
    public SoundState toPause() {
        return withCode(PAUSE.code);
    }

    /**
     * Playing from the same position.
     */
    public SoundState toPlay() {
        return withCode(PLAY.code);
    }

    private SoundState withCode(int newCode) {
        return fromCode(newCode).withLevel(position);
    }

    public int getPosition() {
        return position;
    }

    public boolean isPlay() {
        return code == PLAY.code;
    }

    public boolean isPlaying() {
        return isPlay();
    }

    public boolean isSounding() {
        return isPlay();
    }

    /**
     * Paused: the sound waits to go on from its position (ControlCycler's name; isQueued is the
     * switchboard's name for the same test).
     */
    public boolean isPause() {
        return code == PAUSE.code;
    }

    /**
     * Paused: the sound waits to go on from its position.
     */
    public boolean isQueued() {
        return code == PAUSE.code;
    }

    /**
     * Playing or paused: the sound has a position.
     */
    public boolean isActive4() {
        return isPlay() || isQueued();
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    @Override
    public DeviceType getCategory() {
        return DeviceType.SOUND;
    }

    @Override
    public boolean isActive() {
        return code != NONE.code;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean matches(ObjectType q) {
        return q instanceof SoundState && ((SoundState) q).code == code;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SoundState)) {
            return false;
        }
        SoundState s = (SoundState) o;
        return s.code == code && s.position == position;
    }

    @Override
    public int hashCode() {
        return code * 31 + position;
    }

    @Override
    public String toString() {
        return position == 0 ? name : name + "@" + position;
    }
}
