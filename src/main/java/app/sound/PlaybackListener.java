package app.sound;

/**
 * Receives the playback events of a {@link SoundPlayer}; set with
 * {@link SoundPlayer#setListener(PlaybackListener)}.
 */
public interface PlaybackListener {
}
