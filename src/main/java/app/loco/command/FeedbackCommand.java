/*
 * Queues a request to check one feedback module by its number; the handler receives just that
 * number.
 */
package app.loco.command;

import app.station.AccessoryHandler;
import app.station.EventListener;
import app.queue2.QueueEntry;
import app.queue2.QueueItem;

import java.io.IOException;

/**
 * Feedback get command.
 */
public final class FeedbackCommand extends QueueItem implements EventListener {

    /**
     * The module number is stored as given, with no range check here.
     */
    private final int module;

    /**
     * Instantiates a new feedback get command.
     * 
     * @param module
     *            the module
     */
    public FeedbackCommand(int module) {
        this.module = module;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        // Hands the module number to checkFeedbackModule.
        listener.checkFeedbackModule(this.module);
    }

    @Override
    public void appendTo(StringBuilder b) {
        b.append("\nFeedback module=").append(this.module);
    }

    /**
     * Two commands match when their module numbers are equal, so repeated requests for one module
     * match each other.
     */
    @Override
    public boolean supersedes(QueueEntry e) {
        if (e instanceof FeedbackCommand) {
            FeedbackCommand c = (FeedbackCommand) e;
            return this.module == c.module;
        }

        return false;
    }
}
