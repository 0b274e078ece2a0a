/*
 * Drives an S88 feedback device through a request/response session and unsolicited event messages.
 * Initialization reads the two bus settings into channels and the module list into modules, turns
 * on listening, then reads a feedback snapshot. finishInitialization reads the vehicle addresses
 * and currents of GBM8 modules, so it depends on modules already being loaded, and onIdle repeats
 * all five reads. onMessage passes each message, by opcode, to a handler that decodes byte records
 * prefixed with a count and forwards the results to base class methods. Module and port become a
 * 1-based feedback index as (module << 4) + port - 15. Gaps in event ids trigger a fresh snapshot.
 */
package app.control.accessory;

import app.archive.Version;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.collect.immutable.Messages;
import app.draw.Color2;
import app.layout.model.Accessory;
import app.layout.model.Channel;
import app.layout.model.ChannelValue;
import app.layout.model.DeviceState;
import app.layout.model.Zone;
import app.layout.model2.Address3;
import app.layout.model2.ChainNode2;
import app.layout.model2.Delay;
import app.layout.model2.LocationChain;
import app.layout.model2.MeasurementType2;
import app.layout.model2.Polarity;
import app.layout.model2.VehicleState;
import app.signal.FeedbackModuleManager;
import app.station.DuplexStream;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import static java.util.logging.Level.CONFIG;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.WARNING;

public final class S88Device extends LodiDevice {

    private static final Logger LOGGER = Logger.getLogger(S88Device.class.getName());

    /**
     * The prefix for GBM channels.
     */
    private static final String PREFIX = Messages.translate("interface.device.bus");

    /**
     * The info about bus channels.
     */
    private volatile ImmutableList<S88Channel> channels = ImmutableList.empty();

    /**
     * The list of modules.
     */
    private volatile S88ModuleList modules = S88ModuleList.EMPTY;

    /**
     * Counter of feedback messages.
     */
    private final AtomicInteger feedbackCounter = new AtomicInteger(-1);

    public S88Device(DuplexStream stream, S88DeviceFactory factory) {
        super(stream, factory, 250, DeviceType.S88C);
    }

    /**
     * Byte 0 holds the record count, and zero means nothing to do. Each record takes five bytes,
     * starting at byte 1. A positive value passes the address and its polarity to applySwitch, and
     * zero passes the address to resetStates.
     */
    private void handleAddressMessage(final Message message) {
        final int end = message.getSize();
        if (end < 1) {
            if (LOGGER.isLoggable(WARNING)) {
                LOGGER.warning("Address message too short " + message);
            }
            return;
        }
        final int num = message.getIntAt(0);
        if (0 == num) {
            LOGGER.config("Empty address message");
            return;
        }
        final FeedbackModuleManager manager = getSlotsForPlayer();
        if (null == manager) {
            LOGGER.warning("No address control available for feedbacks");
            return;
        }
        for (int i = 0, start = 1; i < num; i++, start += 5) {
            final int modId = message.getIntAt(start);
            final int chId = message.getIntAt(start + 1);
            // The low 14 bits of the word are the vehicle address, and bit 15 selects inverted
            // polarity, so 0x8005 means address 5, inverted.
            final int address = message.getWordAt(start + 2);
            final int value = message.getIntAt(start + 4);
            // Module 2, channel 3 gives (2 << 4) + 3 - 15 = 20, and module 1, channel 0 gives 1.
            final ChainNode2 feedback = manager.getFeedbackAt((modId << 4) + chId - 15);
            final int adr = address & 0x3FFF;
            if (value > 0) applySwitch(feedback, adr, 0 != (address & 0x8000) ? Polarity.INVERTED
                                                                               : Polarity.NORMAL);
            else resetStates(feedback, adr);
        }
    }

