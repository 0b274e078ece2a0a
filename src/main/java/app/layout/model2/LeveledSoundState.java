package app.layout.model2;

/**
 * A state that counts steps or positions (a turntable or transfer table position, a shift table
 * state): the count, and the same state with another count.
 */
public interface LeveledSoundState extends ObjectType {

    int getCount();

    LeveledSoundState withCount(int count);
}
