/*
 * Adapts BaseEventHandler callbacks by posting each one to Dispatch as a task that calls an
 * abstract hook. Subclasses implement only the hooks. The hook names do not match the callbacks:
 * status goes to onOpen, connection to onClose, release to onReset, and side info to onStop. Extra
 * arguments such as the state, set, user data and flags are dropped.
 */
package app.main.layout.ui.adapter;

import app.event.listener.BaseEventHandler;
import app.layout.model2.BlockProperty;
import app.layout.model2.BoosterState;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrainSequence;
import app.main.platform.thread.Dispatch;

public abstract class EventAdapter extends BaseEventHandler {

    protected abstract void onOpen(Locomotive4 loco);

    @Override
    public void onStatusChanged(Locomotive4 loco, BoosterState state) {
        Dispatch.post(() -> onOpen(loco));
    }

    protected abstract void onClose(Locomotive4 loco);

    @Override
    public void onConnectionChanged(Locomotive4 loco, EmptyAwareSet set) {
        Dispatch.post(() -> onClose(loco));
    }

    protected abstract void onData(Locomotive4 loco, BlockProperty block);

    @Override
    public void propertyChanged(Locomotive4 loco, BlockProperty block, Object userdata) {
        Dispatch.post(() -> onData(loco, block));
    }

    protected abstract void onReset(Locomotive4 loco);

    @Override
    public void released(Locomotive4 loco) {
        Dispatch.post(() -> {
            onReset(loco);
        });
    }

    protected abstract void onStop(Locomotive4 loco);

    @Override
    public void onSideInfoChanged(Locomotive4 loco, TrainSequence flags) {
        Dispatch.post(() -> {
            onStop(loco);
        });
    }
}