    /**
     * Reads three-byte records of module, packed command and channel, and data. Only command 2
     * carries a current reading; the others are only logged.
     */
    private void handleChannelEvent(final Message message) {
        int end = message.getSize();
        int num = message.getIntAt(0);
        if (3 * num > end) {
            if (LOGGER.isLoggable(WARNING)) {
                LOGGER.warning("Illegal record count (" + num + ") in channel event " + message);
            }
        }
        for (int i = 0, pos = 1; i < num; i++) {
            int modId = message.getIntAt(pos++);
            int chId = message.getIntAt(pos++);
            int data = message.getIntAt(pos++);

            // The high nibble is the command and the low nibble is the channel, so 0x23 is command
            // 2 on channel 3.
            int value = chId >> 4;
            int event = chId & 0xF;
            if (value != 2) {
                if (LOGGER.isLoggable(FINE)) {
                    LOGGER.fine("Module=" + modId + ", command=" + value + ", channel=" + event + ", data=" + data);
                }
            } else applyCurrent(modId, event, data);
        }
    }

    /**
     * Stores one reading both as a 0..1 multiplier on the feedback index and as a one-channel
     * state for the module. Data 255 gives a multiplier of 1.0 and a current of 3.0; data 85 gives
     * 1/3 and 1.0.
     */
    private void applyCurrent(int modId, int event, int data) {
        int value = (modId << 4) + event - 15;
        setMultiplierAt(value, toUnitValue(data));
        final ImmutableList<ChannelValue> channelValues = ImmutableList.ofSingle(new ChannelValue(event, toCurrent(data)));
        setMarkers(ImmutableList.ofSingle(DeviceState.create(Address3.of(modId), channelValues)));

        if (LOGGER.isLoggable(FINE)) {
            LOGGER.fine("Current (" + value + ") = " + data);
        }
    }

    /**
     * Applies incremental changes, each a three-byte record of module, port and value, to routes
     * and, for feedback modules, to outputs.
     */
    private void handleFeedbackEvent(final Message message) {
        int end = message.getSize();
        if (end < 1) {
            if (LOGGER.isLoggable(WARNING)) {
                LOGGER.warning("Feedback message too short " + message);
            }
            return;
        }
        int num = message.getIntAt(0);
        if (0 == num) {
            LOGGER.finer("Empty feedback changes");
            return;
        }
        // If the declared records would not fit in the message, none of them is applied.
        if (3 * num > end) {
            if (LOGGER.isLoggable(WARNING)) {
                LOGGER.warning("Illegal record count (" + num + ") in feedback event " + message);
            }
        } else for (int i = 0, pos = 1; i < num; i++) {
                   int modId = message.getIntAt(pos++);
                   int port = message.getIntAt(pos++);
                   int value = message.getIntAt(pos++);

                   boolean state = 0 != value;
                   // This index is 1-based like the other handlers. Module 1,
                   // port 0 gives 1 and module 2, port 3 gives 20. From here on, end no longer
                   // holds the length.
                   end = (modId << 4) + port - 15;
                   setRouteActive(end, state);
                   // On feedback modules, ports 8 and above also drive outputs, shifted down by 8.
                   // Module 1, port 8 drives output 1.
                   if (port >= 8) {
                       // The module type comes from the list read by requestModules; a null entry
                       // drives no output.
                       final ModuleInfo module = modules.moduleAt(modId);
                       if (null != module && module.isFeedbackModule()) {
                           end -= 8;
                           setOutputsState(end, state);
                       }
                   }

                   if (LOGGER.isLoggable(FINER)) {
                       LOGGER.finer("Feedback module=" + modId + ", port=" + port + ", value=" + value);
                   }
               }
    }

