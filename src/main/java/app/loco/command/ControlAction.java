/*
 * Defines a fixed set of global control actions, each constant forwarding to one no-argument
 * handler callback when run.
 */
package app.loco.command;

import app.station.AccessoryHandler;
import app.station.EventListener;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Control commands.
 */
public enum ControlAction implements EventListener {

    GO {
        @Override
        public void onEvent(AccessoryHandler listener) throws IOException {
            listener.onDisconnect();
        }
    },
    STOP {
        @Override
        public void onEvent(AccessoryHandler listener) throws IOException {
            listener.onFinish();
        }
    },
    REFRESH {
        @Override
        public void onEvent(AccessoryHandler listener) throws IOException {
            listener.onIdle();
        }
    },
    ;

    @Override
    public final void appendTo(StringBuilder sb) {
        sb.append("\nControlItem: " + name());
    }

    @Override
    public final String toString() {
        return "ControlItem: " + name();
    }

    /**
     * Matches every other ControlAction, not just the same constant, so a queued action of one
     * kind is matched by a later action of any kind.
     */
    @Override
    public final boolean supersedes(QueueEntry other) {
        return other instanceof ControlAction;
    }
}
