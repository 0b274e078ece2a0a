/*
 * Extends the station with two interface queries sent as EXTRA1 commands: a protocol-version
 * request during initialization and a keep-alive scheduled once initialization finishes. Replies
 * are EXTRA2 messages whose data byte 1 tells which query they answer. The decoded protocol
 * version is kept and added to the station info. A low-priority scheduler runs the keep-alive
 * after the configured interval and is shut down when the queue is cleared.
 */
package app.loco;

import app.archive.Version;
import app.concurrent.ThreadPriority;
import app.station.DuplexStream;
import app.station.TaskScheduler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class IdleStation extends Station {
    /**
     * Logs under the Station logger name, so its output follows that logger's level.
     */
    private static final Logger log2 = Logger.getLogger(Station.class.getName());
    /**
     * Milliseconds: a configured 30 gives 30000; zero or less disables the timer.
     */
    private final int intervalMs;
    /**
     * Null when the interval is zero or less; every use checks for that.
     */
    private final TaskScheduler idleTimer;

    /**
     * Written by the reply handler and read when station info is built, so volatile makes the
     * latest value visible across threads; null until a valid reply arrives.
     */
    private volatile Version protocol;

    public IdleStation(final DuplexStream streams, final IdleSettings settings) {
        super(streams, settings);
        this.intervalMs = settings.getIdleInterval() * 1000;
        this.idleTimer = intervalMs > 0
                ? new TaskScheduler("Idle timer", ThreadPriority.LOW)
                : null;
    }

    private void cancelIdleTimer() {
        final TaskScheduler idleTimer = this.idleTimer;
        // Skips a timer that is absent or already shut down, so repeated calls log only once; 50
        // is the wait passed to shutdown.
        if (idleTimer != null && !idleTimer.isShutdown()) {
            idleTimer.shutdown(50);
            log2.fine("Idle timer canceled");
        }
    }

    private void startIdleTimer() {
        final TaskScheduler idleTimer = this.idleTimer;
        if (idleTimer != null && intervalMs > 0) {
            idleTimer.scheduleWithDelay(intervalMs, this::onIdleTimer);
        }
    }

    private void handleProtocolReply(final XpressNetMessage reply) {
        if (reply.getOpcode() == XpressNetOpcode.EXTRA2
                && reply.getDataByte(1) == 0x02) {
            this.protocol = DecoderUtil.decodeDefault(reply.getDataByte(2));
            // Rebuilds the station info so that it includes the new protocol.
            this.updateStationInfo();
            if (log2.isLoggable(Level.CONFIG)) {
                log2.config("Interface protocol supported: " + protocol.format(""));
            }
        } else {
            log2.warning("Unexpected interface protocol version: " + reply);
        }
    }

    private void handleAliveReply(final XpressNetMessage reply) {
        if (reply.getOpcode() == XpressNetOpcode.EXTRA2
                && reply.getDataByte(1) == 0x01) {
            // Only the lowest bit of data byte 2 reports liveness.
            final boolean ok = (reply.getDataByte(2) & 0x01) != 0;
            if (log2.isLoggable(Level.CONFIG)) {
                log2.config(ok ? "Interface is alive" : "Interface is not alive");
            }
        } else {
            log2.warning("Unexpected interface message: " + reply);
        }
    }

    @Override
    protected boolean usesLegacyLocoProtocol() {
        return false;
    }

    @Override
    protected void clearQueue() {
        // Clearing the queue also ends the keep-alive timer.
        this.cancelIdleTimer();
        super.clearQueue();
    }

    @Override
    protected void initializeStation() throws IOException {
        super.initializeStation();
        // Runs after the base initialization steps; a null reply leaves protocol unset.
        this.requestProtocol();
    }

    @Override
    protected void finishInitialization() throws IOException {
        super.finishInitialization();
        // Keep-alives are scheduled only after initialization completes.
        this.startIdleTimer();
    }

    public void requestProtocol() throws IOException {
        // Sub-code 2 asks for the protocol version.
        final XpressNetMessage reply = getCommandStation().sendCommand(XpressNetOpcode.EXTRA1, 2);
        if (reply != null) {
            handleProtocolReply(reply);
        }
    }

    public void sendIdleMessage() throws IOException {
        // Sub-code 1 is the keep-alive query.
        final XpressNetMessage reply = getCommandStation().sendCommand(XpressNetOpcode.EXTRA1, 1);
        if (reply != null) {
            this.handleAliveReply(reply);
        }
    }

    void onIdleTimer() {
        try {
            this.sendIdleMessage();
        } catch (final IOException ex) {
            log2.warning("While sending idle message: " + ex);
        }
    }

    @Override
    protected void appendStationInfo(final StringBuilder sb) {
        super.appendStationInfo(sb);
        // Reads the volatile field once, so the null check and the append see the same value.
        final Version protocol = this.protocol;
        if (protocol != null) {
            sb.append(" (Protocol ");
            protocol.appendTo(sb, "");
            sb.append(')');
        }
    }

}
