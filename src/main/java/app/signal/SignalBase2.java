/*
 * Base for section accessories that store a step delay and an end-state feedback signal as decoder
 * properties. It answers feedback questions from those values together with release and count.
 */
package app.signal;

import app.layout.model2.DecoderProperty;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ObjectType;
import app.layout.model2.Section;
import app.layout.model2.LeveledSoundState;
import app.layout.model2.Signal3;

public abstract class SignalBase2 extends AbstractAccessory implements Section {

    /**
     * Every instance starts with a step delay of 1500, which setCount2 can overwrite and getIndex3
     * reads.
     */
    protected SignalBase2(String id, String typeId, LeveledSoundState info) {
        super(id, typeId, info, AccessoryOutputType.DEFAULT);

        storeInt(DecoderProperty.STEP_DELAY, 1500); // init default
    }

    /**
     * Every car type is accepted.
     */
    @Override
    public final boolean canEnter(ObjectType carType) {
        return true;
    }

    @Override
    public final void setLocation(Signal3 value) {
        putValue(DecoderProperty.END_STATE_FEEDBACK, value);
    }

    @Override
    public final void setCount2(int value) {
        putInt(DecoderProperty.STEP_DELAY, value);
    }

    public LeveledSoundState getSignalDefinition() {
        return (LeveledSoundState) super.getHead();
    }

    @Override
    public LeveledSoundState getTypeInfo() {
        return (LeveledSoundState) super.getTail();
    }

    @Override
    public final int getIndex3() {
        return getInt(DecoderProperty.STEP_DELAY);
    }

    @Override
    public final Signal3 getLocation() {
        return getValue2(DecoderProperty.END_STATE_FEEDBACK, Signal3.class);
    }

    /**
     * True only while release holds and the count state is closed.
     */
    protected final boolean hasOccupiedFeedback() {
        return release() && count().isClosed();
    }

    /**
     * True while release holds and either the count state is open or an end-state feedback is set.
     */
    protected final boolean hasFeedbackOrEnd() {
        return release() && (count().isOpen() || getLocation() != null);
    }

}