    /**
     * Applies a full snapshot: after the count byte come records of the module and two state
     * bytes. The combined 16-bit word goes to setAddressDefault. For 8-channel feedback modules,
     * the high byte also sets the module's eight outputs.
     */
    private void handleFeedbacks(final Message message) {
        int end = message.getSize();
        if (end < 1) {
            if (LOGGER.isLoggable(WARNING)) {
                LOGGER.warning("Feedbacks message too short " + message);
            }
            return;
        }
        int count = message.getIntAt(0);
        // The first byte is the count itself, so only size minus one bytes hold records. With size
        // 7, a count of 2 fits and a count of 3 is rejected.
        if (3 * count > end - 1) {
            if (LOGGER.isLoggable(WARNING)) {
                LOGGER.warning("Illegal count (" + count + ") in feedbacks " + message);
            }
        } else for (int i = 0, pos = 1; i < count; i++) {
                   int mod = message.getIntAt(pos++);
                   int c1 = message.getIntAt(pos++);
                   int c2 = message.getIntAt(pos++);
                   // c1 is the high byte, so bit v of c1 is bit 8 + v of the word.
                   int module = c2 | (c1 << 8);
                   setAddressDefault(mod, module);

                   final ModuleInfo moduleInfo = modules.moduleAt(mod);
                   if (null != moduleInfo && moduleInfo.isFeedbackModule() && moduleInfo.getChannelCount() == 8) {
                       // Outputs start at ((mod - 1) << 4) + 1, so bits 0-7 of c1 for module 2 set
                       // outputs 17 to 24. In the event handler, module 2, port 8 also reaches 17
                       // after subtracting 8.
                       for (int v = 0, j = (mod - 1 << 4) + 1; v < 8; v++, j++) {
                           setOutputsState(j, 0 != ((1 << v) & c1));
                       }
                   }

                   if (LOGGER.isLoggable(FINER)) {
                       LOGGER.finer(ByteCodec.binaryString(module, 16, "Feedback (" + mod + ") : "));
                   }
               }
    }

    /**
     * Needs eight bytes: the contact counts of bus 1 and bus 2, their speed presets, then delay
     * bytes interleaved per bus (4 and 6 for bus 1, 5 and 7 for bus 2), each multiplied by ten.
     * The result replaces channels.
     */
    private void handleConfigResponse(final Message message) {
        final int size = message.getSize();
        if (size < 8) {
            LOGGER.warning("Response on GetConfig too small");
            return;
        }
        final int n1 = message.getIntAt(0);
        final int n2 = message.getIntAt(1);
        final SpeedType type1 = SpeedType.forValue(message.getIntAt(2));
        final SpeedType type2 = SpeedType.forValue(message.getIntAt(3));
        final Delay dd1 = Delay.of(message.getIntAt(4) * 10, message.getIntAt(6) * 10);
        final Delay dd2 = Delay.of(message.getIntAt(5) * 10, message.getIntAt(7) * 10);
        channels = ImmutableList.of2(new S88Channel(1, n1, type1, dd1), new S88Channel(2, n2, type2, dd2));

        if (LOGGER.isLoggable(CONFIG)) {
            LOGGER.config("S88 Config=" + channels);
        }
    }

    /**
     * Rebuilds the vehicle chains for every port of one module. Records whose port index is at or
     * beyond the module's channel count are ignored.
     */
    private void handleModuleAddresses(final ModuleInfo info, final Message message) {
        final int end = message.getSize();
        if (end < 1) {
            if (LOGGER.isLoggable(WARNING)) {
                LOGGER.warning("Address message too short " + message);
            }
            return;
        }
        // num counts record bytes, not records; the message must hold them plus the count byte.
        final int num = 3 * message.getIntAt(0);
        if (end < num + 1) {
            if (LOGGER.isLoggable(WARNING)) {
                LOGGER.warning("Address message does not match count " + message);
            }
            return;
        }
        // Records occupy bytes 1 to num, so with two records the loop visits positions 4 and 1.
        // Each new node is built on the chain already stored for its port, so several records for
        // one port collect into one chain.
        final int max = info.getChannelCount();
        final LocationChain[] nodes = new LocationChain[max];
        // records are read backwards: port index followed by a word with vehicle and polarity
        for (int pos = num - 2; pos > 0; pos -= 3) {
            final int index = message.getIntAt(pos);
            if (index < max) {
                final int value = message.getWordAt(pos + 1);
                final int vehicle = value & 0x3FFF;
                final Polarity polarity = 0 == (value & 0x8000) ? Polarity.NORMAL
                                                                : Polarity.INVERTED;
                nodes[index] = LocationChain.createChained(vehicle, polarity, nodes[index]);
            }
        }
        final FeedbackModuleManager manager = getSlotsForPlayer();
        if (null == manager) {
            LOGGER.warning("No address control available for feedbacks");
            return;
        }
        // This is the index of port 0, for example 33 for module 3. Every port is written, and a
        // port without records gets VehicleState.getInstance().
        int address = (info.getAddress() << 4) - 15;
        for (int port = 0; port < max; port++, address++) {
            VehicleState slots = nodes[port];
            if (null == slots) { slots = VehicleState.getInstance(); }
            applyStateToList(manager.getFeedbackAt(address), slots);
        }
    }

