/*
 * Drives a 16-channel feedback and current-monitoring device over a packet link. onStart queries
 * identity, reads the per-channel overcurrent limits, publishes one accessory with a temperature
 * channel and 16 current channels, sets the slow update interval and reads one fast status. After
 * that, packets pushed by the device reach onEvent through the link's listener. onEvent parses
 * fast status (occupancy and location per channel) and slow status (currents and temperature),
 * then acknowledges them. createChannels needs the identity and limit that startup reads, and
 * parseSlowStat scales currents by that limit, so those reads must come first.
 */
package app.elvabex;

import app.archive.AppVersion;
import app.archive.Version;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.draw.Color2;
import app.layout.model.Accessory;
import app.layout.model.Channel;
import app.layout.model.ChannelValue;
import app.layout.model.DeviceState;
import app.layout.model.Zone;
import app.layout.model2.Address3;
import app.layout.model2.LocationChain;
import app.layout.model2.MeasurementType2;
import app.layout.model2.Polarity;
import app.layout.model2.VehicleState;
import app.packet.PacketBuilder;
import app.station.AbstractController;
import app.station.DuplexStream;
import app.station.VersionInfo;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ElvaBex extends AbstractController
  {
  private static final Logger logger = Logger.getLogger(ElvaBex.class.getName());

  /**
   * Type key shared by the accessory built in createChannels and the DeviceState built in
   * parseSlowStat, which ties each slow status to those channels.
   */
  public static final Address3 CHANNEL_TYPE = Address3.of(1);

  /**
   * Number of current channels; the status size checks, the limit query and the parsing loops all
   * size themselves by it, while buildChannels uses the literal 16, so the two must agree.
   */
  private static int CHANNEL_COUNT = 16;

  /**
   * Mode word written into the slow update configuration request.
   */
  private static int DEFAULT_MODE = 1;
  /**
   * Width field written into each entry of the overcurrent limit query.
   */
  private static int LIMIT_WIDTH = 32;

  /**
   * Packet link whose listener is onEvent; the synchronous requests made during startup also go
   * through it.
   */
  private final Gbm16Connection link;

  /**
   * Set by parseIdentity during startup and read by createChannels; stays null if the identity
   * request gets no reply.
   */
  private volatile VersionInfo deviceInfo;

  /**
   * Largest overcurrent limit reported by the device; keeps 2.5 when the limit query fails.
   * Volatile because startup writes it while incoming slow status reads it to scale channel
   * currents.
   */
  private volatile float ocLimit = 2.5f; // [A]
  /**
   * Taken from the factory's module count, which is 1, and sent as the slow update interval.
   */
  private final int slowUpdateSeconds; // [s]

  //---------------------------------------------------------------------------

  public ElvaBex(DuplexStream stream, ModuleFactory accessoryFactory)
    {
    super(accessoryFactory);

    this.slowUpdateSeconds = accessoryFactory.getModuleCount();

    ElvaBex self = this;
    // The listener is bound to this instance so incoming packets reach onEvent; the factory's
    // callback is also handed to the link.
    this.link = new Gbm16Connection(stream, accessoryFactory.getCallback(), p -> self.onEvent(p));
    }

  //---------------------------------------------------------------------------

  private void sendReply(Packet request)
    {
    // The acknowledgement echoes the request with its payload removed.
    Packet response = request.withoutPayload();

    this.link.acknowledge(response);
    }

  //---------------------------------------------------------------------------

  private void sendReplyWith(Packet request, PacketBuilder payload)
    {
    // Same as sendReply, but the echoed request carries the given payload.
    Packet response = request.withPayload(payload);

    this.link.acknowledge(response);
    }

  //---------------------------------------------------------------------------

  private void setSlowUpdate(int seconds) throws IOException
    {
    // One configuration entry: a byte 2, the mode as a short, a byte 1, then the interval in
    // seconds as one byte.
    PacketBuilder payload = new PacketBuilder(8)
      .writeByte(2)
      .writeShort(DEFAULT_MODE) // mode
      .writeByte(1)
      .writeByte(seconds); // value

    Packet request = Packet.create(Command.CONF_SET, payload);
    Packet response = this.link.sendAndAwaitResponse(request);

    // Payload byte 2 must be zero for success; a missing, short or nonzero reply ends the call
    // without logging and without an exception.
    if (response == null || response.getSize2() < 3 || response.getPayloadByte(2) != 0)
      {
      return;
      }

    if (logger.isLoggable(Level.CONFIG))
      {
      logger.config("Slow update set to " + seconds + " s.");
      }
    }

  //---------------------------------------------------------------------------

  private ImmutableList<Channel> buildChannels(float ocLimit)
    {
    // Tolerance band around the limit, with a step of 1 from a limit of 2.0 upwards and 0.5 below
    // it. A limit of 2.5 gives thresholds 1.5, 2.5 and 3.5; a limit of 1.5 gives 1.0, 1.5 and 2.0.
    float ocDelta = (ocLimit >= 2.0f) ? 1.0f : 0.5f;
    float ocRed = ocLimit - ocDelta;
    float ocRed2 = ocLimit + ocDelta;

    float[] tolerance = new float[]
      {
      ocRed, // below tolerance
      ocLimit,
      ocRed2 // above tolerance
      };

    // Thresholds for the temperature channel, paired index by index with the colours in values2.
    float[] values = new float[] { 40, 70, 100 };

    Color2[] values2 = new Color2[]
      {
      Color2.SKY_BLUE,
      Color2.ORANGE,
      Color2.DEFAULT_RED
      };

    Color2[] colors = new Color2[]
      {
      Color2.DEFAULT_GREEN,
      Color2.KHAKI,
      Color2.RED_240
      };

    // 17 entries: index 0 is temperature and 1 to 16 are currents, matching the slot numbers of
    // the value array in parseSlowStat.
    ArrayBuilder<Channel> channels = ArrayBuilder.createWithCapacity(17);

    channels.add(Channel.createDefaultNamed(0, MeasurementType2.TEMPERATURE, values, values2));

    for (int cx = 1; cx <= 16; cx++)
      {
      // Every current channel shares the same tolerance and colour arrays; its name is the
      // measurement label followed by the channel number.
      channels.add(Channel.create(cx, MeasurementType2.CURRENT, MeasurementType2.CURRENT.getLabel() + cx, tolerance, colors));
      }

    return channels.build();
    }

  //---------------------------------------------------------------------------

  private void createChannels(VersionInfo deviceInfo, float ocLimit)
    {
    // Without identity data nothing is sent to sendDeviceData.
    if (deviceInfo == null)
      {
      logger.warning("No device info for creating channels");
      return;
      }

    Map<String, Object> attributeMap = MapFactory.newHashMap(4);
    // The version, serial and source fields of the device info become the name, serial and version
    // attributes of the accessory.
    attributeMap.put("name", deviceInfo.getVersion());
    attributeMap.put("serial", deviceInfo.getSerial());
    attributeMap.put("version", deviceInfo.getSource());

    Accessory info = Accessory.createWithChannels(ElvaBex.CHANNEL_TYPE, attributeMap, buildChannels(ocLimit));

    // The zone is titled from the identity description and carries the single accessory.
    sendDeviceData(Zone.createWithAccessory(deviceInfo.describe("Firmware"), info));
    }

  //---------------------------------------------------------------------------

  private void readOcLimits() throws IOException
    {
    // Query OC limits for all channels
    PacketBuilder payload = new PacketBuilder(CHANNEL_COUNT << 2);

    // Each channel adds a four-byte entry (byte 3, width short, channel index 0 to 15), so 16
    // entries fill the 64 bytes allocated.
    for (int cx = 0; cx < CHANNEL_COUNT; cx++)
      {
      payload.writeByte(3)
        .writeShort(LIMIT_WIDTH)
        .writeByte(cx);
      }

    Packet request = Packet.create(Command.CONF_GET, payload);

    Packet response = this.link.sendAndAwaitResponse(request);

    // A missing reply, or one with nothing past the three leading bytes, keeps the previous limit.
    if (response == null || response.getSize2() <= 3)
      {
      return;
      }

    // Each reply entry is a length byte followed by a value of that many bytes, decoded in the
    // coarse format; the offset advances by 1 plus that length.
    int offset = 3;
    float limit = 0;

    for (int cx = 0; cx < CHANNEL_COUNT; cx++)
      {
      int option = response.getPayloadByte(offset++);

      float value = ValueCodec.decodeCoarse(response.getPayloadInt(offset, option));
      offset += option;

      // Only the largest limit over all channels is kept, and parseSlowStat scales every channel
      // by it.
      if (value > limit)
        {
        limit = value;
        }

      logger.config("OC limit=" + value);
      }

    this.ocLimit = limit;
    }

  //---------------------------------------------------------------------------

  private void onEvent(Packet packet)
    {
    // Acks are only logged here; they still go through the command switch below.
    if (packet.isAck())
      {
      logger.fine("Ack in event processing: " + packet);
      }

    Command command = packet.getCommand();

    switch (command)
      {
      // Status packets are parsed first, then acknowledged with an empty echo.
      case FAST_STAT_GET:
      case FAST_STAT_NFC:
        parseFastStat(packet);

        sendReply(packet);
        break;

      case SLOW_STAT_GET:
      case SLOW_STAT_NFC:
        parseSlowStat(packet);

        sendReply(packet);
        break;

      case DEBUG:
        if (logger.isLoggable(Level.CONFIG))
          {
          // The whole payload is read as text, and only when CONFIG logging is on.
          String message = packet.getPayloadString(0, packet.getSize2());

          logger.config("Debug: " + message);
          }

        break;

      case IDENTIFY:
        AppVersion applicationInfo = AppVersion.getInstance();

        // Identity answer: a zero capabilities word followed by four strings; the second and
        // fourth come from the running application's name and version.
        PacketBuilder payload = new PacketBuilder(64)
          .writeInt(0) // extra capabilities
          .writeString("Trackworks")
          .writeString(applicationInfo.getName())
          .writeString("123456")
          .writeString(applicationInfo.getVersion().format(""));

        sendReplyWith(packet, payload);
        break;

      case SERIALIZE:
        // Answered with a fixed four-byte integer.
        sendReplyWith(packet, new PacketBuilder(4).writeInt(118626673));

        logger.config("Serialize");
        break;

      case REQ_UPDATE:
        logger.config("Request update");
        break;

      default:
        // An unhandled request still gets an empty acknowledgement; other unhandled packets are
        // only logged.
        if (packet.isRequest())
          {
          sendReply(packet);
          }

        logger.info("Event: " + packet);
        break;
      }
    }

  //---------------------------------------------------------------------------

  private void parseFastStat(Packet packet)
    {
    // Eight header bytes, two bytes per channel, then three flag bytes: 16 * 2 + 8 + 3 = 43.
    int minimumSize = CHANNEL_COUNT * 2 + 8 + 3;

    if (packet.getSize2() < minimumSize)
      {
      if (logger.isLoggable(Level.WARNING))
        {
        logger.warning("Illegal size of fast stat message: " + packet);
        }

      return;
      }

    // Bit n of the word at payload offset 4 marks channel n+1 active; this mask and the word at
    // offset 6 are both published as 16-bit address ranges.
    int activeChannels = packet.getPayloadUnsignedShort(4);

    setAddressRange(1, packet.getPayloadUnsignedShort(6), 0xffff);

    setAddressRange(2, activeChannels, 0xffff);

    int offset = 8;

    for (int cx = 0; cx < CHANNEL_COUNT; cx++)
      {
      int channel = cx + 1;

      // Example: a mask of 0x0005 enables channels 1 and 3.
      boolean enabled = (activeChannels & 1 << cx) != 0;

      int value = packet.getPayloadUnsignedShort(offset);

      setOutputsState(channel, enabled);

      // Bit 15 set means a located address: bits 0 to 13 hold the address and bit 14 selects
      // inverted polarity, so 0xC005 gives address 5 inverted and 0x8005 gives address 5 normal.
      // Otherwise the channel gets the shared VehicleState instance.
      if ((value & 0x8000) != 0)
        {
        int addr = value & 0x3fff;
        Polarity trackPolarity = ((value & 0x4000) != 0) ? Polarity.INVERTED : Polarity.NORMAL;

        applyState(channel, LocationChain.of(addr, trackPolarity));
        }

      else
        {
        applyState(channel, VehicleState.getInstance());
        }

      offset += 2;
      }

    // The three trailing bytes at offsets 40 to 42 are packed into one 16-bit value. The low
    // nibble of flags goes into bits 4 to 7, moduleFlags into bits 8 to 15 and the low nibble of
    // output into bits 0 to 3. Flags 0x3, moduleFlags 0x12 and output 0x5 give 0x1235.
    int flags = packet.getPayloadByte(offset++);
    int moduleFlags = packet.getPayloadByte(offset++);
    int output = packet.getPayloadByte(offset++);
    setAddressRange(3, (flags & 0xf) << 4 | (moduleFlags & 0xff) << 8 | (output & 0xf), 0xffff);

    if (logger.isLoggable(Level.FINER))
      {
      logger.finer(ByteCodec.binaryString(output, 4, "Output: "));
      logger.finer(ByteCodec.binaryString(flags, 8, "Flags: "));
      logger.finer(ByteCodec.binaryString(moduleFlags, 8, "ModuleFlags: "));
      }
    }

  //---------------------------------------------------------------------------

  private void parseIdentity(Packet packet)
    {
    int minimumSize = 8;

    if (packet.getSize2() < minimumSize)
      {
      if (logger.isLoggable(Level.WARNING))
        {
        logger.warning("Illegal size of identity message: " + packet);
        }

      return;
      }

    packet.getPayloadShort(0);

    // Vendor, product, serial and version strings
    int length;
    // From offset 4, the vendor, product and serial strings are each followed by one separator
    // byte, which length + 1 skips; the version string comes last.
    int offset = 4;

    length = packet.getPayloadStringLength(offset);
    String vendor = packet.getPayloadString(offset, length);
    offset += length + 1;

    length = packet.getPayloadStringLength(offset);
    String product = packet.getPayloadString(offset, length);
    offset += length + 1;

    length = packet.getPayloadStringLength(offset);
    String serial = packet.getPayloadString(offset, length);
    offset += length + 1;

    String version = packet.getPayloadString(offset);

    // The version text is parsed into a Version; the resulting info sets the title and is kept for
    // createChannels.
    Version firmware = Version.parse(version);
    VersionInfo info = VersionInfo.of(product, vendor, firmware, serial);

    setTitle(info.describe("Firmware"));
    this.deviceInfo = info;

    if (logger.isLoggable(Level.CONFIG))
      {
      logger.config("Vendor=" + vendor + ", Product=" + product + ", Version=" + version + ", Serial=" + serial);
      }
    }

  //---------------------------------------------------------------------------

  private void parseSlowStat(Packet packet)
    {
    // Two shorts of header, one byte per channel and two trailing bytes: 2 + 2 + 16 + 2 = 22.
    int minimumSize = 2 + 2 + CHANNEL_COUNT + 2;

    if (packet.getSize2() < minimumSize)
      {
      if (logger.isLoggable(Level.WARNING))
        {
        logger.warning("Illegal size of slow stat message: " + packet);
        }

      return;
      }

    // Slot 0 holds the temperature and slots 1 to 16 hold the channel currents, in the channel
    // order of buildChannels.
    ChannelValue[] values = new ChannelValue[CHANNEL_COUNT + 1];
    int offset = 4;

    for (int cx = 0; cx < CHANNEL_COUNT; cx++)
      {
      int channel = cx + 1;
      // Each channel byte is a current in the fine encoded format.
      float value = ValueCodec.decodeFine(packet.getPayloadByte(offset));

      // The multiplier is the current relative to the stored limit, so 1.25 against a limit of 2.5
      // gives 0.5.
      setMultiplierAt(channel, value / this.ocLimit);
      values[channel] = new ChannelValue(channel, value);

      offset++;
      }

    // Temperature comes in steps of 0.5: a raw byte of 50 becomes 25.0.
    float temperature = packet.getPayloadByte(offset++);
    temperature *= 0.5f;

    // The flag byte after the temperature is only logged.
    int flags = packet.getPayloadByte(offset++);

    if (logger.isLoggable(Level.FINER))
      {
      logger.finer(ByteCodec.binaryString(flags, 1 + 7, "ModuleFlags: "));
      }

    values[0] = new ChannelValue(0, temperature);

    ImmutableList<ChannelValue> properties = ImmutableList.copyOfArray(values);

    DeviceState state = DeviceState.create(ElvaBex.CHANNEL_TYPE, properties);

    // Publishes one state that holds all 17 values.
    setMarkers(ImmutableList.ofSingle(state));
    }

  //---------------------------------------------------------------------------
  // AbstractController
  //---------------------------------------------------------------------------

  @Override
  protected void releaseHardware()
    {
    this.link.close();
    }

  //---------------------------------------------------------------------------

  @Override
  public void checkFeedbackModule(int delayMillis)
    {
    }

  //---------------------------------------------------------------------------
  // AbstractController
  //---------------------------------------------------------------------------

  @Override
  public void onStart() throws IOException
    {
    setProgress(5);
    // Input is flushed before the first request, so earlier bytes are not taken as its reply.
    this.link.flushInput();

    setProgress(20);
    // Identity and the limit read must precede createChannels: it needs deviceInfo, and
    // buildChannels derives its tolerance band from ocLimit.
    requestIdentity();

    setProgress(40);
    readOcLimits();

    createChannels(this.deviceInfo, this.ocLimit);

    setProgress(60);
    setSlowUpdate(this.slowUpdateSeconds);

    setProgress(80);
    requestFastStat();

    setProgress(100);
    setProgress(-1);
    }

  //---------------------------------------------------------------------------

  public void requestFastStat() throws IOException
    {
    // With no reply the state is unchanged; a reply is parsed like pushed fast status but is not
    // acknowledged.
    Packet packet = this.link.request(Command.FAST_STAT_GET);

    if (packet != null)
      {
      parseFastStat(packet);
      }
    }

  //---------------------------------------------------------------------------

  public void requestIdentity() throws IOException
    {
    // Without a reply deviceInfo stays unset, and createChannels then publishes nothing.
    Packet packet = this.link.request(Command.IDENTIFY);

    if (packet != null)
      {
      parseIdentity(packet);
      }
    }

  }
