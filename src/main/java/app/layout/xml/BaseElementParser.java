/*
 * Shared helpers for SAX element handlers that build layout model objects. They turn attribute and
 * text values into floats with units, enum constants, protocol addresses, accessory and signal
 * states, timing, speed limits and file paths. They also look up named objects in the collections
 * of the editor returned by getContext(). Subclasses call these helpers from their element
 * callbacks, so a name lookup only finds objects the context already holds when the reference is
 * read. parseChild hands the following SAX events to a nested handler, or to the context's filter
 * when one is set. lookupNamed accepts an unresolved name only while such a filter is active.
 */
package app.layout.xml;

import app.collect.immutable.DurationUnit;
import app.collect.immutable.FloatFunction;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.SpeedUnit;
import app.io.FilePath;
import app.io.FileType;
import app.io.PathName;
import app.layout.model2.AccessoryState;
import app.layout.model2.AccessoryState2;
import app.layout.model2.AccessoryState4;
import app.layout.model2.DecouplerState;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.BaseAspect;
import app.layout.model2.CanadianAspect;
import app.layout.model2.CrossingState;
import app.layout.model2.ElementId;
import app.layout.model2.FeedbackAspect;
import app.layout.model2.FrenchAspect;
import app.layout.model2.GermanAspect;
import app.layout.model2.GermanSignalState;
import app.layout.model2.ImageFile;
import app.layout.model2.InterfaceDevice;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive2;
import app.layout.model2.Locomotive4;
import app.layout.model2.LightState;
import app.layout.model2.ObjectType;
import app.layout.model2.RailDevice;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteSegment;
import app.layout.model2.RouteSlot;
import app.layout.model2.SectionSpec;
import app.layout.model2.ShiftTableState;
import app.layout.model2.Signal3;
import app.layout.model2.SignalAspect2;
import app.layout.model2.SignalAspect3;
import app.layout.model2.SignalState;
import app.layout.model2.SignalType;
import app.layout.model2.SoundState;
import app.layout.model2.SortableObject;
import app.layout.model2.SpeedLimit;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackRouteContainer;
import app.layout.model2.TrainController;
import app.layout.model2.TrainSection;
import app.layout.model2.TrainType;
import app.layout.model2.Train;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import app.layout.model2.Turnout;
import app.layout.model2.UsAspect;
import app.layout.model2.WaitPosition;
import app.layout.model2.WaitingChance;
import app.layout.model2.MassSimulation;
import app.layout.model2.ControlType;
import app.station.Accessory;
import app.xml.AbstractXmlHandler;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;
import loco.protocol.Address;
import loco.protocol.AnalogAddress;
import loco.protocol.DccAddress;
import loco.protocol.FmzAddress;
import loco.protocol.GenericAddress;
import loco.protocol.MccAddress;
import loco.protocol.MfxAddress;
import loco.protocol.MotorolaAddress;
import loco.protocol.MultiAddress;
import loco.protocol.ProtocolType;
import loco.protocol.Brarevan2Address;
import loco.protocol.BrarevanAddress;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class BaseElementParser<T> extends AbstractXmlHandler<T, ParseContext> {

  /**
   * Used only by parseEnum, which logs an unknown enum value instead of failing.
   */
  private static final Logger LOG = Logger.getLogger(BaseElementParser.class.getName());

  public BaseElementParser(final ParseContext context) {
    super(context);
  }

  /**
   * Parses the whole text with Float.parseFloat and then applies fun, for example a unit
   * conversion. A NumberFormatException becomes an invalid-contents error that carries the tag and
   * the raw text.
   */
  protected static float parseFloat(final String tag, final CharSequence text,
                                    final FloatFunction fun) throws SAXException {
    final String prepared = text.toString();
    try {
      return fun.transform(Float.parseFloat(prepared));
    } catch (NumberFormatException e) {
      throw XmlErrors.invalidContents(tag, prepared);
    }
  }

  /**
   * The LengthUnit serves as the FloatFunction, so the parsed number comes back converted by
   * unit.transform.
   */
  protected static float parseFloatWithUnit(final String tag, final CharSequence text,
                                            final LengthUnit unit) throws SAXException {
    return parseFloat(tag, text, unit);
  }

  protected static LengthUnit getDefaultUnit(final String tag, final Attributes attributes) {
    return getUnitOr(tag, attributes, LengthUnit.DEFAULT);
  }

  protected static LengthUnit getUnitOr(final String tag, final Attributes attributes,
                                        final LengthUnit unit) {
    return XmlUtil.enumAttributeOrDefault(tag, attributes, "unit", unit);
  }

  /**
   * Reads the float "delay" attribute (default 0) in the unit given by "unit" (default S60),
   * converts it to milliseconds and truncates it to int. Any delay that truncates to 0, such as
   * "0.4" with unit MS, gives NO_SIMULATION. Otherwise "step" defaults to 1.
   */
  protected static MassSimulation parseDelay(final String tag, final Attributes attributes) throws SAXException {
    final int delay = (int) parseTimeUnit(tag, attributes, DurationUnit.S60)
        .convertTo(DurationUnit.MS, XmlUtil.floatAttribute(tag, attributes, "delay", 0));
    if (delay == 0) return MassSimulation.NO_SIMULATION;
    else {
      return MassSimulation.of(delay, XmlUtil.intAttribute(tag, attributes, "step", 1));
    }
  }

  /**
   * A null value or a name that has no constant in the enum returns the fallback. The constant
   * name comes from XmlUtil.toConstantName, and the enum class comes from
   * fallback.getDeclaringClass(), so constants with their own bodies still resolve against the
   * enum type itself.
   */
  private static <E extends Enum<E>> E parseEnum(final String value, final E fallback) {
    if (value != null) {
      final Class<E> cls = fallback.getDeclaringClass();
      final String constant = XmlUtil.toConstantName(value);
      try {
        return Enum.valueOf(cls, constant);
      } catch (IllegalArgumentException ex) {
        LOG.warning("Illegal value '" + value + "' for enum " + cls.getName());
      }
    }
    return fallback;
  }

  /**
   * A positive "value" gives one limit for both directions. A "value" that is missing, zero or
   * negative falls through to the separate "forward" and "backward" attributes, each defaulting to
   * 0. Every number passes through unit.transform.
   */
  protected static SpeedLimit parseSpeedChange(final String tag, final Attributes attributes) throws SAXException {
    final SpeedUnit unit = parseSpeedUnit(tag, attributes);
    final float value = XmlUtil.floatAttribute(tag, attributes, "value", 0);
    if (value > 0) {
      return SpeedLimit.of(unit.transform(value));
    }
    final float forward = XmlUtil.floatAttribute(tag, attributes, "forward", 0);
    final float backward = XmlUtil.floatAttribute(tag, attributes, "backward", 0);
    return SpeedLimit.of(unit.transform(forward), unit.transform(backward));
  }

  protected static SpeedUnit parseSpeedUnit(final String tag, final Attributes attributes) {
    return parseSpeedUnitOr(tag, attributes, SpeedUnit.DEFAULT);
  }

  protected static SpeedUnit parseSpeedUnitOr(final String tag, final Attributes attributes,
                                              final SpeedUnit defaultUnit) {
    return XmlUtil.enumAttributeOrDefault(tag, attributes, "unit", defaultUnit);
  }

  /**
   * Same as parseFloat, with the DurationUnit as the conversion.
   */
  protected static float parseTimeFloat(final String tag, final CharSequence text,
                                  final DurationUnit unit) throws SAXException {
    return parseFloat(tag, text, unit);
  }

  protected static DurationUnit parseTimeUnit(final String tag, final Attributes attributes,
                                       final DurationUnit defaultUnit) {
    return XmlUtil.enumAttributeOrDefault(tag, attributes, "unit", defaultUnit);
  }

  //<editor-fold desc="findByName...()">

  public final app.layout.model2.Accessory findStation(final String name) {
    // Each find method below passes the name to findByName on one collection of the editor from
    // getContext(). Which collection is searched is fixed per method, so check it rather than
    // relying on the method name.
    return getContext().getRoster().findByName(name);
  }

  public final TrainController findTrack(final String name) {
    return getContext().getIndex().findByName(name);
  }

  public final RollingStock findTrain(final String name) {
    return getContext().getLayout().findByName(name);
  }

  public final Locomotive findRoute(final String name) {
    return getContext().getTimetable().findByName(name);
  }

  public final TrainType findTrainType(final String name) {
    return getContext().getHistory().findByName(name);
  }

  public final RouteLink findWagon(final String name) {
    return getContext().getSettings().findByName(name);
  }

  /**
   * When the context has a filter, that filter is pushed and restarted with this tag and its
   * attributes, and the given handler is not used. Otherwise the handler is pushed before begin
   * runs, so that the events of the child element reach it.
   */
  protected final void parseChild(final XmlElementHandler<?> handler,
                                  final String tag, final Attributes attributes)
      throws SAXException {
    final NestedTagParser<Object> filter = context.getFilter();
    if (filter != null) {
      context.pushHandler(filter);
      filter.restart(tag, attributes);
    } else {
      context.pushHandler(handler);
      handler.begin(attributes);
    }
  }

  /**
   * Chooses the parser by the exact class of type. The one exception is RouteSegment, which is
   * tested with isAssignableFrom so that every signal-system aspect class is routed to
   * parseSignalState. Any other type raises a SAXException.
   */
  protected final ObjectType parseAccessory(final Class<? extends ObjectType> type, final String tag,
                                            final Attributes attributes) throws SAXException {
    final ObjectType v;
    if (type == AccessoryState2.class) {
      v = parseAccessoryState(tag, attributes);
    } else if (type == SectionSpec.class) {
      v = parseSectionSpec(tag, attributes);
    } else if (type == AccessoryState.class) {
      v = parseAccessoryStateValue(tag, attributes);
    } else if (type == LightState.class) {
      v = parseTrackState(tag, attributes);
    } else if (type == SoundState.class) {
      v = parseSoundState(tag, attributes);
    } else if (RouteSegment.class.isAssignableFrom(type)) {
      v = parseSignalState(type.asSubclass(RouteSegment.class), tag, attributes);
    } else if (type == CrossingState.class) {
      v = parseCrossingState(tag, attributes);
    } else if (type == DecouplerState.class) {
      v = parseActiveState(tag, attributes);
    } else if (type == TurntablePosition.class) {
      v = parseTurntablePosition(tag, attributes);
    } else if (type == TransferTable.class) {
      v = parseTransferTableState(tag, attributes);
    } else {
      throw new SAXException("Unknown accessory type found in parsing accessory state");
    }
    return v;
  }

  protected final AccessoryState2 parseAccessoryState(final String tag, final Attributes attributes) {
    return parseEnumAttribute(tag, attributes, "state", AccessoryState2.NONE);
  }

  protected final AccessoryState2 parseEnumAttribute(final String tag, final Attributes attributes,
                                                     final String name, final AccessoryState2 defaultState) {
    return XmlUtil.enumAttributeOrDefault(tag, attributes, name, defaultState);
  }

  protected final CrossingState parseCrossingState(final String tag, final Attributes attributes) {
    return XmlUtil.enumAttributeOrDefault(tag, attributes, "state", CrossingState.NONE);
  }

  protected final CrossingState parseCrossingStateAttr(final String tag, final Attributes attributes,
                                                       final String name, final CrossingState defaultState) {
    return XmlUtil.enumAttributeOrDefault(tag, attributes, name, defaultState);
  }

  /**
   * Reads the "id" attribute directly; tag is not used, and a missing id reaches ElementId.parse
   * as null.
   */
  protected final ElementId parseIdRef(final String tag, final Attributes attributes) {
    return ElementId.parse(attributes.getValue("id"));
  }

  protected final DecouplerState parseActiveState(String tag, Attributes attributes) {
    return parseActiveStateAttr(tag, attributes, "state", DecouplerState.INACTIVE);
  }

  protected final DecouplerState parseActiveStateAttr(String tag,
                                          Attributes attributes, String name, DecouplerState defaultState) {
    return XmlUtil.enumAttributeOrDefault(tag, attributes, name, defaultState);
  }

  //</editor-fold>

  //<editor-fold desc="requireNamed(), lookupNamed()">

  public <V extends SortableObject> V requireNamed(final String tag, final Attributes attributes,
                                                   final RouteSlot<V, ?> slot) throws SAXException {
    // The "name" attribute is required and must resolve in slot. A missing name raises a
    // missing-attribute error, and an unknown name raises an invalid-value error.
    final String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
    if (name == null) {
      throw XmlErrors.missingAttribute(tag, "name");
    }
    final V found = slot.findByName(name);
    if (found == null) {
      throw XmlErrors.invalidAttributeValue(tag, "name", name);
    }
    return found;
  }

  public <V extends SortableObject> V lookupNamed(final String tag, final Attributes attributes,
                                                  final RouteSlot<V, ?> slot) throws SAXException {
    final String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
    if (name == null) {
      throw XmlErrors.missingAttribute(tag, "name");
    }
    final V found = slot.findByName(name);
    // Unlike requireNamed, an unknown name returns null while the context has a filter, so callers
    // must handle a null result in that case.
    if ((found == null) && (context.getFilter() == null)) {
      throw XmlErrors.invalidAttributeValue(tag, "name", name);
    }
    return found;
  }

  //</editor-fold>

  protected final LightState parseTrackState(String tag, Attributes attributes) throws SAXException {
    return parseTrackStateAttr(tag, attributes, "state", LightState.DEFAULT);
  }

  /**
   * A missing attribute gives defaultState. A value starting with "#" is parsed as hex after the
   * "#", so "#1F" gives 31; any other value is parsed as decimal.
   */
  protected final LightState parseTrackStateAttr(String tag, Attributes attributes, String attr, LightState defaultState)
      throws SAXException {
    final String val = attributes.getValue(attr);
    if (val == null) return defaultState;
    final int state;
    if (val.startsWith("#")) {
      state = ParseUtil.parseHexInt(val.substring(1), -1);
    } else {
      state = ParseUtil.parseInt(val, -1);
    }
    // -1 is the fallback passed to both ParseUtil calls and passes this check, so it reaches
    // LightState.of. Only values below -1, such as "-5", are rejected.
    if (state < -1) {
      throw XmlErrors.invalidAttributeValue(tag, attr, val);
    }
    return LightState.of(state);
  }

  protected final Address parseProtocol(final String tag, final Attributes attributes)
      throws SAXException {
    final String name = attributes.getValue("protocol");
    // The literal "default" maps to GENERIC before enum parsing, so it never has to be a
    // ProtocolType constant.
    if ("default".equals(name)) return GenericAddress.GENERIC;
    final ProtocolType type = XmlUtil.parseEnumValue(ProtocolType.class, tag, "protocol", name);
    final Address protocol;
    switch (type) {
      case ANALOG:
        protocol = AnalogAddress.INSTANCE;
        break;
      case DCC:
        // DCC and MULTI require a steps attribute. MCC, MFX and BRAREVAN2 fall back to their own
        // default step or function counts.
        int steps = XmlUtil.requiredIntAttribute(tag, attributes, "steps");
        protocol = DccAddress.of(steps, XmlUtil.optionalBoolean(tag, attributes, "extended", false));
        break;
      case MCC:
        protocol = MccAddress.of(XmlUtil.intAttribute(tag, attributes, "steps",
                                                      MccAddress.SHORT.number()));
        break;
      case MFX:
        protocol = MfxAddress.of(XmlUtil.intAttribute(tag, attributes, "functions",
                                                      MfxAddress.INSTANCE.bits()));
        break;
      // The Motorola variant comes from the required "type" attribute.
      case MOTOROLA:
        final MotorolaAddress.MotorolaVariant variant =
            XmlUtil.requiredEnumAttribute(MotorolaAddress.MotorolaVariant.class, tag, attributes, "type");
        protocol = MotorolaAddress.of(variant);
        break;
      case MULTI:
        protocol = MultiAddress.of(XmlUtil.requiredIntAttribute(tag, attributes, "steps"));
        break;
      // The "susi" and "dynamic" flags are optional and both default to false.
      case BRAREVAN:
        protocol = BrarevanAddress.of(XmlUtil.optionalBoolean(tag, attributes, "susi", false),
                                       XmlUtil.optionalBoolean(tag, attributes, "dynamic", false));
        break;
      case FMZ:
        protocol = FmzAddress.INSTANCE;
        break;
      case NONE:
        protocol = GenericAddress.GENERIC;
        break;
      case BRAREVAN2:
        protocol = Brarevan2Address.of(XmlUtil.intAttribute(
            tag, attributes, "steps", Brarevan2Address.DEFAULT_BRAREVAN2.number()));
        break;
      // Reached by any ProtocolType constant that has no case above.
      default:
        throw XmlErrors.invalidValue(tag, "Protocol not supported");
    }
    return protocol;
  }

  protected final ImageFile parseImage(final Attributes attributes) {
    final ImageFile image;
    // Images are resolved only outside a preview. A missing file attribute also gives null.
    if (!context.getMode().isPreview()) {
      final String name = attributes.getValue("file");
      // Passing FileType.IMAGE matters only for "!/" names, which resolvePath places beside the
      // folder known for images.
      image = name != null ? ImageFile.of(resolvePath(FileType.IMAGE, name)) : null;
    } else {
      image = null;
    }
    return image;
  }

  protected final AccessoryState parseAccessoryStateValue(final String tag, final Attributes attributes) {
    return parseAccessoryStateValueAttr(tag, attributes, "state", AccessoryState.NONE);
  }

  protected final AccessoryState parseAccessoryStateValueAttr(final String tag, final Attributes attributes,
                                                  final String attr, final AccessoryState defaultState) {
    return XmlUtil.enumAttributeOrDefault(tag, attributes, attr, defaultState);
  }

  protected final ShiftTableState parseShiftTableState(final String tag, final Attributes attributes) throws SAXException {
    return parseShiftTableStateAttr(tag, attributes, "state", ShiftTableState.NONE);
  }

  /**
   * A missing or zero attribute gives defaultState. Otherwise the absolute value is passed to
   * fromSigned, so "3" and "-3" give the same state.
   */
  protected final ShiftTableState parseShiftTableStateAttr(String tag,
                      Attributes attributes, String name, ShiftTableState defaultState) throws SAXException {
    final int steps = XmlUtil.intAttribute(tag, attributes, name, 0);
    return steps == 0 ? defaultState : ShiftTableState.fromSigned(Math.abs(steps));
  }

  protected final RouteSegment parseSignalState(final Class<? extends RouteSegment> cls, final String tag,
                                                final Attributes attributes) throws SAXException {
    return parseSignalStateAttr(cls, tag, attributes, "state", null);
  }

  /**
   * Chooses the aspect enum by the exact class cls. A missing or unknown name yields that system's
   * NONE through parseEnum. Some systems first rewrite one older name to the current constant, for
   * example "expect_stop_restricted" to "restricted_expect_stop".
   */
  protected final RouteSegment parseSignalStateAttr(final Class<? extends RouteSegment> cls, final String tag,
                      final Attributes attributes, final String attr, final RouteSegment aspect)
      throws SAXException {
    final String name = attributes.getValue(attr);
    final RouteSegment state;
    if (cls == BaseAspect.class) {
      state = parseEnum("expect_stop_restricted".equals(name) ? "restricted_expect_stop" : name, BaseAspect.NONE);
    } else if (cls == GermanAspect.class) {
      state = parseEnum(name, GermanAspect.NONE);
    } else if (cls == FeedbackAspect.class) {
      state = parseEnum(name, FeedbackAspect.NONE);
    } else if (cls == GermanSignalState.class) {
      state = parseEnum(name, GermanSignalState.NONE);
    } else if (cls == SignalAspect3.class) {
      state = parseEnum("s215b".equals(name) ? "s725b" : name, SignalAspect3.NONE);
    } else if (cls == AccessoryState4.class) {
      state = parseEnum("ggvw".equals(name) ? "gg" : name, AccessoryState4.NONE);
    } else if (cls == FrenchAspect.class) {
      state = parseEnum("rrac".equals(name) ? "rrca" : name, FrenchAspect.NONE);
    } else if (cls == SignalAspect2.class) {
      state = parseEnum(name, SignalAspect2.NONE);
    } else if (cls == UsAspect.class) {
      state = parseEnum(name, UsAspect.NONE);
    } else if (cls == CanadianAspect.class) {
      state = parseEnum(name, CanadianAspect.NONE);
    } else if (cls == SignalState.class) {
      state = parseEnum(name, SignalState.NONE);
    } else {
      throw new SAXException("Unknown signal system found in parsing signal state");
    }
    // When a fallback aspect is given and the parsed state reports isHidden, the fallback is
    // returned. parseSignalState passes null, so it always gets the parsed state.
    return aspect != null && state.isHidden() ? aspect : state;
  }

  protected final SignalType parseSignalType(String tag, Attributes attributes) throws SAXException {
    return parseSignalTypeAttr(tag, attributes, "type", SignalType.NONE);
  }

  /**
   * Missing attribute gives defaultType. Before lookup, "de_hl" becomes "de_hl_m". An "nl_" value
   * ending in "warning" becomes "nl_v", and one ending in "home" becomes "nl_hc". A value starting
   * with hp0, vr0 or sh0 gets the "de_" prefix, so "hp0" becomes "de_hp0".
   */
  protected final SignalType parseSignalTypeAttr(String tag, Attributes attributes, String name,
                                                 SignalType defaultType) throws SAXException {
    final SignalType type;
    String value = attributes.getValue(name);
    if (value != null) {
      if (value.equals("de_hl")) {
        value = "de_hl_m";
      } else if (value.startsWith("nl_")) {
        if (value.endsWith("warning")) {
          value = "nl_v";
        } else if (value.endsWith("home")) {
          value = "nl_hc";
        }
      } else if (value.startsWith("hp0") || value.startsWith("vr0") || value.startsWith("sh0")) {
        value = "de_" + value;
      }
      final String constant = XmlUtil.toConstantName(value);
      try {
        type = Enum.valueOf(SignalType.class, constant);
      } catch (IllegalArgumentException ex) {
        // Unlike parseEnum, an unknown signal type fails the parse, and the error reports the
        // rewritten value, not the raw one.
        throw XmlErrors.invalidAttributeValue(tag, name, value);
      }
    } else {
      type = defaultType;
    }
    return type;
  }

  protected final SoundState parseSoundState(final String tag, final Attributes attributes) throws SAXException {
    // A missing state reaches SoundState.fromName as the empty string.
    final String state = XmlUtil.stringAttribute(tag, attributes, "state", "");
    return SoundState.fromName(state);
  }

  /**
   * Tries three ways in order and stops at the first that yields an accessory supporting the
   * vehicle's category; that accessory is set as the vehicle's panel and returned. First comes an
   * exact name match, then the "slot"-th supporting accessory counting from 1, then, when
   * defaultFirst is set, the first supporting one. If none applies, the result is null and the
   * vehicle is left unchanged.
   */
  protected Accessory assignVehicle(final String tag, final Attributes attributes,
                                    final InterfaceDevice vehicle, final boolean defaultFirst)
      throws SAXException {
    final TrackRouteContainer queue = getContext().getQueue();
    final ControlType type = vehicle.getCategory();
    final String name = attributes.getValue("name");
    if (name != null) {
      final Accessory known = queue.findByName(name);
      // A named accessory that does not support the category is skipped, and the search falls
      // through to the slot rule.
      if (known != null && known.isSupported(type)) {
        vehicle.setPanel(known);
        return known;
      }
    }
    final int slot = XmlUtil.intAttribute(tag, attributes, "slot", 0);
    if (slot > 0) {
      // count advances only on supporting accessories. With a queue of A (supported), B (not
      // supported) and C (supported), slot 2 selects C.
      int count = 1;
      for (Accessory candidate : queue) {
        if (candidate.isSupported(type)) {
          if (count == slot) {
            vehicle.setPanel(candidate);
            return candidate;
          }
          count++;
        }
      }
    }
    if (defaultFirst) {
      for (Accessory candidate : queue) {
        if (candidate.isSupported(type)) {
          vehicle.setPanel(candidate);
          return candidate;
        }
      }
    }
    return null;
  }

  /**
   * Acts only when the vehicle has no interface yet. It sets the first supporting accessory in
   * queue order, and if none supports the category the vehicle keeps its null interface.
   */
  protected void assignDefaultVehicle(final InterfaceDevice vehicle) {
    final Accessory existing = vehicle.getInterface();
    if (existing == null) {
      final Iterable<Accessory> queue = getContext().getQueue();
      final ControlType type = vehicle.getCategory();
      for (Accessory accessory : queue) {
        if (accessory.isSupported(type)) {
          vehicle.setPanel(accessory);
          break;
        }
      }
    }
  }

  public final Block findAccessory(final String name) {
    return getContext().getBuffer().findByName(name);
  }

  public final TrainSection findAction(final String name) {
    return getContext().getRecorder().findByName(name);
  }

  public final Locomotive4 findBlock(final String name) {
    return getContext().getFilterSet().findByName(name);
  }

  protected final TransferTable parseTransferTableState(final String tag, final Attributes attributes) throws SAXException {
    return parseTransferTableStateAttr(tag, attributes, "state", TransferTable.EMPTY);
  }

  public final Booster findBooster(final String name) {
    return getContext().getMonitor().findByName(name);
  }

  protected final TransferTable parseTransferTableStateAttr(String tag,
                                             Attributes attributes, String name, TransferTable defaultState)
      throws SAXException {
    final int steps = XmlUtil.intAttribute(tag, attributes, name, 0);
    // As in parseShiftTableStateAttr, zero gives defaultState, and any other value loses its sign
    // before fromSigned.
    return steps == 0 ? defaultState : TransferTable.fromSigned(Math.abs(steps));
  }

  public final TrackPiece2 findCar(final String name) {
    return getContext().getStatus().findByName(name);
  }

  protected final SectionSpec parseSectionSpec(final String tag, final Attributes attributes) {
    return parseSectionSpecAttr(tag, attributes, "state", SectionSpec.NONE);
  }

  public final Locomotive2 findCarRoute(final String name) {
    return getContext().getCache().findByName(name);
  }

  protected final SectionSpec parseSectionSpecAttr(final String tag, final Attributes attributes,
                                                   final String attr, final SectionSpec defaultState) {
    return XmlUtil.enumAttributeOrDefault(tag, attributes, attr, defaultState);
  }

  public final LayoutEditor getContext() {
    // The LayoutEditor returned here is the source of every collection the find and assign methods
    // search.
    return context.getDisplay();
  }

  protected final TurntablePosition parseTurntablePosition(final String tag, final Attributes attributes) throws SAXException {
    return parseTurntablePositionAttr(tag, attributes, "state", TurntablePosition.NONE);
  }

  public final Signal3 findFeedback(final String name) {
    return getContext().getResources().findByName(name);
  }

  protected final TurntablePosition parseTurntablePositionAttr(final String tag, final Attributes attributes, final String name,
                                               final TurntablePosition defaultState) throws SAXException {
    final int steps = XmlUtil.intAttribute(tag, attributes, name, 0);
    // Unlike the shift-table and transfer-table parsers, the signed value is passed unchanged to
    // fromValue.
    return steps == 0 ? defaultState : TurntablePosition.fromValue(steps);
  }

  public final Accessory findInterface(final String name) {
    return getContext().getQueue().findByName(name);
  }

  /**
   * "duration" (default 0) is the default for both "min" and "max", and only min and max are
   * converted to seconds. For example, duration="500" with unit="ms" and no min or max gives 0.5 s
   * for both. "chance" defaults to 100.
   */
  public final WaitingChance parseTiming(String tag, Attributes attributes) throws SAXException {
    final DurationUnit second = DurationUnit.S;
    final DurationUnit unit = parseTimeUnit(tag, attributes, second);
    final float duration = XmlUtil.floatAttribute(tag, attributes, "duration", 0);

    final float minimum = unit.convertTo(second, XmlUtil.floatAttribute(tag, attributes, "min", duration));
    final float maximum = unit.convertTo(second, XmlUtil.floatAttribute(tag, attributes, "max", duration));
    final int chance = XmlUtil.intAttribute(tag, attributes, "chance", 100);
    final WaitPosition position = XmlUtil.enumAttributeOrDefault(tag, attributes, "position", WaitPosition.DEFAULT);

    return WaitingChance.of(chance, minimum, maximum, position);
  }

  public final Turnout findIntersection(final String name) {
    return getContext().getModel().findByName(name);
  }

  public final RailDevice findLane(final String name) {
    return getContext().getTracker().findByName(name);
  }

  public final Train findLocomotive(final String name) {
    return getContext().getRegistry().findByName(name);
  }

  /**
   * @return the file found
   */
  public PathName resolvePath(final FileType fileType, final String name) {
    // Default resolution relative to the root folder; but
    // search parent folder of known files folder if file starts with !/
    // and within layout folder if file is given as absolute path
    final FilePath path;
    String checked = name;
    // "!/img/a.png" is parsed as "img/a.png" under the parent of the folder the store knows for
    // this file type, or under ROOT when no such folder is known.
    if (checked.startsWith("!/")) {
      final FilePath knownFile = getContext().getStore().getPathSet().pathOf(fileType);
      final FilePath parent;
      if (knownFile != null) {
        parent = knownFile.getParent();
      } else {
        parent = FilePath.ROOT;
      }
      checked = checked.substring(2);
      path = FilePath.parseInto(parent, checked);
    } else if (checked.startsWith("~")) {
      // Backslashes become slashes and a leading "~/" is dropped. A name such as "~x" keeps its
      // "~" and is resolved under ROOT.
      checked = checked.replace('\\', '/');
      if (checked.startsWith("~/")) checked = checked.substring(2);
      path = FilePath.parseInto(FilePath.ROOT, checked);
    } else if (checked.startsWith("/") || checked.contains("\\")) {
      // Compared by plain string prefix with the path of the store's file. A match is cut off and
      // the rest is resolved from ROOT; any other absolute name is wrapped as is by
      // PathName.fromName, with no folder applied.
      final String parent = getContext().getStore().getFile().getPath();
      if (checked.startsWith(parent)) {
        checked = checked.substring(parent.length());
        path = FilePath.parseInto(FilePath.ROOT, checked);
      } else {
        return PathName.fromName(checked);
      }
    } else {
      path = FilePath.parseInto(FilePath.ROOT, checked);
    }
    return PathName.fromFolder(path);
  }
}
