/*
 * Controls the programming track over XpressNet. Every frame read is followed by terminator byte
 * 16, and each request is preceded by a timeout byte and retried until an accepted reply or an
 * overall deadline. sendAndWaitAck queues intermediate replies and judges the final one with
 * checkResult; sendAndWaitResponse then waits for a further response. A nonzero leading result
 * byte marks a reply: 32 counts as intermediate, and any other nonzero value fails.
 */
package app.loco;

import app.packet.PacketListener;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProgrammingTrack extends XpressNetController {

    private static final Logger log = Logger.getLogger(ProgrammingTrack.class.getName());

    public ProgrammingTrack(DuplexStream stream, ErrorHandler errorTask, PacketListener<XpressNetMessage> eventCallback) {
        super(stream, errorTask, eventCallback);
    }

    /**
     * Synchronized like the read and send methods, so the terminator cannot interleave with
     * another write on this object.
     */
    private synchronized void sendTerminator() throws IOException {
        output.write(16);
        output.flush();
    }

    private boolean checkResult(XpressNetMessage feedback) {
        // A null reply, or any reply with a nonzero leading result byte, fails here before its
        // opcode is examined.
        if (feedback == null || getResultCode(feedback) != 0) {
            log.warning("No ack!");
            return false;
        }
        Logger l;
        String msg;
        if (feedback.getOpcode() == XpressNetOpcode.RESULT) {
            int resultCode = feedback.getDataByte(1);
            if (resultCode == 0) {
                return true; // success
            }
            if (resultCode == 1) {
                l = log;
                msg = "XOR error";
            } else if (resultCode == 2) {
                l = log;
                msg = "No transformer connected to program track";
                l.config(msg);
                return true;
            } else {
                l = log;
                // The error description is looked up only when warnings are loggable; otherwise
                // the method returns false without logging.
                if (l.isLoggable(Level.WARNING)) {
                    msg = XpressNetError.fromCode(resultCode).getDescription();
                } else {
                    return false;
                }
            }
        } else if (feedback.getOpcode() == XpressNetOpcode.STATUS) {
            // A STATUS reply other than 0x81 fails without any log entry.
            if (feedback.getDataByte(1) != 0x81) {
                return false;
            }
            l = log;
            msg = "Serial input buffer full";
        } else {
            l = log;
            msg = "Unexpected result: " + feedback;
        }
        l.warning(msg);
        return false;
    }

    @Override
    protected boolean isIntermediate(XpressNetMessage request, XpressNetMessage response) {
        if (response == null) {
            return false; // time out
        }
        int result = getResultCode(response);
        // Code 0 defers to the base rule; a nonzero code is intermediate only when it is 32, so
        // other codes end the wait and then fail in checkResult.
        return (result == 0) ? super.isIntermediate(request, response)
                : result == 32;
    }

    @Override
    protected synchronized XpressNetMessage readMessage() throws IOException {
        var answer = protocolHandler.readFrame(1);
        // The terminator is written after every read, whatever the read returned.
        sendTerminator();
        return answer;
    }

    @Override
    public final synchronized XpressNetMessage sendAndWait(XpressNetMessage request) throws IOException {
        return sendAndWaitResponse(0, request, 500);
    }

    @Override
    public final synchronized boolean sendAndCheck(XpressNetMessage request) throws IOException {
        return sendAndWaitAck(0, request, 500);
    }

    public int getResultCode(XpressNetMessage response) {
        // A message whose offset is zero reads as result code 0.
        return ((response.getOffset()) > 0) ? response.getByteAt(0) : 0 ;
    }

    public final void sendSimple(int timeout, XpressNetOpcode request, int addr) throws IOException {
        XpressNetMessage cmd = XpressNetMessage.create(request, addr);
        // The ack result is dropped, so a failure here shows only as a log entry from checkResult.
        sendAndWaitAck(timeout, cmd, 500);
    }

    public final void sendWithArgs(int timeout, XpressNetOpcode request, int... args) throws IOException {
        XpressNetMessage cmd = XpressNetMessage.create(request, args);
        sendAndWaitAck(timeout, cmd, 500);
    }

    public final synchronized XpressNetMessage sendAndWaitResponse(int timeout,
            XpressNetMessage request, int delay) throws IOException {
        if (!sendAndWaitAck(timeout, request, 500)) {
            return null;
        }
        XpressNetMessage feedback = waitForResponse(request, delay);
        // checkTimeout runs only for a null reply or one with result code 0; replies with other
        // codes are returned without it.
        if (feedback == null || getResultCode(feedback) == 0) {
            checkTimeout(request, feedback);
        }
        return feedback;
    }

    public synchronized boolean sendAndWaitAck(int timeout, XpressNetMessage request, int delay)
            throws IOException {
        // The overall deadline is max(1000, 2*delay) from now, which is 1000 for a delay of 500.
        // The do-while always makes at least one attempt.
        long tm2 = Math.max(1000,(delay*2)) + System.currentTimeMillis();
        do {
            output.write(timeout);
            sendMessage(request);
            // Each attempt allows delay for all of its reads, including the reads that skip
            // intermediate replies.
            long tm3 = delay + System.currentTimeMillis();
            var feedback = readWithTimeout(tm3);
            while (isIntermediate(request, feedback)) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Intermediate event: " + feedback);
                }
                // Intermediate replies are queued rather than dropped, and reading continues
                // against the same per-attempt deadline.
                enqueue(feedback);
                feedback = readWithTimeout(tm3);
            }
            if (checkResult(feedback)) {
                return true;
            }
        } while( tm2 >= System.currentTimeMillis());
        return false;
    }

    @Override
    public final void flushInput() throws IOException {
        super.flushInput();
        sendTerminator();
        sendTerminator();
        sendTerminator();
    }
}
