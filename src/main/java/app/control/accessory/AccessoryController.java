/*
 * Drives an accessory controller over a request/reply session: it loads handler types, operators
 * on buses 1 and 2, and the accessory table from the device, then publishes them as a zone and a
 * node list. Handlers and operators must be loaded before accessories, because each accessory
 * looks up its handler by type code and its operator by output address. Block switching for blocks
 * whose state object is SC_ACCESSORY becomes aspect or LED requests; other blocks go to the
 * superclass. A clock listener, added in finishInitialization and removed in clearQueue, pushes
 * the layout time to the device.
 */
package app.control.accessory;

import static app.control.accessory.Opcode.GET_ACCESSORIES;
import static app.control.accessory.Opcode.GET_ACCESSORY_NAMES;
import static app.control.accessory.Opcode.GET_HANDLER_LIST;
import static app.control.accessory.Opcode.GET_HANDLER_NAME;
import static app.control.accessory.Opcode.GET_OPERATOR_NAME;
import static app.control.accessory.Opcode.SET_ASPECT;
import static app.control.accessory.Opcode.SET_ASPECTD;
import static app.control.accessory.Opcode.SET_LED;
import static app.control.accessory.Opcode.SET_TIME;

import app.archive.Version;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.collect.immutable.MapFactory;
import app.collect.immutable.Weekday;
import app.station.DuplexStream;
import app.station.RouteLookups;
import app.layout.model.NodeList;
import app.layout.model.Zone;
import app.event.listener.ViewChangeListener;
import app.layout.model2.Address3;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.Block;
import app.layout.model2.LayoutClock;
import app.layout.model2.LightColor;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.ObjectType;
import app.layout.model2.ObjectType2;
import app.layout.model2.RouteEntry;
import app.layout.model2.RouteOutput;
import app.layout.model2.Signal;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AccessoryController extends LodiDevice {
  private static final Logger LOG23 = Logger.getLogger(AccessoryController.class.getName());

  private final HandlerRegistry handlers = new HandlerRegistry();
  private final OperatorRegistry operators = new OperatorRegistry();
  private final AccessoryGroup accessories = new AccessoryGroup();
  private final LayoutClock clock = getGameState().getSchedule().getClock();
  /**
   * Pause changes and view changes both resend the full time; I/O errors are reported through
   * reportIoError instead of escaping the listener.
   */
  private final ViewChangeListener clockListener = new ViewChangeListener() {

    @Override
    public void onPausedChanged(boolean paused) {
      refresh();
    }

    @Override
    public void onViewChanged(Weekday weekday, int hour, int minute) {
      refresh();
    }

    private void refresh() {
      try {
        refreshClock();
      } catch (IOException e) {
        reportIoError(e);
      }
    }
  };

  /**
   * Creates a {@link AccessoryController} object.
   * 
   * @param stream
   *          an associated duplex stream
   * @param handler
   *          the accessory handler
   */
  public AccessoryController(
      DuplexStream stream,
      AccessoryHandler handler) {
    super(stream, handler, 250, DeviceType.SC);
  }

  /**
   * Only C_LED_4 operators yield a version (read through loadLed); for any other type the
   * operator's version is left unchanged.
   */
  private Version ledStateFor(DecoderType type, int index) throws IOException {
    return switch (type) {
      case C_LED_4 -> loadLed(index);
      default -> null;
    };
  }

  /**
   * Reply layout after the header: default output byte, entry count byte, then 4-byte entries
   * (output high byte, output low byte, handler type, value).
   */
  private void requestAccessories() throws IOException {
    LOG23.config("Request accessories");
    Message reply = session.request(GET_ACCESSORIES);
    if (reply != null) {
      int pos = reply.getHeaderSize();
      int defaultOutput = reply.unsignedByte(pos++);
      int outputCount = reply.unsignedByte(pos++);
      int[] indices = new int[outputCount];
      // Points at the type byte of entry 0, so entry i's type sits at indexPos + 4*i; only entries
      // with a nonzero type are kept in indices.
      int indexPos = pos + 2;
      int count = 0;
      for (int i = 0; i < outputCount; i++) {
        if (reply.unsignedByte(indexPos + (i << 2)) > 0) {
          indices[count++] = i;
        }
      }
      ListDeque<Accessory> list = ListDeque.withCapacity(count);
      // Names are fetched in batches of at most 32, one request per batch; for 70 used entries the
      // batches are 32, 32 and 6, each loaded when i % 32 is 0.
      int batchSize = Math.min(count, 32);
      int batchOffset = 0;
      String[] names = null;
      for (int i = 0; i < count; i++) {
        int index = indices[i];
        int entry = pos + (index << 2);
        // Big-endian 16-bit output address: bytes 0x01, 0x2C give 300.
        int base = reply.unsignedByte(entry++) << 8;
        int mostBase = base | reply.unsignedByte(entry++);
        int type = reply.unsignedByte(entry++);
        int value = reply.unsignedByte(entry++);
        int j = i % 32;
        if (j == 0) {
          names = loadAccessoryNames(indices, batchOffset, batchSize);
          batchOffset += batchSize;
          batchSize = Math.min(count - batchOffset, 32);
        }
        Handler handler = handlers.get(type);
        Operator operator = operators.findByAddress(mostBase);
        // Falls back to "???" when the batch request failed or returned fewer names than
        // requested.
        String description = names != null && j < names.length ? names[j] : "???";
        list.add(new Accessory(index, mostBase, value, handler, operator, description));
        if (operator != null) {
          Version ledState = ledStateFor(operator.getType(), index);
          if (ledState != null) {
            operator.setVersion(ledState);
          }
        }
      }
      // Stores the default output with the list so that outputFor can fall back to it when an
      // accessory's value is zero.
      this.accessories.replaceAll(defaultOutput, list);
      publishAccessories(list);
      if (LOG23.isLoggable(Level.CONFIG)) {
        // Logs the table size, which includes entries skipped for a zero type.
        LOG23.config("Accessory count=" + outputCount);
      }
    }
  }

  /**
   * After the count byte, each handler takes 4 bytes: index, output count, flags and type code;
   * its name costs one more request, with "???" if none comes back.
   */
  private void requestHandlers() throws IOException {
    LOG23.config("Request handlers");
    Message reply = session.request(GET_HANDLER_LIST);
    if (reply != null) {
      int pos = reply.getHeaderSize();
      int typeCount = reply.unsignedByte(pos++);
      ListDeque<Handler> list = ListDeque.withCapacity(typeCount);
      for (int i = 0; i < typeCount; i++) {
        int index = reply.unsignedByte(pos++);
        int outputs = reply.unsignedByte(pos++);
        int flags = reply.unsignedByte(pos++);
        HandlerType type = HandlerType.fromCode(reply.unsignedByte(pos++));
        String description = loadHandlerName(index);
        if (description == null) {
          description = "???";
        }
        list.add(new Handler(index, outputs, flags,
            type, description));
      }
      handlers.replaceAll(list);
      if (LOG23.isLoggable(Level.CONFIG)) {
        LOG23.config("Handler count=" + typeCount);
      }
    }
  }

  /**
   * Bus 1 operators come first, then bus 2, in one list that replaces the whole registry.
   */
  private void requestOperators() throws IOException {
    LOG23.config("Request operators");
    ListDeque<Operator> list = ListDeque.empty();
    loadOperators(1, list);
    loadOperators(2, list);
    operators.setAll(list);
  }

  private void publishOperators(ImmutableList<Operator> list) {
    ImmutableList<app.layout.model.Accessory> accList = ImmutableList.mapCollectionNonNull(list, op -> {
      // Bus goes above bit 16 and the 0-based module index below it, so bus 2 module index 3 gives
      // 0x20003; the published module number is 1-based.
      Address3 address = Address3.fromValue(op.getBus() << 16 | op.getIndex());
      Map<String, Object> map = MapFactory.newHashMap(5);
      map.put("bus", op.getBus());
      map.put("module", op.getIndex() + 1);
      map.put("type", op.getType());
      map.put("name", op.getName());
      map.put("version", op.getVersion());
      return app.layout.model.Accessory.create(address, map);
    });
    StringBuilder text = new StringBuilder();
    Version version = getVersion();
    if (version != null) {
      version.appendTo(text, "");
    }
    // Zone text is the device version, when known, followed by ", Ops=" and the operator count.
    sendDeviceData(Zone.createWithAccessories(text.append(", Ops=")
        .append(list.size()).toString(), accList));
  }

  /**
   * Returns the result of the single SET_LED request, so false means the request did not succeed.
   */
  private boolean setLed(
      int index,
      Signal signal,
      LightType state,
      LightState data) throws IOException {
    if (state.isRgb()) {
      int r = state.extractBits(0, data, 10);
      int g = state.extractBits(1, data, 10);
      int b = state.extractBits(2, data, 10);
      // White is the bitwise AND of the three 10-bit channels, not their minimum.
      int w = r & g & b;
      // Mode byte 0x81 plus a byte packing the top two bits of r, g, b and w into bit pairs 6, 4,
      // 2 and 0; r = 1023 contributes 3 << 6 = 0xC0.
      return requestAndCheck(SET_LED, index, 0x81,
          (r >>> 8) << 6 | (g >>> 8) << 4 | (b >>> 8) << 2 | w >>> 8,
          r, g, b, w);
    }
    LightColor color = signal.getMode();
    // On/off styles map to full scale 1023 or 0; other styles use the 10-bit value from the state.
    int value = state.isOnOff()
        ? data.isOn() ? 1023 : 0
        : state.extractBits(0, data, 10);
    // Color bits are combined with the top two bits of the value: GREEN with value 600 gives 0x40
    // | 2 = 0x42.
    return requestAndCheck(SET_LED, index, 0x86, colorBits(color) | (value >>> 8),
        value);
  }

  private void publishAccessories(List<Accessory> list) {
    NodeList root = NodeList.create(ImmutableList.mapCollectionNonNull(list,
        e -> describeAccessory(e)));
    addNode(root);
  }

  /**
   * Hours are read from bits 9 to 16 and minutes from bits 1 to 8 of the clock value, so (10 << 9)
   * | (30 << 1) = 5180 sends 10 and 30.
   */
  private void sendTime(int hour, int offset) throws IOException {
    int hours = (hour >> 9) & 0xff;
    int minutes = (hour >> 1) & 0xff;
    requestAndCheck(SET_TIME, hours, minutes, offset);
  }

  private void loadOperators(
      int bus,
      ListDeque<Operator> list) throws IOException {
    List<DecoderType> types = loadDevices(bus);
    if (types != null) {
      int index = 0;
      // Bus 1 addresses start at 0 and bus 2 at 100; each operator advances the address by its
      // type's output count, so a 16-output first module on bus 2 puts the next one at 116.
      int address = (bus - 1) * 100;
      for (DecoderType type : types) {
        String description = loadOperatorName(bus, index);
        if (description == null) {
          description = "???";
        }
        list.add(new Operator(bus, index, type, address, description));
        index++;
        address += type.getOutputs();
      }
    }
  }

  /**
   * Builds a label such as "6 : TYPE "name" (5-8) = handler "desc"", with the output shown
   * relative to the operator's start address when there is an operator.
   */
  private RouteEntry describeAccessory(Accessory accessory) {
    int index = accessory.getIndex();
    Address3 address = Address3.fromValue(0xc000 | index);
    Operator operator = accessory.getOperator();
    Handler type = accessory.getHandler();
    StringBuilder text = new StringBuilder();
    text.append(index + 1).append(" : ");
    int out = accessory.getOutput();
    if (operator != null) {
      text.append(operator.getType().getLabel());
      if (operator.hasName()) {
        text.append(" \"").append(operator.getName()).append('"');
      }
      out -= operator.getStartAddress();
    }
    if (type.isValid()) {
      String separator;
      // Special handler types show no output range.
      if (type.getType().isSpecial()) {
        separator = " = ";
      } else {
        int outputs = type.getOutputs();
        text.append(" (").append(out);
        // A range is shown only for multi-output handlers: output 5 with 4 outputs prints 5-8.
        if (outputs > 1) {
          text.append('-').append(out + outputs - 1);
        }
        separator = ") = ";
      }
      text.append(separator).append(type.getDescription());
      if (accessory.hasDescription()) {
        text.append(" \"").append(accessory.getDescription()).append('"');
      }
    } else {
      text.append(" (").append(out).append("-?");
    }
    return new RouteEntry(ObjectType2.ACCESSORY, address, text.toString(),
        type.getDescription());
  }

  private String[] loadAccessoryNames(
      int[] indices,
      int offset,
      int count) throws IOException {
    // No request is sent for an empty batch, and null makes the caller use "???".
    if (count <= 0) {
      return null;
    }
    // Payload is the batch size followed by the table positions indices[offset] to indices[offset
    // + count - 1].
    int[] data = new int[count + 1];
    data[0] = count;
    for (int i = 0; i < count; i++) {
      data[i + 1] = indices[i + offset];
    }
    Message reply = session.request(GET_ACCESSORY_NAMES, data);
    return reply != null ? reply.getStrings(0) : null;
  }

  private String loadHandlerName(int index) throws IOException {
    Message reply = session.request(GET_HANDLER_NAME, index);
    if (reply != null) {
      String text = reply.getString(0);
      int sep = text.indexOf('|');
      // Only the text before the first '|' is used as the handler name.
      return sep >= 0 ? text.substring(0, sep) : text;
    }
    return null;
  }

  /**
   * Each named color sets one of the high four bits; any other mode sets all four (0xf0).
   */
  private static int colorBits(LightColor mode) {
    return switch (mode) {
      case RED -> 0x80;
      case GREEN -> 0x40;
      case BLUE -> 0x20;
      case WHITE -> 0x10;
      default -> 0xf0;
    };
  }

  private Version loadLed(int index) throws IOException {
    // 0xff as the second argument asks for a reply instead of setting the LED; a version is built
    // only when the reply holds more than three ints and the first is 0xff.
    Message reply = session.request(SET_LED, index, 0xff);
    if (reply != null && reply.getSize2() > 3) {
      int magic = reply.getIntAt(0);
      if (magic == 0xff) {
        return Version.ofMajorMinorPatch(
            reply.getIntAt(1),
            reply.getIntAt(2),
            reply.getIntAt(3));
      }
    }
    return null;
  }

  private String loadOperatorName(int bus, int module) throws IOException {
    Message reply = session.request(GET_OPERATOR_NAME, bus, module);
    if (reply != null) {
      return reply.getString(0);
    }
    return null;
  }

  /**
   * Status bytes are counted until one has bit 0x80 set, which closes a device; typeFor gets that
   * byte count and the closing status. Statuses 0x01, 0x81, 0x83 give two devices (count 2 with
   * 0x81, count 1 with 0x83), and trailing bytes without bit 0x80 are dropped.
   */
  private final List<DecoderType> loadDevices(int bus) throws IOException {
    Message reply = session.request(Opcode.GET_DEVICES, bus);
    if (reply == null) {
      return null;
    }
    int pos = reply.getHeaderSize();
    int statusCount = reply.unsignedByte(pos++);
    ListDeque<DecoderType> list = ListDeque.withCapacity(statusCount);
    int count = 0;
    for (int i = 0; i < statusCount; i++) {
      int status = reply.unsignedByte(pos++);
      count++;
      if ((status & 0x80) != 0) {
        list.add(OperatorRegistry.typeFor(count, status));
        count = 0;
      }
    }
    if (LOG23.isLoggable(Level.CONFIG)) {
      LOG23.config("Bus " + bus + ", operators=" + list.size());
    }
    return list;
  }

  @Override
  public final void setSwitch(
      Block block,
      ObjectType state,
      int flags) throws IOException {
    if (block.getStateObject() == AccessoryOutputType.SC_ACCESSORY) {
      removeAttachment(block, state);
      boolean ok = true;
      // With an invalid address, index stays -1, no request is sent and ok stays true.
      int index = -1;
      Address3 address = block.getId();
      if (address.isValid()) {
        index = address.getValue(0);
        if (!(block instanceof Signal)) {
          // Non-signal blocks send one SET_ASPECT per route position found (at most 8 are looked
          // up), using the position's function as the aspect. A nonzero result is only logged,
          // while a missing reply stops the loop and marks failure.
          for (RouteOutput position : RouteLookups.lookupPositions(block, state, 8)) {
            int function = position.getFunction();
            Message reply = session.request(SET_ASPECT, 1,
                index, function);
            if (reply != null) {
              if (reply.getSize2() > 0) {
                int value = reply.getIntAt(0);
                if (value != 0) {
                  if (LOG23.isLoggable(Level.CONFIG)) {
                    LOG23.config(
                        "Result for index " + index + " aspect " + function + " = " + value);
                  }
                }
              }
            } else {
              ok = false;
              break;
            }
          }
        } else {
          Signal signal = (Signal) block;
          LightType type = signal.getStyle();
          // On/off signals send aspect 1 or 0; all other light styles go through setLed.
          if (type.isOnOff()) {
            LightState light = (LightState) state;
            int active = light.isOn() ? 1 : 0;
            Message reply = session.request(SET_ASPECT, 1,
                index, active);
            if (reply != null) {
              if (reply.getSize2() > 0) {
                int value = reply.getIntAt(0);
                if (value != 0) {
                  if (LOG23.isLoggable(Level.CONFIG)) {
                    LOG23.config(
                        "Light for index " + index + " aspect " + active + " = " + value);
                  }
                }
              }
            } else {
              ok = false;
            }
          } else {
            ok = setLed(index, signal, type, (LightState) state);
          }
        }
      }
      // After successful requests, a block that cannot enter the state leads to an error report
      // with that accessory's output (the default output when index is -1 or out of range) and the
      // attachment is applied.
      if (ok && !block.canEnter(state)) {
        reportError(accessories.outputFor(index));
        applyAttachment(block, state);
      }
    } else {
      super.setSwitch(block, state, flags);
    }
  }

  @Override
  public void onIdle() throws IOException {
    // Repeats the load and publish sequence of initializeStation, in the same order.
    requestHandlers();
    requestOperators();
    requestAccessories();
    publishOperators(operators.getAll());
  }

  @Override
  protected void onMessage(Message message) {
    // Incoming messages are ignored.
  }

  void refreshClock() throws IOException {
    int value = clock.getHour();
    // The speed factor is sent as 0 while the clock is paused.
    int offset = clock.isPaused() ? 0 : clock.getPanel().getFactor();
    sendTime(value, offset);
  }

  @Override
  protected void initializeDevices() {
    // Nothing to initialize.
  }

  @Override
  protected void clearQueue() {
    // The listener is removed before the superclass clears the queue, so clock changes no longer
    // send time requests.
    clock.removeMinuteListener(clockListener);
    super.clearQueue();
  }

  @Override
  protected boolean setAspect(
      Block block,
      int input,
      int state) throws IOException {
    // Speed in units of 10, sent only if it fits into one byte
    int speed = getEffectiveMode(block) / 10;
    // Inputs are 1-based and the device index is 0-based. A mode of 1500 gives speed 150 and
    // SET_ASPECTD, while 3000 gives 300 and the plain SET_ASPECT.
    int index = input - 1;
    if (speed < 256) {
      return requestAndCheck(SET_ASPECTD, 1, index, state, speed);
    }
    return requestAndCheck(SET_ASPECT, 1, index, state);
  }

  @Override
  protected void initializeStation() throws IOException {
    super.initializeStation();
    requestHandlers();
    requestOperators();
    requestAccessories();
    publishOperators(operators.getAll());
  }

  @Override
  protected void finishInitialization() throws IOException {
    super.finishInitialization();
    // The listener is registered only after the superclass finishes, and refreshClock then sends
    // the current time at once instead of waiting for the next clock change.
    clock.addMinuteListener(clockListener);
    refreshClock();
  }
}