    /**
     * Byte 0 is the report kind, byte 1 the module, the low nibble of byte 2 the contact, and
     * bytes 3-4 a word whose low 14 bits are the vehicle address. chainAddress appears only in log
     * messages.
     */
    private void handleRailCom(final Message message) {
        final int size = message.getSize();
        if (size < 5) {
            if (LOGGER.isLoggable(WARNING)) {
                LOGGER.warning("RailCom message too short " + message);
            }
            return;
        }
        final int type = message.getIntAt(0);
        final int modAddress = message.getIntAt(1);
        final int contactAddress = message.getIntAt(2) & 0xF;
        final int compact = message.getWordAt(3);
        final int address = compact & 0x3FFF;
        final int chainAddress = (modAddress << 4) + contactAddress - 15;
        // Kinds 1 and 2 pass the fixed values -128 and -1 to sendCommandToAll. The word at byte 5
        // is passed only when more than six bytes arrived; otherwise -1 is passed. Kind 3 and
        // unknown kinds are only logged.
        switch (type) { case 1:
                            sendCommandToAll(address, size > 6 ? message.getWordAt(5) : -1, -128);
                            if (LOGGER.isLoggable(FINE)) {
                                LOGGER.fine("RailCom ACK for vehicle " + address + " on feedback " + chainAddress);
                            }
                            break;
                        case 2:
                            sendCommandToAll(address, size > 6 ? message.getWordAt(5) : -1, -1);
                            if (LOGGER.isLoggable(FINE)) {
                                LOGGER.fine("RailCom NACK for vehicle " + address
                                    + " on feedback " + chainAddress);
                            }
                            break;
                        case 3:
                            if (LOGGER.isLoggable(FINE)) {
                                LOGGER.fine("RailCom Busy for vehicle " + address + " on feedback " + chainAddress);
                            }
                            break;
                        // Kind 17 forwards the byte at position 5 as the value, so its optional
                        // word moves to byte 6 and is used only above seven bytes.
                        case 17:
                            if (size > 5) {
                                final int value = message.getIntAt(5);
                                sendCommandToAll(address, size > 7 ? message.getWordAt(6) : -1, value);
                                if (LOGGER.isLoggable(FINE)) {
                                    LOGGER.fine("RailCom read for vehicle " + address + " with " + "value " + value
                                        + " on feedback " + chainAddress);
                                }
                            }
                            break;
                        // Kind 20 is only logged, and only when more than eight bytes arrived.
                        case 20:
                            if (size > 8) {
                                final int value = message.getUnsignedAt(5);
                                if (LOGGER.isLoggable(FINE)) {
                                    LOGGER.fine("RailCom read for vehicle " + address
                                        + ByteCodec.hexString(value, 4, " with value 0x")
                                        + " on feedback " + chainAddress);
                                }
                            }
                            break;
                        default:
                            if (LOGGER.isLoggable(FINE)) {
                                LOGGER.fine("Unknown RailCom for vehicle " + address + " with type " + type);
                            }
                            break; }
    }

    /**
     * Logs only when requestAndCheck reports success; an IOException goes to the caller.
     */
    private void setListening(boolean newValue) throws IOException {
        if (requestAndCheck(Opcode.LISTEN, newValue ? 1 : 0)) {
            if (newValue) {
                LOGGER.config("Start listening for S88 events");
            } else {
                LOGGER.config("Stop listening for S88 events");
            }
        }
    }

