/*
 * Connects an AbstractDccController to a P50X command station. Loco speed and function writes,
 * turnout and signal commands, and CV programming are turned into P50X binary opcodes or text
 * commands through P50XProtocol. Station events such as power, shorts, sensors, loco and turnout
 * changes, and CV results are folded back into controller state. When getTimeout2 is positive,
 * finishInitialization schedules checkEvents on a timer, which runs pollEvents, and an I/O failure
 * cancels that timer. Alert flags are guarded by their own set, and a separate lock wakes writers
 * that are waiting after a power-off reply. dccMode chooses between binary DCC programming opcodes
 * and the text commands PTRD, PTWD, PD, PX and PE.
 */
package app.p50x;

import app.archive.Version;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.Sleeper;
import app.concurrent.ThreadPriority;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.AddressOptions;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.layout.model2.TrackType;
import app.layout.model2.Vehicle;
import app.station.AbstractDccController;
import app.station.CommandResult2;
import app.station.DecoderMappingCache;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.SwitchData;
import app.station.TaskScheduler;
import app.station.TrackState;
import loco.protocol.AddressInfo;
import loco.protocol.SelectableProtocol;

import java.io.EOFException;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hosts the interaction with the P50X command station.
 */
public abstract class StationSession
    extends AbstractDccController<SwitchData> {
    private static final Logger log = Logger.getLogger(StationSession.class.getName());
    /**
     * Monitor that waitPowerOff waits on for up to 5 seconds, and that notifyPowerOn wakes once
     * handleStatus sees the power bit set.
     */
    private final Object lock = new Object();
    /**
     * Alert conditions that are currently active, always read and changed while synchronized on
     * the set itself; reportStatus joins their descriptions into the title.
     */
    private final EnumSet<AlertType> activeFlags = EnumSet.noneOf(AlertType.class);
    private final P50XProtocol protocol;
    /**
     * Delay taken from getTimeout2; when it is zero or negative, no event timer is created at all.
     */
    private final int eventInterval;
    /**
     * Null when eventInterval is not positive, so every use first checks it for null.
     */
    private final TaskScheduler eventTimer;
    /**
     * Present only when cacheDecoders was set; isAccessorySupported reports its presence, and
     * isIgnoredByAccessory must only be reached when it is non-null.
     */
    private final DecoderMappingCache accessoryState;
    /**
     * Number of function bits beyond the first eight: a value above 0 enables the FUNCX group and
     * a value above 8 enables the FUNC34 group, both when writing and when querying.
     */
    private final int functionCount;
    /**
     * When false, accessoryStatus yields null, the reservation bit 8192 is never added, onAttach
     * does nothing and releaseTrnt sends nothing.
     */
    private final boolean accessoryEnabled;
    /**
     * Selects the binary PT_DCC and DCC_P opcodes for programming; otherwise the text commands are
     * used.
     */
    private final boolean dccMode;

    /**
     * Instantiates a new P50X controller.
     *
     * @param input            the input
     * @param commandSource    the command source
     * @param functionCount    the function count
     * @param accessoryEnabled if set, accessories are reserved
     * @param cacheDecoders    if set, decoder configurations are cached
     * @param dccMode          if set, use DCC programming commands
     */
    protected StationSession(DuplexStream input, BaseHandler commandSource, int functionCount, boolean accessoryEnabled,
                             boolean cacheDecoders, boolean dccMode) {
        // 9999 matches the loco address bound checked in queryFunctionStates and requestVehicleState, and 2048
        // matches the accessory range below 2048 used throughout.
        super(commandSource, 9999, 2048);
        // The protocol reports through the command source's callback, and the timer and decoder
        // cache are created only when their settings ask for them.
        this.protocol = new P50XProtocol(input, commandSource.getCallback());
        this.eventInterval = commandSource.getTimeout2();
        this.eventTimer = this.eventInterval > 0 ? new TaskScheduler("Event timer", ThreadPriority.HIGH) : null;
        this.accessoryState = cacheDecoders ? new DecoderMappingCache() : null;
        this.functionCount = functionCount;
        this.accessoryEnabled = accessoryEnabled;
        this.dccMode = dccMode;
    }

    /**
     * Reads a loco's function states back in up to three groups, starting at function 1, and
     * passes each group to sendFunctionBits with its bit count and first index. maxBits is the
     * smaller of addrInfo.bits() and getLevelOf. For example, with maxBits 12 and functionCount 4,
     * FUNCSTS yields min(8, 11) = 8 bits from index 1, FUNCXSTS yields min(8, 3) = 3 bits from
     * index 9, and FUNC34STS is skipped.
     */
    private void queryFunctionStates(RouteView locView) throws IOException {
        var prot = locView.getChain();

        if (prot != null) {
            var address = prot.getAddress();

            if (address <= 9999) {
                var addrInfo = locView.getAddressInfo();
                var bits = getLevelOf(addrInfo);
                var maxBits = Math.min(addrInfo.bits(), bits);

                if (maxBits > 1) {
                    int stateInfo = protocol.sendAndReadResult(OpCode.FUNCSTS, address, 1);

                    sendFunctionBits(locView, stateInfo, Math.min(8, maxBits - 1), 1);
                }

                if ((maxBits > 9) && (functionCount > 0)) {
                    int stateInfoX = protocol.sendAndReadResult(OpCode.FUNCXSTS, address, 1);

                    sendFunctionBits(locView, stateInfoX, Math.min(8, maxBits - 9), 9);
                }

                if ((maxBits > 17) && (functionCount > 8)) {
                    // This group reads two bytes, so it can return up to 16 bits starting at
                    // function 17.
                    int stateInfo34 = protocol.sendAndReadResult(OpCode.FUNC34STS, address, 2);

                    sendFunctionBits(locView, stateInfo34, Math.min(16, maxBits - 17), 17);
                }
            }
        }
    }

    /**
     * Returns null when reservation is disabled, and callers hand that null on to
     * updateAccessories.
     */
    private final AddressOptions accessoryStatus(boolean enabled) {
        return !this.accessoryEnabled ? null
            : enabled ? AddressOptions.RESERVED
                : AddressOptions.FREE;
    }

    /**
     * Reads the STATUS byte: bit 8 means power on, bit 4 means overheated and bit 0x10 means
     * halted. Power on wakes any writers that are waiting and registers GO; otherwise the state
     * becomes STOP. The event flags are updated first and HOT is then set from the status, so the
     * status bit decides HOT. The title is refreshed only if some flag changed.
     */
    private final void handleStatus(long eventInfo) throws IOException {
        int status = this.protocol.readInt(OpCode.STATUS);

        log.fine("Status retrieved");

        boolean powerOn = (status & 8) != 0;

        if (powerOn) {
            log.fine("POWER ON");
            notifyPowerOn();
        }

        registerListener(powerOn ? TrackState.GO : TrackState.STOP);

        boolean changed;

        // The flags are changed as one unit under the set's monitor. updateStatusFlags takes the
        // same monitor again, which Java allows because monitors are reentrant.
        synchronized (this.activeFlags) {
            changed = updateStatusFlags(eventInfo);

            changed |= setFlag(AlertType.HOT, (status & 4) != 0);
            changed |= setFlag(AlertType.HALTED, (status & 0x10) != 0);
        }
        if (changed)
            reportStatus();
    }

    private void notifyPowerOn() {
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    /**
     * Sends param2 as two bytes, low byte first; for example, 300 goes out as 44 and 1. The
     * command is tried up to three times, with a 250 ms pause after each busy reply. When the
     * final result counts as recoverable, listeners receive -1 as the value for param2.
     */
    private void writeWithRetry(OpCode opCode, int param1, int param2) throws IOException {
        Result result = Result.NONE;

        for (int retries = 0; retries < 3; retries++) {
            result = this.protocol.sendWithList(opCode, param1, param2 & 255, param2 >>> 8);
            if (!result.isBusy())
                break;
            log.config("Busy");
            Sleeper.sleepMillis(250L);
        }
        if (result.isRecoverable()) {
            sendCommandToAll(param1, param2, -1);
            sendAccessoryCommand(param1, param2, -1);
        }
    }

    /**
     * In dccMode, PT_DCCRD is retried on busy with 500 ms pauses. Its reply carries no value:
     * pollEvents later collects the CV through checkCvResponse, and only a recoverable result
     * sends -1 here. In text mode, "PTRD n" is sent with a 12 s timeout, the text before '=' is
     * parsed, and -1 is the fallback value given to ParseUtil. That value goes straight to
     * listeners.
     */
    private void readCvProgramming(int dccAddress, int cvIndex) throws IOException {
        if (this.dccMode) {
            Result result = Result.NONE;

            for (int retries = 0; retries < 3; retries++) {
                result = this.protocol.sendWithValue(OpCode.PT_DCCRD, cvIndex);
                if (!result.isBusy())
                    break;
                log.config("Busy");
                Sleeper.sleepMillis(500L);
            }
            if (result.isRecoverable()) {
                sendCommandToAll(dccAddress, cvIndex, -1);
                sendAccessoryCommand(dccAddress, cvIndex, -1);
            }
        } else {
            String p50xCommand = "PTRD " + cvIndex;
            String cvInfo = sendTextCommand(p50xCommand, 12000);
            int index = cvInfo.indexOf("=");
            int cvValue = ParseUtil.parseInt((index < 0 ? cvInfo : cvInfo.substring(0, index)).trim(), -1);

            sendCommandToAll(dccAddress, cvIndex, cvValue);
            sendAccessoryCommand(dccAddress, cvIndex, cvValue);
            if (log.isLoggable(Level.CONFIG))
                log.config(p50xCommand + " = " + cvInfo);
        }
    }

    /**
     * Only addresses 1 to 2047 are queued; the write happens later through
     * writeAccessoryReservation, and toString describes the queued task.
     */
    private void scheduleAccessory(final int address, final boolean active) {
        if ((address > 0) && (address < 2048))
            queueDelayed(address, new Runnable() {
                @Override
                public void run() {
                    StationSession.this.writeAccessoryReservation(address, active);
                }

                @Override
                public String toString() {
                    return "P50X " + address + ", reserved=" + active;
                }
            });
    }

    /**
     * Returns after notifyPowerOn or after 5 seconds, whichever comes first, so the callers' retry
     * loops resend at most 5 seconds later. An interrupt ends the wait and restores the thread's
     * interrupt flag.
     */
    private void waitPowerOff() {
        synchronized (this.lock) {
            try {
                this.lock.wait(5000L);
            } catch (InterruptedException ex) {
                log.info("Power off lock interrupted");
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns true whenever the half-speed path is taken; otherwise it returns whether the LOK
     * command succeeded.
     */
    private boolean sendInfoBit(RouteView route, int dccAddress, boolean enable) throws IOException {
        if (usesHalfSpeedSteps(route)) {
            setHalfSpeedStep(LocoSpeedInfo.ofFlag(route, dccAddress, enable));

            return true;
        }
        // Without half-speed support the bit rides on a LOK command with speed 0. 112 and 96
        // differ only in bit 16, the same bit requestVehicleState reads back.
        return sendRetryLok(dccAddress, 0, enable ? 112 : 96);
    }

    /**
     * Values of 8 bits or fewer go out as one byte. Wider values are split little-endian into
     * ceil(bits / 8) bytes; for example, 16 bits of 4660 become [52, 18].
     */
    private Result writeBytes(OpCode opCode, int parameter, int value, int bits) throws IOException {
        if (bits <= 8)
            return this.protocol.sendWithValues(opCode, parameter, value & 255);

        int byteCount = (bits + 8 - 1) / 8;
        int[] valueBuffer = new int[byteCount];

        for (int i = 0; i < byteCount; i++) {
            valueBuffer[i] = value & 255;
            value >>>= 8;
        }
        return this.protocol.sendWithList(opCode, parameter, valueBuffer);
    }

    /**
     * The second argument is the speed code and is masked to 0..127, so 130 would go out as 2.
     * info carries the direction and flag byte.
     */
    private Result writeLokCommand(int address, int driveMode, int info) throws IOException {
        return this.protocol.sendWithList(OpCode.LOK, address, driveMode & 127, info);
    }

    /**
     * A negative cvValue leaves out the value and produces the read form; for example, PD with
     * address 3, CV 29 and value 6 gives "PD 3,29,6". Any reply other than empty or "Ok" (case
     * ignored) sends -1 to listeners, and an empty reply sends nothing.
     */
    private void sendPomCommand(String base, int dccAddress, int cvIndex, int cvValue) throws IOException {
        // PD [locoAddr] , [CVNo]
        // PX [basisAddr] , [CVNo]
        // PE [basisAddr] , [CVNo]
        StringBuilder builder = new StringBuilder(base.length() + 16);

        builder.append(base).append(' ').append(dccAddress)
                .append(',').append(cvIndex);
        if (cvValue >= 0)
            builder.append(',').append(cvValue);

        String p50xCommand = builder.toString();
        String cvInfo = sendTextCommand(p50xCommand, 1000);

        if (!cvInfo.isEmpty() && !cvInfo.equalsIgnoreCase("Ok")) {
            sendCommandToAll(dccAddress, cvIndex, -1);
            sendAccessoryCommand(dccAddress, cvIndex, -1);
        }
        if (log.isLoggable(Level.CONFIG))
            log.config(p50xCommand + " = " + cvInfo);
    }

    /**
     * Sends long1 as two bytes, low byte first, followed by long2 as a single byte. It uses the
     * same three busy retries and the same -1 report as writeWithRetry.
     */
    private void writeCommand(OpCode opCode, int dccAddress, int long1, int long2) throws IOException {
        Result result = Result.NONE;

        for (int retries = 0; retries < 3; retries++) {
            result = this.protocol.sendWithList(opCode, dccAddress, long1 & 255, long1 >>> 8, long2);
            if (!result.isBusy())
                break;
            log.config("Busy");
            Sleeper.sleepMillis(250L);
        }
        if (result.isRecoverable()) {
            sendCommandToAll(dccAddress, long1, -1);
            sendAccessoryCommand(dccAddress, long1, -1);
        }
    }

    /**
     * In dccMode, PT_DCCWD is retried on busy with 500 ms pauses, and only a recoverable result is
     * reported, as -1. In text mode, "PTWD cv,value" gets a 2 s timeout; any reply other than "Ok"
     * turns the reported value into -1, otherwise the written value is reported.
     */
    private void writeProgrammingDirect(int dccAddress, int cvIndex, int cvValue) throws IOException {
        if (this.dccMode) {
            Result result = Result.NONE;

            for (int retries = 0; retries < 3; retries++) {
                result = this.protocol.sendWithValues(OpCode.PT_DCCWD, cvIndex, cvValue);
                if (!result.isBusy())
                    break;
                log.config("Busy");
                Sleeper.sleepMillis(500L);
            }
            if (result.isRecoverable()) {
                sendCommandToAll(dccAddress, cvIndex, -1);
                sendAccessoryCommand(dccAddress, cvIndex, -1);
            }
        } else {
            String p50xCommand = "PTWD " + cvIndex + "," + cvValue;
            String cvInfo = sendTextCommand(p50xCommand, 2000);

            if (!cvInfo.equalsIgnoreCase("Ok"))
                cvValue = -1;
            sendCommandToAll(dccAddress, cvIndex, cvValue);
            sendAccessoryCommand(dccAddress, cvIndex, cvValue);
            if (log.isLoggable(Level.CONFIG))
                log.config(p50xCommand + " = " + cvInfo);
        }
    }

    /**
     * Returns true when the final result is not recoverable. Each retry while loco slots are
     * exhausted is preceded by reportError(500).
     */
    private boolean sendRetryLok(int dccAddress, int speedCode, int directionCode) throws IOException {
        Result result = writeLokCommand(dccAddress, speedCode, directionCode);

        // at most three attempts while the loco slots are exhausted
        for (int retries = 0; result == Result.XNOLSPC; retries++) {
            if (retries >= 2)
                break;
            reportError(500);
            result = writeLokCommand(dccAddress, speedCode, directionCode);
        }
        return !result.isRecoverable();
    }

    private Result trntWrite(int value) throws IOException {
        return this.protocol.sendWithValue(OpCode.TRNT, value);
    }

    /**
     * Only a timer that is still running is shut down, so the repeated calls from clearQueue and
     * checkEvents do not conflict.
     */
    private void cancelEventTimer() {
        if ((this.eventTimer != null) && !this.eventTimer.isShutdown()) {
            this.eventTimer.shutdown(50);
            log.fine("Event timer canceled");
        }
    }

    private void refreshTurnouts() throws IOException {
        for (int address : this.protocol.readTurnoutStates()) {
            // Each entry packs the address in the low 11 bits, 32768 for green, 16384 for the
            // alternate flag and 8192 for reserved, matching what buildAccessoryCommand produces.
            int offset = address & 2047;
            AccessoryState3 resultState = ((address & 32768) != 0) ? AccessoryState3.GREEN : AccessoryState3.RED;
            // The flags are null when reservation is disabled. The entries carry no protocol bit,
            // so DEFAULT is used, unlike the TRNTSTS reply read in updateAccessory.
            AddressOptions resultFlags = accessoryStatus((address & 8192) != 0);
            boolean alternate = (address & 16384) != 0;

            updateAccessories(offset, resultState, SelectableProtocol.DEFAULT, alternate, resultFlags);
        }
    }

    /**
     * Each sensor event sets that address's value through setAddressDefault.
     */
    private void processSensors() throws IOException {
        StationSession controller = this;

        this.protocol.readSensorEvents().forEach(controller::dispatchEvent);
    }

    /**
     * Each loco event read from the station is passed on to sendUpdateToAll.
     */
    private void processLocoEvents() throws IOException {
        StationSession controller = this;

        this.protocol.readLocoEvents().forEach(controller::sendUpdateToAll);
    }

    /**
     * Handles a pending CV result in dccMode. A null or empty reply means still busy and reports
     * nothing. The first element is an error code, and an error is only logged. A reply without a
     * second element reports -128; otherwise the second element is reported. Both are sent with
     * address 0 and index -1.
     */
    private void checkCvResponse() throws IOException {
        int[] result = this.protocol.readProgrammingEvents();
        int resultCount = (result != null) ? result.length : 0;

        if (resultCount == 0) {
            log.config("Busy");
            return;
        }
        ErrorCode errorType = ErrorCode.fromValue5(result[0]);

        if (errorType.isError()) {
            log.warning(errorType.getMessage());
            return;
        }
        int value;

        if (resultCount < 2) {
            value = -128;
        } else {
            value = result[1];
            log.config("CV=" + value);
        }
        sendCommandToAll(0, -1, value);
        sendAccessoryCommand(0, -1, value);
    }

    /**
     * Sets or clears each alert from one event bit and returns whether any of them changed. For
     * example, 0x2400 sets HOT and INT_SHORT and clears the other five.
     */
    private boolean updateStatusFlags(long status) {
        synchronized (this.activeFlags) {
            boolean changed = setFlag(AlertType.HOT, (status & 0x2000L) != 0L);
            changed |= setFlag(AlertType.INT_SHORT, (status & 0x400L) != 0L);
            changed |= setFlag(AlertType.EXT_SHORT, (status & 0x100L) != 0L);
            changed |= setFlag(AlertType.PT_SHORT, (status & 0x1000L) != 0L);
            changed |= setFlag(AlertType.RS_SHORT, (status & 0x800L) != 0L);
            changed |= setFlag(AlertType.RS232_OVERFLOW, (status & 0x20000L) != 0L);
            changed |= setFlag(AlertType.MEMORY, (status & 0x40000L) != 0L);
            return changed;
        }
    }

    /**
     * Called from finishInitialization; the delay is eventInterval and the task is checkEvents.
     */
    private void scheduleEventTimer() {
        if ((this.eventTimer != null) && (this.eventInterval > 0))
            this.eventTimer.scheduleWithDelay(this.eventInterval, this::checkEvents);
    }

    /**
     * Builds a Version from 2, 3 or 4 bytes starting at offset, and returns null for any other
     * count. Only the fourth byte is masked to 0..255; the first three are passed as signed bytes.
     */
    public static final Version decodePacket(byte[] buffer, int offset, int bytesRead) {
        Version version;

        switch (bytesRead) {
        case 2:
            version = Version.ofMajorMinor(buffer[offset], buffer[offset + 1]);
            break;
        case 3:
            version = Version.ofMajorMinorPatch(buffer[offset], buffer[offset + 1], buffer[offset + 2]);
            break;
        case 4:
            version = Version.of(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3] & 255);
            break;
        default:
            version = null;
            break;
        }
        return version;
    }

    private void dispatchEvent(SensorEvent record) {
        setAddressDefault(record.getAddress(), record.getValue());
    }

    /**
     * Queries one turnout with TRNTSTS for addresses 1 to 2047 only, and a negative reply is
     * ignored. Bit 1 selects DCC over Motorola, bit 2 means reserved and bit 4 means green; for
     * example, status 5 means DCC, not reserved and green. The alternate flag is always false
     * here.
     */
    public final void updateAccessory(Block block, int address)
            throws IOException {
        if ((address > 0) && (address < 2048)) {
            int status = this.protocol.sendAndReadResult(OpCode.TRNTSTS, address & 2047, 1);

            if (status >= 0) {
                SelectableProtocol protocol = ((status & 1) != 0) ? SelectableProtocol.DCC : SelectableProtocol.MOTOROLA;
                AddressOptions newFlags = accessoryStatus(((status & 2) != 0));
                AccessoryState3 newState = ((status & 4) != 0) ? AccessoryState3.GREEN : AccessoryState3.RED;

                updateAccessories(address, newState, protocol, false, newFlags);
            }
        }
    }

    @Override
    protected final SwitchData buildAccessoryCommand(Address4 addr, int realAddress, Block block) {
        // Same layout that refreshTurnouts reads back: the low 11 bits hold the address, 32768
        // means green and 8192 reserved. Number 10, green and reserved, gives 10 | 32768 | 8192 =
        // 40970. writeAccessoryCommand may add 16384 on top.
        int switchValue = addr.getNumber() & 2047;

        if (addr.getDirection().isGreen())
            switchValue |= 32768;

        if (this.accessoryEnabled && block.getDirection().isEnabled())
            switchValue |= 8192;

        return SwitchData.of(switchValue);
    }

    /**
     * Walks the switch chain until it ends or an entry is opposite, queuing a reservation change
     * for each head number. Nothing happens unless reservation is enabled.
     */
    @Override
    public void onAttach(Block block, AddressOptions commandFlags) {
        if (this.accessoryEnabled) {
            Address address = block.getSwitchState();

            while ((address != null) && !address.isOpposite()) {
                scheduleAccessory(address.getHead().getNumber(), commandFlags.isEnabled());
                address = address.getTail();
            }
        }
    }

    /**
     * Hands the station's version lines to the subclass through onAccessoryData.
     */
    protected final void loadAccessoryList()
            throws IOException {
        onAccessoryData(this.protocol.getVersionLines());
    }

    public final boolean isAccessorySupported() {
        return (this.accessoryState != null);
    }

    /**
     * Precondition: isAccessorySupported is true. writeFunctionState sends LOKCFGSET only when
     * this returns false.
     */
    protected final boolean isIgnoredByAccessory(Vehicle vehicle, AddressInfo addrInfo) {
        return this.accessoryState.update(vehicle, addrInfo).isValid();
    }

    /**
     * Closes the protocol first, then empties the decoder cache if there is one.
     */
    @Override
    protected void releaseHardware() {
        this.protocol.close();
        if (this.accessoryState != null)
            this.accessoryState.clear();
    }

    protected abstract void onAccessoryData(List<byte[]> versionLines);

    /**
     * A negative reply from readSensor means no value, and leaves the address unchanged.
     */
    protected final void pollAccessory(int address) throws IOException {
        int response = this.protocol.readSensor(address);

        if (response >= 0)
            setAddressDefault(address, response);
    }

    /**
     * The event timer stops before the base class clears its queue, so no polling runs against a
     * cleared queue.
     */
    @Override
    protected void clearQueue() {
        cancelEventTimer();
        super.clearQueue();
    }

    public final void disableSensors()
            throws IOException {
        this.protocol.send(OpCode.SENSOFF);
    }

    protected final void sendM3Sid(int address, int control)
            throws IOException {
        this.protocol.sendWithTwoValues(OpCode.M3SID, address, control);
    }

    protected final void sendLokCfg(int dccAddress, int dccFormat, int adjust)
            throws IOException {
        this.protocol.sendWithList(OpCode.LOKCFGSET, dccAddress, dccFormat, adjust);
    }

    protected final void sendS88Config(int address, int list)
            throws IOException {
        this.protocol.sendWithArgs(OpCode.S88PSET, address, list);
    }

    /**
     * Returns true only if the set actually changed: adding a flag already present or removing an
     * absent one returns false.
     */
    protected final boolean setFlag(AlertType type, boolean active) {
        synchronized (this.activeFlags) {
            return active ? this.activeFlags.add(type)
                : this.activeFlags.remove(type);
        }
    }

    /**
     * For the service track, a nonzero value switches programming mode on and a zero value
     * switches it off, through opcodes in dccMode or PT1/PT0 text otherwise. For other kinds, a
     * nonzero value calls onDisconnect, which powers the track on, and zero does nothing.
     */
    @Override
    protected void setServiceState(TrackType service, int value) throws IOException {
        boolean stateFlag = (value != 0);

        if (service.isService()) {
            if (this.dccMode) {
                this.protocol.send(stateFlag ? OpCode.PT_ON : OpCode.PT_OFF);
            } else {
                this.protocol.query(stateFlag ? "PT1" : "PT0");
            }
        } else if (stateFlag) {
            onDisconnect();
        }
    }

    /**
     * Writes only the function groups whose wanted bits differ from the fallback table, and
     * returns whether any write was accepted. With shiftStart 0 or normal rotation, the bit at
     * shiftStart goes through sendInfoBit and the start moves one bit on. With first-last
     * rotation, the bit at shiftStart + 4 is used and the start stays put. Then come 8 bits via
     * FUNC, 8 via FUNCX and up to 16 via FUNC34. For example, functionCount 12 and shiftStart 0
     * give bit 0, then bits 1-8, bits 9-16, and 4 bits from 17.
     */
    @Override
    protected boolean writeFunctions(SpeedSteps detail, int address, int shiftStart) throws IOException {
        AddressInfo prot = detail.getAddressInfo();

        if (isAccessorySupported())
            writeFunctionState(detail.getLoc(), prot, address);
        boolean changed = false;
        FunctionSet table = detail.getFallbackTable();
        AddressInfo.BitRotation shiftMode = prot.shiftMode();

        if ((shiftStart == 0) || shiftMode.isNormal()) {
            boolean currentValue = detail.isStepValid(shiftStart);

            if (table.get(shiftStart) != currentValue)
                changed = sendInfoBit(detail.getLoc(), address, currentValue);
            shiftStart++;
        } else if (shiftMode.isFirstLast()) {
            int lampIndex = shiftStart + 4;
            boolean currentValue = detail.isStepValid(lampIndex);

            if (table.get(lampIndex) != currentValue) {
                // In the first-last case, changed becomes true even if sendInfoBit reports a
                // failure.
                sendInfoBit(detail.getLoc(), address, currentValue);
                changed = true;
            }
        }

        int remainingBits = functionCount + 8;
        int visibleMask = detail.getSpeedValue(shiftStart, 8);
        int hiddenMask = (int) table.extractBits(shiftStart, 8);

        if (hiddenMask != visibleMask)
            changed |= writeCommandRetry(OpCode.FUNC, address, visibleMask, 8);
        shiftStart += 8;
        remainingBits -= 8;

        if (remainingBits > 0) {
            visibleMask = detail.getSpeedValue(shiftStart, 8);

            hiddenMask = (int) table.extractBits(shiftStart, 8);
            if (hiddenMask != visibleMask)
                changed |= writeCommandRetry(OpCode.FUNCX, address, visibleMask, 8);
            shiftStart += 8;
            remainingBits -= 8;
            if (remainingBits > 0) {
                int segmentLength = Math.min(remainingBits, 16);

                visibleMask = detail.getSpeedValue(shiftStart, segmentLength);
                hiddenMask = (int) table.extractBits(shiftStart, segmentLength);
                if (hiddenMask != visibleMask)
                    changed = writeCommandRetry(OpCode.FUNC34, address, visibleMask, segmentLength) | changed;
            }
        }
        return changed;
    }

    /**
     * Tries up to three times while the reply is "Busy" (case ignored), pausing 250 ms between
     * tries. The last reply is returned, and it may still be "Busy".
     */
    protected final String sendTextCommand(String text, int timeout) throws IOException {
        String result = "";

        for (int retries = 0; retries < 3; retries++) {
            result = this.protocol.queryWithLength(text, timeout);
            if (!result.equalsIgnoreCase("Busy"))
                break;
            log.config("Busy");
            Sleeper.sleepMillis(250L);
        }
        return result;
    }

    /**
     * Adds 3 to codec. The low byte becomes the address, and bits 8-10 are combined with the low 5
     * bits of output shifted up by 3. For example, codec 300 and output 2 give 303, so address 47
     * and aspect 1 | 16 = 17. On power off, no slot or low slot, the command is resent with no
     * limit on tries. It returns true only for NONE.
     */
    @Override
    protected final boolean setAspect(Block block, int codec, int output) throws IOException {
        codec += 3;
        int address = codec & 255;
        int aspect = codec >> 8 & 0x7 | (output & 0x1F) << 3;
        Result result = this.protocol.sendWithArgs(OpCode.TRNTX, address, aspect);

        while (true) {
            if ((result == Result.XPWOFF) || (result == Result.XNOTSPC)
                    || (result == Result.XLOWTSP)) {
                if (result == Result.XPWOFF){
                    waitPowerOff();
                }
                else {
                    reportError(500);
                }
                result = this.protocol.sendWithArgs(OpCode.TRNTX, address, aspect);
                continue;
            }
            break;
        }
        return result.isNone();
    }

    /**
     * Returns true when the opcode's result is not recoverable.
     */
    protected final boolean canExecute(OpCode unit)
            throws IOException {
        return !this.protocol.send(unit).isRecoverable();
    }

    @Override
    protected final boolean writeSpeedStep(LocoSpeedInfo vehicleInfo, int globalIndex) throws IOException {
        return writeConvertedSpeed(vehicleInfo, globalIndex);
    }

    protected final boolean writeCommandRetry(OpCode opCode, int parameter, int value, int bits) throws IOException {
        Result result = writeBytes(opCode, parameter, value, bits);

        // at most three attempts while the loco slots are exhausted
        for (int retries = 0; result == Result.XNOLSPC; retries++) {
            if (retries >= 2)
                break;
            reportError(500);
            result = writeBytes(opCode, parameter, value, bits);
        }
        return !result.isRecoverable();
    }

    @Override
    public void close()
            throws IOException {
        try {
            if (hasAccessories())
                releaseTrnt();
        } finally {
            super.close();
        }
    }

    /**
     * globalIndex is the speed code, masked to 0..127 by writeLokCommand. Flag set and forward
     * gives 80 | 32 = 112, the same byte sendInfoBit uses.
     */
    @Override
    protected final boolean writeSpeedSteps(LocoSpeedInfo vehicleInfo, int globalIndex) throws IOException {
        int dccAddress = vehicleInfo.getAddress();

        if (isAccessorySupported())
            writeFunctionState(vehicleInfo.getLoc(), vehicleInfo.getSpeedTable(), dccAddress);
        // 80 is 64 plus the 16 flag bit, and 32 is added for forward.
        int driveMode = vehicleInfo.getFlag() ? 80 : 64;

        if (vehicleInfo.isForward())
            driveMode |= 32;

        return sendRetryLok(dccAddress, globalIndex, driveMode);
    }

    /**
     * Keeps the low 11 bits, adds 8192 when active and always adds 4096. For example, codec 10 and
     * active give 10 | 8192 | 4096 = 12298. It runs from the delayed queue, so an IOException is
     * logged and reported rather than thrown.
     */
    final void writeAccessoryReservation(int codec, boolean active) {
        int address = codec & 2047;

        if (active)
            address |= 8192;
        address |= 4096;
        try {
            writeAccessoryCommand(SwitchData.of(address), false);
        } catch (IOException ex) {
            log.severe("Could not write accessory reservation on address "
                    + codec);
            reportIoError(ex);
        }
    }

    @Override
    public final void onFinish()
            throws IOException {
        // The track is marked off only when PWROFF was not a recoverable result.
        if (canExecute(OpCode.PWROFF))
            setTrackPowerOff();
    }

    /**
     * state adds 16384. Power off, no slot and low slot are retried with no limit, waiting on the
     * power lock or reportError(500). Only a NONE result counts as success.
     */
    @Override
    protected final CommandResult2 writeAccessoryCommand(SwitchData trackState, boolean state) throws IOException {
        int controllerValue = trackState.getValue();
        Result result;

        if (state)
            controllerValue |= 16384;
        for (;;) {
            result = trntWrite(controllerValue);
            if ((result == Result.XPWOFF) || (result == Result.XNOTSPC)
                    || (result == Result.XLOWTSP)) {
                if (result == Result.XPWOFF)
                    waitPowerOff();
                else
                    reportError(500);
            } else
                break;
        }
        return result.isNone() ? CommandResult2.SUCCEEDED : CommandResult2.FAILED;
    }

    @Override
    public final void onDisconnect()
            throws IOException {
        if (canExecute(OpCode.PWRON))
            setTrackPowerOn();
    }

    /**
     * Empty hook, called with one sensor address from checkFeedbackModule or with the sensor count
     * from pollAllFunctions, before those sensors are polled.
     */
    protected void prepareFunctions(int dccAddress)
            throws IOException {
    }

    /**
     * Sends the loco's protocol as a format code, unless the decoder cache already holds a valid
     * entry for it. Motorola always uses adjust 14 and format 0; the other protocols use their
     * address number as adjust.
     */
    protected void writeFunctionState(RouteView locView, AddressInfo addrInfo, int dccAddress)
            throws IOException {
        if (!isIgnoredByAccessory(locView, addrInfo)) {
            int dccFormat, adjust;

            switch (addrInfo.protocol()) {
            case DCC:
                dccFormat = 2;
                adjust = addrInfo.number();
                break;
            case BRAREVAN:
                dccFormat = 1;
                adjust = addrInfo.number();
                break;
            case FMZ:
                dccFormat = 3;
                adjust = addrInfo.number();
                break;
            case MOTOROLA:
                adjust = 14;
                dccFormat = 0;
                break;
            default:
                dccFormat = 0;
                adjust = addrInfo.number();
                break;
            }

            sendLokCfg(dccAddress, dccFormat, adjust);
        }
    }

    /**
     * The loco address comes from the chain and is 0 without one. Index zero switches service
     * state. Main-track access requires a positive address: dccMode reads through DCC_PDR and
     * writes through DCC_PD, while text mode sends "PD" with -1 for reads. Other registers use the
     * programming track. A CV control that is neither read nor write does nothing.
     */
    @Override
    public void onCommand(RouteView locView, Address3 route,
                          Register register, CvValue cvCtl) throws IOException {

        AddressChain prot = locView.getChain();
        int address = (prot != null) ? prot.getAddress() : 0;
        int index = register.getIndex();

        if (register.isIndexZero()) {
            setServiceState(register.getKind(), cvCtl.getValue());
        } else if (register.isMain()) {
            if (address > 0) {
                int cvValue;

                if (cvCtl.isRead()) {
                    if (this.dccMode) {
                        writeWithRetry(OpCode.DCC_PDR, address, index);
                        return;
                    }

                    cvValue = -1;
                } else if (cvCtl.isWrite()) {
                    cvValue = cvCtl.getValue();

                    if (this.dccMode) {
                        writeCommand(OpCode.DCC_PD, address, index, cvValue);

                        return;
                    }
                } else {
                    return;
                }

                sendPomCommand("PD", address, index, cvValue);
            }
        } else if (cvCtl.isRead()) {
            readCvProgramming(address, index);
        } else if (cvCtl.isWrite()) {
            writeProgrammingDirect(address, index, cvCtl.getValue());
        }
    }

    @Override
    protected void initializeStation()
            throws IOException {
        // Stale input is discarded first, so the version lines that follow are not mixed with
        // older bytes.
        this.protocol.flushInput();
        loadAccessoryList();
    }

    /**
     * Reads the EVENT word; bit 8 means power off and registers STOP. When bit 16384 is set,
     * handleStatus reads STATUS and also updates the event flags; otherwise only the event flags
     * are updated, and the title is refreshed when they change.
     */
    public final void pollEvents() throws IOException {
        int eventInfo = this.protocol.readInt(OpCode.EVENT);
        boolean powerOff = (eventInfo & 8) != 0;

        if (powerOff) {
            registerListener(TrackState.STOP);
            log.fine("POWER OFF");
        }
        if ((eventInfo & 16384) != 0) {
            handleStatus(eventInfo);
        } else if (updateStatusFlags(eventInfo)) {
            reportStatus();
        }
        // Bit 4 reads sensor events when feedbacks exist, bit 1 reads loco events when vehicles
        // exist, bits 0x30 refresh turnout states when accessories exist, and bit 0x10000 collects
        // a pending CV result in dccMode.
        if (((eventInfo & 0x4) != 0) && hasFeedbacks())
            processSensors();
        if (((eventInfo & 0x1) != 0) && hasVehicles())
            processLocoEvents();
        if (((eventInfo & 0x30) != 0) && hasAccessories())
            refreshTurnouts();
        if (this.dccMode && (eventInfo & 0x10000) != 0)
            checkCvResponse();
    }

    @Override
    protected void initializeDevices() throws IOException {
        // Sensors are switched off before every sensor is polled once.
        disableSensors();
        pollAllFunctions();
    }

    @Override
    public final void checkFeedbackModule(int dccAddress)
            throws IOException {
        // Only addresses 1 to 128 are polled, the same cap pollAllFunctions uses.
        if ((dccAddress >= 1) && (dccAddress <= 128)) {
            prepareFunctions(dccAddress);
            pollAccessory(dccAddress);
        }
    }

    /**
     * A capacity of 0 or less polls nothing; for example, a capacity of 200 polls sensors 1 to
     * 128.
     */
    public final void pollAllFunctions()
            throws IOException {
        int count = getCapacity();

        if (count > 0) {
            // At most 128 sensors are polled, numbered from 1, the same range checkFeedbackModule accepts.
            if (count > 128)
                count = 128;
            prepareFunctions(count);
            for (int i = 0; i < count; i++)
                pollAccessory(i + 1);
        }
    }

    @Override
    protected void finishInitialization() {
        scheduleEventTimer();
    }

    /**
     * Joins the active flags' descriptions in enum declaration order, which is EnumSet's iteration
     * order. An empty set clears the title and logs a warning. setTitle is called outside the
     * monitor.
     */
    protected final void reportStatus() {
        String info;

        synchronized (this.activeFlags) {
            if (this.activeFlags.isEmpty()) {
                info = "";
                log.warning("No info");
            } else {
                StringBuilder builder = new StringBuilder();

                for (AlertType flag : this.activeFlags)
                    builder.append(flag.getDescription());
                info = builder.toString();
                if (log.isLoggable(Level.WARNING))
                    log.warning(info);
            }
        }
        setTitle(info);
    }

    /**
     * Programs accessory decoders addressed by the switch number, which is 0 when there is none.
     * In dccMode the number minus one is used, with 32768 added when the state object has no
     * invert, and sent through DCC_PARX or DCC_PAWX. For example, 5 without invert gives 4 | 32768
     * = 32772. Text mode sends number + 3 with "PE" when inverted and "PX" otherwise, so 5 becomes
     * 8.
     */
    @Override
    public void onOperation(Block block, Address3 route,
                            Register register, CvValue cvCtl) throws IOException {

        Address prot = block.getSwitchState();
        int stateDetail = (prot != null) ? prot.getNumber() : 0;
        int index = register.getIndex();

        if (register.isIndexZero()) {
            setServiceState(register.getKind(), cvCtl.getValue());
        } else if (register.isMain()) {
            if (stateDetail > 0) {
                int cvValue;

                if (cvCtl.isRead()) {
                    if (this.dccMode) {
                        stateDetail--;

                        if (!block.getStateObject().hasInvert())
                            stateDetail |= 32768;
                        writeWithRetry(OpCode.DCC_PARX, stateDetail, index);

                        return;
                    }

                    cvValue = -1;

                    if (block.getStateObject().hasInvert()) {
                        stateDetail += 3;
                        sendPomCommand("PE", stateDetail, index, cvValue);

                        return;
                    }
                } else if (cvCtl.isWrite()) {
                    cvValue = cvCtl.getValue();

                    if (this.dccMode) {
                        stateDetail--;

                        if (!block.getStateObject().hasInvert())
                            stateDetail |= 32768;
                        writeCommand(OpCode.DCC_PAWX, stateDetail, index, cvValue);

                        return;
                    }

                    if (block.getStateObject().hasInvert()) {
                        stateDetail += 3;
                        sendPomCommand("PE", stateDetail, index, cvValue);

                        return;
                    }
                } else {
                    return;
                }
                stateDetail += 3;

                sendPomCommand("PX", stateDetail, index, cvValue);
            }
        } else if (cvCtl.isRead()) {
            readCvProgramming(stateDetail, index);
        } else if (cvCtl.isWrite()) {
            writeProgrammingDirect(stateDetail, index, cvCtl.getValue());
        }
    }

    /**
     * Queries every entry of the switch chain; unlike onAttach, it does not stop at an opposite
     * entry.
     */
    @Override
    public final void requestAccessoryState(Block block)
            throws IOException {
        Address cmd = block.getSwitchState();

        while (cmd != null) {
            updateAccessory(block, cmd.getNumber());
            cmd = cmd.getTail();
        }
    }

    /**
     * For addresses 1 to 9999, LOKSTS returns 3 bytes. The low byte is the speed, and in the next
     * byte 32 means forward and 16 sets entity flag 0. For example, 12293 means speed 5 with flags
     * 48, forward and flag set. Function states are queried even when LOKSTS fails.
     */
    @Override
    public final void requestVehicleState(RouteView locView)
            throws IOException {
        int dccAddress = locView.getCount();
        if ((dccAddress > 0) && (dccAddress <= 9999)) {
            int feedbackCode = this.protocol.sendAndReadResult(OpCode.LOKSTS, dccAddress, 3);
            if (feedbackCode >= 0) {
                int speedCode = feedbackCode & 255;
                int flags = feedbackCode >> 8 & 255;
                Direction resultState = ((flags & 32) != 0) ? Direction.FORWARD : Direction.BACKWARD;

                setEntityFlag(locView, 0, (flags & 16) != 0);
                int speed = getSpeedStepsUp(locView, speedCode);
                setVehicleAttribute(locView, getAdjustedSpeed(locView, speed),
                        resultState);
            }
            queryFunctionStates(locView);
        }
    }

    /**
     * Timer task. An EOF cancels the timer and is reported without a warning. Other I/O errors
     * cancel, log and report. Any other exception is only logged, and the timer is left running.
     */
    void checkEvents() {
        IOException failure = null;

        try {
            pollEvents();
            return;
        } catch (EOFException ex) {
            cancelEventTimer();
            failure = ex;
        } catch (IOException ex) {
            cancelEventTimer();
            failure = ex;

            log.warning("Events could not be checked:" + ex);
        } catch (Exception ex) {
            log.severe("Unexpected exception in event timer task:" + ex);
            return;
        }
        reportIoError(failure);
    }

    /**
     * TRNTFREE is sent only when reservation is enabled; close calls this before the base class
     * closes.
     */
    public final void releaseTrnt() throws IOException {
        if (this.accessoryEnabled)
            this.protocol.send(OpCode.TRNTFREE);
    }
}
