package app.p50x;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.BitCounts;
import app.collect.immutable.Builders;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Sleeper;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.NamedStream;
import app.station.VehicleInfo;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Binary and text channel to a P50X station. Public calls are synchronized so that each command is
 * matched with its own reply.
 */
public final class P50XProtocol extends NamedStream {

    private static final Logger LOG = Logger.getLogger(P50XProtocol.class.getName());

    /**
     * Set by flushInput. While it is false, every command is prefixed with 'x'.
     */
    private boolean extended;
    private final char[] charBuf = new char[64];
    /**
     * Both builders are reused across calls and emptied by buildAndClear.
     */
    private final ArrayBuilder<VehicleInfo> locoEvents = ArrayBuilder.createWithCapacity(4);
    private final ArrayBuilder<SensorEvent> sensorEvents = ArrayBuilder.createWithCapacity(16);

    public P50XProtocol(DuplexStream protocol, ErrorHandler indicator) {
        super("P50X", protocol, indicator);
        extended = false;
    }

    /**
     * Polls every millisecond until length bytes are available, the timeout expires, or the thread
     * is interrupted. The interrupt flag is left set.
     */
    private boolean waitForInput(int length, int timeout) {
        long maxTime = System.currentTimeMillis() + timeout;
        while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < maxTime) {
            if (input.available() >= length) {
                return true;
            }
            Sleeper.sleepMillis(1);
        }
        return false;
    }

    /**
     * Text commands end with a carriage return and are flushed at once.
     */
    private void writeLine(CharSequence line) throws IOException {
        int len = line.length();
        for (int i = 0; i < len; i++) {
            output.write(line.charAt(i));
        }
        output.write('\r');
        output.flush();
    }

    /**
     * Little-endian: 0x1234 with two bytes is sent as 0x34, then 0x12. A count of 1 or less still
     * writes the low byte.
     */
    private void writeNumber(int value, int bytes) throws IOException {
        output.write(value & 0xff);
        while (--bytes > 0) {
            value >>>= 8;
            output.write(value & 0xff);
        }
    }

    /**
     * Recoverable codes are logged as warnings; other non-NONE codes are logged only at CONFIG
     * level.
     */
    private Result toStatus(int code) {
        Result error = Result.fromValue6(code);
        if (error.isRecoverable()) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning(error.isKnown() ? "Error: " + error : "Unknown Error: " + code);
            }
        }
        else if (!error.isNone()) {
            if (LOG.isLoggable(Level.CONFIG)) {
                LOG.config("Info: " + error);
            }
        }
        return error;
    }

    private void sendCommand(OpCode command) throws IOException {
        // Stale bytes are discarded first so they cannot be read as the reply to this command.
        byte[] skipped = input.drain();
        if (skipped != null && LOG.isLoggable(Level.WARNING)) {
            LOG.warning(ByteCodec.hexString(skipped, command + " : Skipped data on input 0x"));
        }
        if (!extended) {
            output.write('x');
        }
        // Does not flush, so that arguments can follow. Each caller flushes after writing them.
        output.write(command.getCode());
    }

    private int readByte() throws EOFException {
        int code = input.read();
        if (code == -1) {
            throw new EOFException("Input stream closed");
        }
        return code;
    }

    private int readFully(byte[] buf, int offset, int length) throws EOFException {
        while (length > 0) {
            int read = input.read(buf, offset, length);
            if (read == -1) {
                throw new EOFException("Input stream closed");
            }
            offset += read;
            length -= read;
        }
        return offset;
    }

    private int readWord() throws EOFException {
        // The first byte received goes into the upper eight bits before the reverse16 call.
        return BitCounts.reverse16((readByte() << 8) | readByte());
    }

    /**
     * Bit 7 of each byte marks that another byte follows and the low seven bits are data. The
     * shift grows by 8 per byte, so 0x81 0x02 gives 1 | (2 << 8) = 513.
     */
    private int readVarInt() throws EOFException {
        int code = input.read();
        int pos = 0;
        int result = 0;
        while (code != -1) {
            result |= (code & 0x7f) << pos;
            if ((code & 0x80) == 0) {
                return result;
            }
            pos += 8;
            code = input.read();
        }
        throw new EOFException("Input stream closed");
    }

    /**
     * When a length is given and readAvailable returns 0, an empty string is returned and nothing
     * else is read.
     */
    private String readString(int available) throws EOFException {
        if (available > 0) {
            if (input.waitAvailable(available) == 0) {
                return "";
            }
        }
        char[] buf = charBuf;
        int code = readByte();
        int pos = 0;
        // Reads up to the closing ']', which is left out of the result. Each byte becomes one
        // char.
        while (code != ']') {
            if (pos == buf.length) {
                // The doubled buffer is local to this call, so charBuf keeps its 64 chars.
                char[] newBuf = new char[pos << 1];
                System.arraycopy(buf, 0, newBuf, 0, pos);
                buf = newBuf;
            }
            buf[pos++] = (char) code;
            code = readByte();
        }
        // A carriage return before the ']' is dropped.
        if (pos > 0 && buf[pos - 1] == '\r') {
            pos--;
        }
        return pos == 0 ? "" : new String(buf, 0, pos);
    }

    /**
     * Little-endian: the first byte read is the lowest.
     */
    private int readNumber(int bytesToRead) throws EOFException {
        int result = readByte();
        for (int i = 1; i < bytesToRead; i++) {
            result |= (readByte() << (i << 3));
        }
        return result;
    }

    private Result readStatus() throws EOFException {
        return toStatus(readByte());
    }

    private int readResult(int bytes) throws EOFException {
        Result status = readStatus();
        // A failed status comes back as its negated value; for example, BADPRM gives -2.
        return status.isNone() ? readNumber(bytes) : -status.getValue();
    }

    /**
     *
     * Get version information
     *
     *
     * @return Lines of version data
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized List<byte[]> getVersionLines() throws IOException {
        List<byte[]> builder = Builders.createBuilder();
        sendCommand(OpCode.VER);
        output.flush();
        int available;
        // Each line comes with its length byte first; a zero length ends the list.
        while ((available = readByte()) > 0) {
            byte[] lineData = new byte[available];
            readFully(lineData, 0, available);
            builder.add(lineData);
        }
        return builder;
    }

    /**
     * Sends a text command line and returns the reply text.
     *
     * @param line command line to be sent to P50X
     *
     * @return the reply text
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized String query(CharSequence line) throws IOException {
        return queryWithLength(line, 0);
    }

    /**
     * Sends a text command line and returns the reply text, which is read up to the
     * closing ']'.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized String queryWithLength(CharSequence line, int available) throws IOException {
        if (!extended) {
            output.write('x');
        }
        writeLine(line);
        String result = readString(available);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(line + "=" + result);
        }
        return result;
    }

    public synchronized Result send(OpCode command) throws IOException {
        sendCommand(command);
        output.flush();
        return readStatus();
    }

    public synchronized Result sendWithArgs(OpCode command, int... args) throws IOException {
        sendCommand(command);
        for (int arg : args) {
            output.write(arg);
        }
        output.flush();
        return readStatus();
    }

    /**
     * Sends the command and reads a variable length number as reply.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized int readInt(OpCode command) throws IOException {
        sendCommand(command);
        output.flush();
        return readVarInt();
    }

    /**
     * Sends the command with a two byte value.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized Result sendWithValue(OpCode command, int value) throws IOException {
        sendCommand(command);
        writeNumber(value, 2);
        output.flush();
        return readStatus();
    }

    /**
     * Sends the command with a two byte value followed by a single byte.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized Result sendWithValues(OpCode command, int value, int value2) throws IOException {
        sendCommand(command);
        writeNumber(value, 2);
        output.write(value2);
        output.flush();
        return readStatus();
    }

    /**
     * Sends the command with a two byte value followed by single bytes.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized Result sendWithList(OpCode command, int value, int... args) throws IOException {
        sendCommand(command);
        writeNumber(value, 2);
        for (int arg : args) {
            output.write(arg);
        }
        output.flush();
        return readStatus();
    }

    /**
     * Sends the command with a two byte value followed by a four byte value.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized Result sendWithTwoValues(OpCode command, int value, int value2) throws IOException {
        sendCommand(command);
        writeNumber(value, 2);
        writeNumber(value2, 4);
        output.flush();
        return readStatus();
    }

    /**
     * Sends the command with a two byte value and reads the result.
     *
     * @param available Number of bytes to read.
     *
     * @return the value read, or the negated status code if the status is not NONE
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized int sendAndReadResult(OpCode command, int value, int available) throws IOException {
        sendCommand(command);
        writeNumber(value, 2);
        output.flush();
        return readResult(available);
    }

    /**
     * Detects whether the station runs in P50X only mode or in combined P50 and P50X mode.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public synchronized void flushInput() throws IOException {
        super.flushInput();
        output.write(OpCode.NOP.getCode());
        output.flush();
        // Waits up to 2000 ms for the reply to NOP.
        int first = waitForInput(1, 2000) ? input.read() : -1;
        int available = input.available();
        if (first == 0 && available == 0) {
            // a single zero reply to NOP: P50X only
            extended = true;
            LOG.info("Extended mode with P50X only is detected.");
        }
        else {
            // combined P50 and P50X mode
            extended = false;
            input.skip(available);
            LOG.info("Combined P50 and P50X mode is detected.");
        }
    }

    /**
     * Reads the turnout event buffer.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized int[] readTurnoutStates() throws IOException {
        sendCommand(OpCode.EVTTRN);
        output.flush();
        // A count byte is followed by that many two-byte little-endian values.
        int count = readByte();
        int[] states = new int[count];
        for (int i = 0; i < count; i++) {
            states[i] = readNumber(2);
        }
        return states;
    }

    /**
     * Reads the sensor state.
     *
     * @return the sensor value, or the negated status code if the status is not NONE
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized int readSensor(int channel) throws IOException {
        sendCommand(OpCode.SENSOR);
        output.write(channel);
        output.flush();
        Result status = readStatus();
        return status.isNone() ? readWord() : -status.getValue();
    }

    /**
     * Reads the sensor event buffer.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized ImmutableList<SensorEvent> readSensorEvents() throws IOException {
        sendCommand(OpCode.EVTSEN);
        output.flush();
        int delta;
        // Each non-zero byte is followed by a two-byte mask; a zero byte ends the list.
        while ((delta = readByte()) > 0) {
            int moduleMask = readWord();
            sensorEvents.add(new SensorEvent(delta, moduleMask));
        }
        return sensorEvents.buildAndClear();
    }

    /*
     * Returns the event buffer with the locomotive speed, direction and control functions.
     */
    public final synchronized ImmutableList<VehicleInfo> readLocoEvents() throws IOException {
        sendCommand(OpCode.EVTLOK);
        output.flush();

        int count;
        // A first byte with bit 7 set ends the list. Otherwise its low seven bits are the speed.
        while (((count = readByte()) & 0x80) == 0) {

            int funct1 = readByte();
            int t = readNumber(2);
            // trailing byte is not used
            readByte();
            int speed = count & 0x7f;
            // Bit 15 selects FORWARD, bit 14 is the flag passed to FunctionSet and bits 0 to 13
            // are the address. For example, 0xC003 is address 3, flagged, FORWARD.
            boolean fall = (t & 0x4000) != 0;
            int address = t & 0x3fff;
            Direction direction = (t & 0x8000) == 0 ? Direction.BACKWARD : Direction.FORWARD;
            FunctionSet functionSet = FunctionSet.ofFlagged(fall, funct1);
            locoEvents.add(new VehicleInfo(address, speed, direction, functionSet, true));
        }
        return locoEvents.buildAndClear();
    }

    /**
     * Reads the programming track event buffer.
     *
     * @return the event bytes, or null if none are available
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized int[] readProgrammingEvents() throws IOException {
        sendCommand(OpCode.EVTPT);
        output.flush();
        int count = readByte();
        // Only counts 1 to 15 are followed by data bytes. Any other value returns null, and 245 is
        // the only one not logged.
        if (count != 0 && (count & 0xf0) == 0) {
            int[] feedbackData = new int[count];
            for (int i = 0; i < count; i++) {
                feedbackData[i] = readByte();
            }
            return feedbackData;
        }
        if (count != 245) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning("EVTPT returns value " + count);
            }
        }
        return null;
    }
}