    /**
     * Each event id is compared with the previous id plus one, modulo 256. The initial -1 makes
     * the first event only set the counter. After 255 the expected id is 0, and any other id
     * triggers a full feedback read.
     */
    private void checkFeedbackCounter(int value) {
        int oldValue = feedbackCounter.getAndSet(value);
        if (oldValue >= 0) {
            ++oldValue;
            int next = oldValue % 256;
            if (next != value) {
                if (LOGGER.isLoggable(CONFIG)) {
                    LOGGER.config("Expected " + next + " for feedback event counter, but actual was " + value);
                }
                // The error is reported rather than thrown because this runs from onMessage, which
                // declares no IOException.
                try { requestFeedbacks(); }
                catch (IOException e) { reportIoError(e); }
            }
        }
    }

    /**
     * Creates size current channels, each labelled with the measurement label and a 1-based number
     * and using the values 2.0, 2.5 and 3.0 paired with green, khaki and red. Size 0 gives an
     * empty list.
     */
    private ImmutableList<Channel> buildCurrentSteps(int size) {
        if (0 == size) {
            return ImmutableList.empty();
        }
        final float[] values = new float[]{2.0f, 2.5f, 3.0f};
        final Color2[] colors = {Color2.DEFAULT_GREEN, Color2.KHAKI, Color2.RED_240};
        return ImmutableList.generateNonNull(size, index -> {
            final MeasurementType2 mType = MeasurementType2.CURRENT;
            return Channel.create(index, mType, mType.getLabel() + (index + 1), values, colors);
        });
    }

    /**
     * Without a response, the previous channels stay unchanged.
     */
    private void requestConfig() throws IOException {
        Message message = session.request(Opcode.GET_CONFIG_S88);
        if (null != message) {
            handleConfigResponse(message);
        }
    }

    private static float toCurrent(int data) {
        return 3 * data / 255.0f;
    }

    private static float toUnitValue(int data) {
        return data / 255.0f;
    }

    /**
     * Produces v followed by the version, then for each bus a comma, the translated prefix, the
     * bus number, + for FAST or - for SLOW, and # with the contact count. Bus 1, FAST, with 16
     * contacts adds the prefix followed by 1+ #16.
     */
    private String buildDescription() {
        final StringBuilder builder = new StringBuilder();
        final Version version = getVersion();
        if (null != version) {
            builder.append('v');
            version.appendTo(builder, "");
        }
        for (S88Channel channel : channels) {
            builder.append(',').append(' ')
                   .append(PREFIX).append(channel.getAddress());
            switch (channel.getSpeed()) {
                case FAST:
                    builder.append('+');
                    break;
                case SLOW:
                    builder.append('-');
                    break;
            }
            builder.append(" #").append(channel.getContacts());
        }
        return builder.toString();
    }

    /**
     * Publishes a zone with one accessory per module. With no response, only the description is
     * sent and modules keeps its previous value.
     */
    private void requestModules() throws IOException {
        final Message message = session.request(Opcode.GET_MODULES);
        if (null == message) {
            sendDeviceData(buildDescription());
        } else {
            // The loop runs byte0 >> 1 times, reading types at even offsets from byte 2 and
            // addresses after them. For example, byte 0 = 4 gives two modules, with types at bytes
            // 2 and 4 and addresses at bytes 6 and 8.
            int num = message.getIntAt(0) >> 1;
            final ArrayBuilder builder1 = ArrayBuilder.createWithCapacity(num);
            final ArrayBuilder builder2 = ArrayBuilder.createWithCapacity(num);
            num <<= 1;
            for (int i = 0; i < num; i += 2) {
                final int start = num + i + 2;
                final int mod = message.getIntAt(start);
                final ModuleType type = ModuleType.forValue(message.getIntAt(i + 2));
                final String name = getModuleName(mod);
                final ModuleInfo info = new ModuleInfo(mod, type, name);
                int num0 = info.getChannelCount();
                final Address3 address = Address3.of(mod);
                final Map<String, Object> map = MapFactory.newHashMap(4);
                map.put("module", mod);
                map.put("type", type);
                map.put("name", null == name ? "???" : name);
                // Only GBM8 modules get current channels; other types get an empty channel list.
                if (!info.isGbm8()) { num0 = 0; }
                builder1.add(Accessory.createWithChannels(address, map, buildCurrentSteps(num0)));
                builder2.add(info);
            }
            // modules is replaced before the description is sent. The event handlers and the
            // address and current reads consult it from then on.
            modules = S88ModuleList.fromList(builder2.build());
            sendDeviceData(Zone.createWithAccessories(buildDescription(), builder1.build()));
        }
    }

