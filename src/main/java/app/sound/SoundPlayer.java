package app.sound;

/**
 * Controls one opened sound. Pan and volume calls may have no effect when the line lacks those
 * controls.
 */
public interface SoundPlayer {
    /** @param value Line pan/balance value */
    void setPan(float value);

    /** @param value Line master gain value */
    void setVolume(float value);

    /** @param ms Playback position */
    void setPosition(int ms);

    /** @param listener Set playback event listener */
    void setListener(PlaybackListener listener);

    /** Close clip player */
    void close();

    /** Stop playback */
    void stop();

    /** Start playback */
    void play();
}
