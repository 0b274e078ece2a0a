package app.main.layout.ui.adapter;

import app.event.listener.BaseEventHandler;
import app.layout.model2.BlockProperty;
import app.layout.model2.BoosterState;
import app.layout.model2.EmptyAwareSet;
import app.main.layout.model.Locomotive;
import app.layout.model2.TrainSequence;
import app.main.platform.thread.Dispatch;

/**
 * Each listener callback is handed to Dispatch.post instead of calling the on-method directly.
 */
public abstract class EventAdapter extends BaseEventHandler {

    protected abstract void onOpen(Locomotive loco);

    @Override
    public void boosterStateChanged(Locomotive loco, BoosterState state) {
        // The state argument is dropped, and onOpen gets only the locomotive.
        Dispatch.post(() -> onOpen(loco));
    }

    protected abstract void onClose(Locomotive loco);

    @Override
    public void contentsChanged(Locomotive loco, EmptyAwareSet set) {
        // The set is not forwarded.
        Dispatch.post(() -> onClose(loco));
    }

    protected abstract void onData(Locomotive loco, BlockProperty block);

    @Override
    public void propertyChanged(Locomotive loco, BlockProperty block, Object userdata) {
        // The userdata value is not forwarded, only the locomotive and block.
        Dispatch.post(() -> onData(loco, block));
    }

    protected abstract void onReset(Locomotive loco);

    @Override
    public void removed(Locomotive loco) {
        Dispatch.post(() -> {
            onReset(loco);
        });
    }

    protected abstract void onStop(Locomotive loco);

    @Override
    public void sequenceChanged(Locomotive loco, TrainSequence flags) {
        // The flags are dropped, and onStop gets only the locomotive.
        Dispatch.post(() -> {
            onStop(loco);
        });
    }
}
