/*
 * Queues a request to put one booster into a given state; when run, it passes booster and state to
 * the handler's booster callback. Its supersedes check matches on the booster alone, so a later
 * command for the same booster matches an earlier one whatever the level.
 */
package app.loco.command;

import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.station.AccessoryHandler;
import app.station.EventListener;
import app.queue2.QueueEntry;
import app.queue2.QueueItem;

import java.io.IOException;

/**
 * Booster command.
 */
public final class BoosterCommand extends QueueItem implements EventListener {

    private final Booster booster;
    private final BoosterState level;

    /**
     * Instantiates a new booster command.
     * 
     * @param booster
     *            the booster
     * @param level
     *            the level
     */
    public BoosterCommand(Booster booster, BoosterState level) {
        super();
        this.booster = booster;
        this.level = level;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        listener.onEvent(booster, level);
    }

    @Override
    public final void appendTo(StringBuilder b) {
        b.append("\nBooster: ").append(this.booster.getName()).append(" = ").append(this.level);
    }

    /**
     * Compares boosters by reference and ignores the level, so two commands with different levels
     * for one booster still match.
     */
    @Override
    public boolean supersedes(QueueEntry e) {
        if (e instanceof BoosterCommand) {
            BoosterCommand c = (BoosterCommand) e;
            return this.booster == c.booster;
        }

        return false;
    }
}