    /**
     * Sends one request per GBM8 module in modules, so nothing is requested before the module list
     * has been read.
     */
    public void requestAddresses() throws IOException {
        for (ModuleInfo module : modules) {
            if (module.isGbm8()) {
                final int address = module.getAddress();
                final Message message = session.request(Opcode.GET_ADDRESSES, address);
                if (null != message) { handleModuleAddresses(module, message); }
            }
        }
    }

    /**
     * A response is used only if its first byte is at least the module's channel count; bytes 1
     * onward hold one raw value per channel.
     */
    public void requestCurrents() throws IOException {
        final ArrayBuilder builder = ArrayBuilder.createWithCapacity(modules.size());
        for (ModuleInfo module : modules) {
            if (module.isGbm8()) {
                final int address = module.getAddress();
                final int size = module.getChannelCount();
                final Message message = session.request(Opcode.GET_CURRRENTS, address);
                if (null == message) {
                    if (LOGGER.isLoggable(CONFIG)) {
                        LOGGER.config("Could not read currents for module " + address);
                    }
                } else if (message.getSize() > 0 && message.getIntAt(0) >= size) {
                    final Address3 address3 = Address3.of(address);
                    final ArrayBuilder builder1 = ArrayBuilder.createWithCapacity(size);
                    // This is the feedback index of port 0, so channel i of module 2 updates
                    // multiplier 17 + i.
                    int ad1 = (address << 4) - 15;
                    for (int i = 0; i < size; i++, ad1++) {
                        int data = message.getIntAt(i + 1);
                        setMultiplierAt(ad1, toUnitValue(data));
                        builder1.add(new ChannelValue(i, toCurrent(data)));
                    }
                    builder.add(DeviceState.create(address3, builder1.build()));
                }
            }
        }
        // All states go out in one call, and the list is empty when no GBM8 module answered.
        setMarkers(builder.build());
    }

    /**
     * Repeats the full read sequence but leaves the listening state unchanged.
     */
    @Override
    public void onIdle() throws IOException {
        requestConfig();
        requestModules();
        requestFeedbacks();
        requestAddresses();
        requestCurrents();
    }

    /**
     * Listening is switched off before the base class close runs.
     */
    @Override
    public void close() throws IOException {
        setListening(false);
        super.close();
    }

    @Override // overridden
    protected void onMessage(final Message message) {
        switch (message.getOpcode()) {
            case EVENT_FEEDBACKS:
                handleFeedbackEvent(message);
                break;
            case SEND_CHANNELS:
                handleChannelEvent(message);
                break;
            case SEND_RAILCOM:
                handleRailCom(message);
                break;
            case SEND_ADDRESSES:
                handleAddressMessage(message);
                break;
            case GET_FEEDBACKS:
                handleFeedbacks(message);
                break;
            case GET_CONFIG_S88:
                handleConfigResponse(message);
                break;
            default:
                LOGGER.fine("Unknow event: " + message);
                break;
        }
        // Every event-kind message, including those with unknown opcodes, feeds the id check after
        // dispatch.
        if (message.getKind().isEvent()) {
            checkFeedbackCounter(message.getId());
        }
    }

    /**
     * The configuration is read before the modules because requestModules builds its description
     * from channels.
     */
    @Override // overridden
    protected void initializeDevices() throws IOException {
        requestConfig();
        requestModules();
        setListening(true);
        requestFeedbacks();
    }

    /**
     * Uses the modules loaded by initializeDevices; with an empty list, no address or current
     * requests are sent.
     */
    @Override // overridden
    protected void finishInitialization() throws IOException {
        requestAddresses();
        requestCurrents();
    }

    public void requestFeedbacks() throws IOException {
        // checkFeedbackCounter also calls this when an event id is skipped.
        Message message = session.request(Opcode.GET_FEEDBACKS);
        if (null != message) { handleFeedbacks(message); }
    }
}
