/*
 * Adapts BaseMessageHandler callbacks by posting each one to Dispatch as a task that calls an
 * abstract hook. Travel state goes to onOpen, info to onHeader and release to onClose. The
 * reservation and the property value are not passed to the hooks.
 */
package app.main.layout.ui.adapter;

import app.event.listener.BaseMessageHandler;
import app.layout.model2.BlockReservation;
import app.layout.model2.InfoKind;
import app.layout.model2.PropertyKey4;
import app.layout.model2.RollingStock;
import app.main.platform.thread.Dispatch;

public abstract class MessageAdapter extends BaseMessageHandler {

    protected abstract void onOpen(RollingStock stock);

    @Override
    public void travelStateChanged(RollingStock stock, BlockReservation res) {
        Dispatch.post(() -> onOpen(stock));
    }

    protected abstract void onHeader(RollingStock stock, InfoKind kind);

    @Override
    public void infoChanged(RollingStock stock, InfoKind value) {
        Dispatch.post(() -> onHeader(stock, value));
    }

    protected abstract void onClose(RollingStock stock);

    @Override
    public void released(RollingStock stock) {
        Dispatch.post(() -> onClose(stock));
    }

    protected abstract void onMessage(RollingStock stock, PropertyKey4 key);

    @Override
    public void propertyChanged(RollingStock stock, PropertyKey4 key, Object value) {
        Dispatch.post(() -> onMessage(stock, key));
    }
}
