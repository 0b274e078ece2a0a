/*
 * Adapts BaseSignalHandler callbacks by posting each one to Dispatch as a task that calls an
 * abstract hook on the train. The names are paired crosswise: decoder step goes to onStop,
 * direction to onFeatureEnabled, function to onLevelChange, release to onMute, limits to onUnmute,
 * and speed to onFeature.
 */
package app.main.layout.ui.adapter;

import app.event.listener.BaseSignalHandler;
import app.layout.model2.Direction;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.Train;
import app.main.platform.thread.Dispatch;

public abstract class SignalAdapter extends BaseSignalHandler {

    protected abstract void onStart(Train train);

    @Override
    public void onStateChanged(Train train) {
        Dispatch.post(() -> onStart(train));
    }

    protected abstract void onStop(Train train);

    @Override
    public void onDecoderStepChanged(Train train, int v) {
        Dispatch.post(() -> onStop(train));
    }

    protected abstract void onAttributeSet(Train train, LocomotiveProperty key);

    @Override
    public void propertyChanged(Train train, LocomotiveProperty key, Object value) {
        Dispatch.post(() -> onAttributeSet(train, key));
    }

    protected abstract void onFeatureEnabled(Train train);

    @Override
    public void onDirectionChanged(Train train, Direction direction) {
        Dispatch.post(() -> onFeatureEnabled(train));
    }

    protected abstract void onLevelChange(Train train, int value);

    @Override
    public void onFunctionChanged(Train train, int value) {
        Dispatch.post(() -> onLevelChange(train, value));
    }

    protected abstract void onMute(Train train);

    @Override
    public void released(Train train) {
        Dispatch.post(() -> onMute(train));
    }

    protected abstract void onUnmute(Train train);

    @Override
    public void onLimitsChanged(Train train) {
        Dispatch.post(() -> onUnmute(train));
    }

    protected abstract void onFeature(Train train);

    @Override
    public void onSpeedChanged(Train train, float value) {
        Dispatch.post(() -> onFeature(train));
    }
}
