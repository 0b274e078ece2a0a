/*
 * Turns a workspace into XML through one XmlWriter: writeTrainControl emits the whole
 * train-control document, and writeSwitchboards emits the boards alone. writeControlItems walks
 * the model's collections through writeSection and hands each item to its own private write
 * method. Conditions, action items, accessories and side-block trees are dispatched by instanceof
 * chains, where the first matching type wins. Every element follows one call pattern on the shared
 * writer: startTag, then attributes, then closeStartTag before children or closeEmptyTag when
 * there are none, and endTag. Optional values are dropped by null, NaN, zero or default checks,
 * and items refer to one another only by their name attributes.
 */
package app.layout.xml;

import app.archive.ReleaseInfo;
import app.archive.Version;
import app.board.item.BlockElement;
import app.board.item.Board;
import app.board.item.BoardItem;
import app.board.item.Direction;
import app.board.item.ItemSource;
import app.board.item.ItemSource2;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyStroke;
import app.layout.model2.SpeedProfile;
import app.layout.model2.ImageFile;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.TrainTimes;
import app.layout.model2.LayoutListener;
import app.layout.model2.SignalLookup;
import app.layout.model2.FeedbackDuo;
import app.layout.model2.CenterFeedback;
import app.layout.model2.DeviceInfo2;
import app.layout.model2.RollingStockType;
import app.layout.model2.LaneSpeeds;
import app.layout.model2.SpeedPosition;
import app.layout.model2.ActionItemList;
import app.layout.model2.AccessoryChangeEvent;
import app.layout.model2.AccessoryState5;
import app.layout.model2.ActionSource;
import app.layout.model2.Address2;
import app.layout.model2.BlockActiveElement;
import app.layout.model2.BlockActualElement;
import app.layout.model2.BoosterElement;
import app.layout.model2.CarFuelTracker;
import app.layout.model2.CarFunction;
import app.layout.model2.CarLaneState;
import app.layout.model2.CarPermission;
import app.layout.model2.CarRoute;
import app.layout.model2.CarShuntElement;
import app.layout.model2.CarType;
import app.layout.model2.ChangeType;
import app.layout.model2.CommandLineItem;
import app.layout.model2.CompositeCondition;
import app.layout.model2.ElementBase;
import app.layout.model2.FeedbackAction;
import app.layout.model2.FeedbackMode2;
import app.layout.model2.FunctionCommand;
import app.layout.model2.IdentifiedElement;
import app.layout.model2.IntersectionEvent;
import app.layout.model2.LaneSpeedState;
import app.layout.model2.LightItem;
import app.layout.model2.LocomotiveFunction;
import app.layout.model2.LocomotiveItem;
import app.layout.model2.LogicalOperator;
import app.layout.model2.Placed;
import app.layout.model2.ResourcePair;
import app.layout.model2.RouteDistance;
import app.layout.model2.SettingsItem;
import app.layout.model2.ShuntRoute;
import app.layout.model2.ShuntTrainRoute;
import app.layout.model2.StationStateKey;
import app.layout.model2.SystemAction;
import app.layout.model2.TimeCondition;
import app.layout.model2.TimeEvent;
import app.layout.model2.Timestamp;
import app.layout.model2.TrackElement;
import app.layout.model2.TrackPiece;
import app.layout.model2.TrackRouteState2;
import app.layout.model2.TrackStep;
import app.layout.model2.TrainBlockController;
import app.layout.model2.TrainRoute;
import app.layout.model2.TrainSection;
import app.layout.model2.TypedConnection;
import app.layout.model2.TypedElement;
import app.layout.model2.WagonFunctionState;
import app.layout.model2.AddressedValue;
import app.layout.model2.Configuration2;
import app.layout.model2.DirectedPoint;
import app.layout.model2.ActionSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.Address;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.BlockList;
import app.layout.model2.BlockPosition;
import app.layout.model2.BlockSideInfo;
import app.layout.model2.BlockSpeeds;
import app.layout.model2.BlockState;
import app.layout.model2.Booster;
import app.layout.model2.ContentState;
import app.layout.model2.DisplayMode;
import app.layout.model2.EventBus;
import app.layout.model2.ItemMarker;
import app.layout.model2.ConfigBinding;
import app.layout.model2.Connection;
import app.layout.model2.Connection2;
import app.layout.model2.ControlElement;
import app.layout.model2.ControlElementRoute;
import app.layout.model2.InterlockingState;
import app.layout.model2.ItemMappings;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.SideConnection;
import app.layout.model2.SlotList;
import app.layout.model2.StateMapping;
import app.layout.model2.FeedbackSet;
import app.layout.model2.LengthModel;
import app.layout.model2.StateLength;
import app.layout.model2.ControlType;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.RouteEntry;
import app.layout.model.NodeList;
import app.collect.immutable.BitEnumSet;
import app.layout.model2.BoosterLimits;
import app.layout.model2.LimitSet;
import app.layout.model2.QualityLimit;
import app.layout.model2.CarRoute2;
import app.layout.model2.CarRoute3;
import app.layout.model2.Controllable;
import app.layout.model2.CrossingLocation;
import app.layout.model2.Decoder;
import app.layout.model2.Defaults;
import app.layout.model2.Delay2;
import app.layout.model2.Delay;
import app.layout.model2.DeviceType;
import app.layout.model2.ElementId;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.Fuel;
import app.layout.model2.IntersectionEntry;
import app.layout.model2.IntersectionLanes;
import app.layout.model2.Junction2;
import app.layout.model2.Junction;
import app.layout.model2.LaneSideInfo;
import app.layout.model2.Layout;
import app.layout.model2.LayoutClock;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Locomotive2;
import app.layout.model2.Locomotive3;
import app.layout.model2.Locomotive4;
import app.layout.model2.Locomotive;
import app.layout.model2.MaintenanceTime;
import app.layout.model2.MassSimulation;
import app.layout.model2.NamedPinTable;
import app.layout.model2.ObjectType;
import app.layout.model2.Odometer;
import app.layout.model2.Platform;
import app.layout.model2.PropertyStore;
import app.layout.model2.RailDevice;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteElement;
import app.layout.model2.RouteItem;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteSettings;
import app.layout.model2.RouteView;
import app.layout.model2.Schedule;
import app.layout.model2.Section;
import app.layout.model2.SectionOptions;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.Signal3;
import app.layout.model2.Signal;
import app.layout.model2.SignalSource2;
import app.layout.model2.SignalSource;
import app.layout.model2.SortableObject;
import app.layout.model2.SpeedLimit;
import app.layout.model2.StationBlock;
import app.layout.model2.TimeConfig;
import app.layout.model2.TimeRange;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackKey;
import app.layout.model2.TrackLocation;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackPosition;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackRouteState;
import app.layout.model2.Train2;
import app.layout.model2.Train;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainController;
import app.layout.model2.TrainRoute2;
import app.layout.model2.TrainSequence;
import app.layout.model2.TrainType;
import app.layout.model2.Turnout;
import app.layout.model2.WaitingChance;
import app.layout.model2.Workspace;
import app.collect.immutable.DurationUnit;
import app.collect.immutable.LengthUnit;
import app.pathing.BlockSet;
import app.pathing.PathSet;
import app.pathing.SingleBlockSet;
import app.pathing.StationPath;
import app.collect.immutable.TimeFormat;
import app.model.Category;
import app.model.Scale;
import app.model.SpeedControl;
import app.net.DatagramTarget;
import app.net.FileTarget;
import app.net.Target;
import app.signal.CarList;
import app.signal.CarPosition;
import app.signal.LocomotiveRef;
import app.signal.TrainItemValue;
import app.signal.Vehicle;
import app.signal.Wagon;
import app.station.Accessory;
import app.station.BaseDecoder;
import app.station.Stateful;
import app.station.Protocol;
import app.station.slx.BusConfig;
import app.decoder.convert.SettingsBase;
import app.central.CanSettings;
import app.central.CentralSettings;
import app.p50x.BaseHandler;
import app.loco.DatabaseSettings;
import app.loco.DecoderSettings;
import app.loco.PrefixSettings;
import app.loco.RootSettings;
import app.loco.Z21Settings;
import app.brivomex.ib.AddressRange;
import app.brivomex.ib.CommandStationConfig;
import app.control.feedback.AbstractSizedController;
import app.control.feedback.BrarevanSettings;
import app.control.accessory.ProtocolSettings;
import app.net.framing.RmxConnection;
import app.brarevan.driver.Sx2DriverFactory;
import app.can.schnitte.CounterModule;
import app.cache2.UconSettings;
import app.nce.link.NceDriver;
import accessory.pm32.ChannelConfig;
import accessory.pm32.DeviceConfig;
import accessory.pm32.IntervalSettingBase;
import accessory.pm32.Om32Config;
import c.a.n.d.bus.BusLayout;
import calnevan.protocol.AccessoryFeatures;
import driver.v4.DsiSettings;
import privolin.turntable.TurntableFactory;
import loco.protocol.BrarevanAddress;
import loco.protocol.MotorolaAddress;
import loco.protocol.ProtocolType;
import app.station.ConnectionType;
import app.xml.XmlUtil;
import app.xml.XmlWriter;
import c.a.n.e.table.BoundNode;
import c.a.n.e.table.ChoiceGroup;
import c.a.n.e.table.Route;
import c.a.n.e.table.HashNode;
import c.a.n.e.table.KeyedNode;
import c.a.n.e.table.NodeSequence;
import c.a.n.e.table.ParamTable;
import c.a.n.e.table.SignalGroup;
import c.a.n.e.table.TrackNode;
import nl.gallafen.communication.serial.PortSettings;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Writes a layout as XML in the form the parsers of this package read: the whole
 * "train-control" document of a saved project (read by ControlXmlReader), and the
 * "switchboards" element alone (read by SwitchboardParser2, for the push to clients).
 * Items refer to each other by name, so every section is written after the sections its items
 * refer to, in the order ControlItemsHandler expects them.
 */
public final class ControlXmlWriter {

  /**
   * The one writer all methods append to. They share its open-element state, so a method that
   * opens an element and leaves it open, as writeTrigger does, relies on its caller to write the
   * matching endTag.
   */
  private final XmlWriter out;

  public ControlXmlWriter(XmlWriter out) {
    this.out = out;
  }

  /**
   * Writes {@code <tag name="..."/>} for a named model object, as the item parsers read it.
   *
   * @return true when something was written; a null object writes nothing
   */
  public static boolean writeNamedBlock(XmlWriter out, String tag, SortableObject obj) {
    // A null object writes nothing and returns false, so callers can test the result and fall back
    // to another form, as writeCarChoice does when no single car is set.
    if (obj == null) {
      return false;
    }
    out.startTag(tag);
    out.attribute("name", obj.getName());
    out.closeEmptyTag();
    return true;
  }

  /**
   * Writes a named accessory under the tag of its device type, e.g. {@code <turntable name="T1"/>}.
   *
   * @return true when something was written; a null accessory writes nothing
   */
  public static boolean writeNamedAccessory(XmlWriter out, Block accessory) {
    if (accessory == null) {
      return false;
    }
    // The tag comes from the accessory's DeviceType, the same element name writeAccessory gives it
    // in the accessories section and keyTarget gives a mapped key.
    return writeNamedBlock(out, deviceTag(accessory.getType()), accessory);
  }

  /**
   * The element name of an accessory kind: the lower-case constant with '-' for '_', so
   * TRANSFER_TABLE is "transfer-table".
   */
  private static String deviceTag(DeviceType type) {
    // Locale.ROOT keeps the lower-casing independent of the default locale, so a locale with its
    // own casing rules, such as Turkish, cannot change the letters of the tag.
    return type.name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  /**
   * An enum value as the parsers read it; null for null, so that the attribute is left out.
   */
  private static String lower(Enum<?> value) {
    return (value != null) ? XmlUtil.enumToLowerName(value) : null;
  }

  /**
   * Writes the project: version, the control items and the switchboards.
   */
  public void writeTrainControl(Workspace workspace) {
    // The children go in a fixed order: settings and clock, then control-items, whose names the
    // control-state and calibrate elements refer back to, and the switchboards last.
    out.startTag("train-control");
    ReleaseInfo release = workspace.getView();
    // A workspace without release info, or a release without a version, still writes
    // train-control, only without the version attribute.
    Version version = (release != null) ? release.getVersion() : null;
    if (version != null) {
      out.attribute("version", version.toBuildString());
    }
    out.closeStartTag();
    LayoutEditor editor = workspace.getTool();
    writeSettings(editor.getDisplay());
    writeClock(editor.getSchedule());
    writeControlItems(editor);
    writeControlState(editor);
    writeCalibrate(editor.getIterator());
    writeSwitchboards(workspace.getModel().getBoards());
    out.endTag("train-control");
  }

  /**
   * The layout settings as SettingsParser reads them: scale, options, the train gauge, speeds and
   * options, the car options and the comment.
   */
  private void writeSettings(Defaults settings) {
    if (settings == null) {
      return;
    }
    // Inside settings the order is scale, the layout options, then the train element with gauge,
    // speeds and train options, then the car options and finally the comment.
    out.startTagClosed("settings");
    Scale scale = settings.getColor();
    if (scale != null) {
      // Only the scale's ratio is stored, as a float element; a missing scale leaves the element
      // out.
      out.elementFloat("scale", scale.getRatio());
    }
    // Three option sets are written from one Defaults object: the layout options here, the train
    // options from getSignals() inside train, and the car options from getDirections() inside car.
    // Each lands inside the element it belongs to.
    writeOptions(settings.getStates());
    out.startTagClosed("train");
    Category gauge = settings.getRoute();
    if (gauge != null) {
      out.element("gauge", lower(gauge));
    }
    SpeedControl speeds = settings.getDetail();
    if (speeds != null) {
      out.startTag("speeds");
      out.attributeFloat("max", speeds.getMaximum());
      out.attributeFloat("expected-stop", speeds.getExpectedStop());
      out.attributeFloat("restricted", speeds.getRestricted());
      out.attributeFloat("brake", speeds.getBrake());
      out.attributeFloat("station", speeds.getStation());
      out.attributeFloat("shunt", speeds.getShunt());
      // The factor attribute takes the speed control's getDisplay() value, after the six speeds.
      out.attributeFloat("factor", speeds.getDisplay());
      out.closeEmptyTag();
    }
    writeOptions(settings.getSignals());
    out.endTag("train");
    out.startTagClosed("car");
    writeOptions(settings.getDirections());
    out.endTag("car");
    // The comment text is read from getName(); an empty string is left out just like a null one.
    String comment = settings.getName();
    if (comment != null && !comment.isEmpty()) {
      out.element("comment", comment);
    }
    out.endTag("settings");
  }

  /**
   * The layout clock as ClockParser reads it: day and time of the week, paused, and the time
   * configuration (speed factor and time range).
   */
  private void writeClock(RouteSettings clock) {
    if (clock == null) {
      return;
    }
    // The clock keeps a single count of seconds in the week; LayoutClock splits it into the day of
    // the week for the day attribute and the second within that day, which TimeFormat turns into
    // the time text.
    int secondOfWeek = clock.getTime();
    out.startTag("clock");
    out.attribute("day", lower(LayoutClock.dayOfWeek(secondOfWeek)));
    out.attribute("time", TimeFormat.formatSeconds(LayoutClock.secondOfDay(secondOfWeek)));
    out.attributeBoolean("paused", clock.isPaused());
    TimeConfig config = clock.getTimeConfig();
    // A missing or default time configuration closes clock as an empty element, so configuration
    // is written only when factor or range differ from the default.
    if (config == null || config.isDefault()) {
      out.closeEmptyTag();
      return;
    }
    out.closeStartTag();
    TimeRange range = config.getRange();
    out.startTag("configuration");
    // The range start and end are seconds, formatted by TimeFormat just like the clock time above.
    out.attributeInt("factor", config.getFactor());
    out.attribute("start", TimeFormat.formatSeconds(range.getStart()));
    out.attribute("end", TimeFormat.formatSeconds(range.getEnd()));
    out.closeEmptyTag();
    out.endTag("clock");
  }

  private void writeControlItems(LayoutEditor editor) {
    // Sections come in dependency order so each name already exists when a later section refers to
    // it: interfaces before the feedbacks, accessories and boosters that name them, blocks and
    // lanes before stations and routes, vehicles and train routes before trains, and actions last
    // since their items name almost every other kind.
    out.startTag("control-items");
    out.closeStartTag();
    // Each call writes the section tag with a count attribute and passes every item to the given
    // method; an empty collection still writes the section, with count 0.
    writeSection("interfaces", editor.getQueue(), this::writeInterface);
    writeSection("feedbacks", editor.getResources(), this::writeFeedback);
    writeSection("accessories", editor.getBuffer(), this::writeAccessory);
    writeSection("memory", editor.getIndex(), this::writeTrack);
    writeSection("boosters", editor.getMonitor(), this::writeBooster);
    writeSection("blocks", editor.getFilterSet(), this::writeBlock);
    writeSection("lanes", editor.getTracker(), this::writeLane);
    writeSection("intersections", editor.getModel(), this::writeIntersection);
    writeSection("stations", editor.getRoster(), this::writeStation);
    writeSection("train-types", editor.getHistory(), this::writeTrainType);
    writeSection("train-routes", editor.getTimetable(), this::writeTrainRoute);
    writeSection("locomotives", editor.getRegistry(), this::writeLocomotive);
    writeSection("wagons", editor.getSettings(), this::writeWagon);
    // a train's composition and routes refer to locomotives, wagons and train routes by name
    writeSection("trains", editor.getLayout(), this::writeTrain);
    writeSection("cars", editor.getStatus(), this::writeCar);
    writeSection("car-routes", editor.getCache(), this::writeCarRoute);
    writeSection("actions", editor.getRecorder(), this::writeAction);
    out.endTag("control-items");
  }

  /**
   * The speed measurement of locomotives and cars as CalibrateParser reads it; nothing while both
   * are unset or the default.
   */
  private void writeCalibrate(LayoutListener calibration) {
    // Both rolling-stock kinds are looked up before anything is written, because calibrate is left
    // out only when neither has a measurement of its own.
    SignalLookup locomotive = calibration.findState(RollingStockType.LOCOMOTIVE);
    SignalLookup car = calibration.findState(RollingStockType.CAR);
    // A measurement equal to FeedbackDuo.DEFAULT_DUO counts as unset here. Once one kind has a
    // real measurement, both kinds are written, so the other may appear with its default values.
    if ((locomotive == null || locomotive.equals(FeedbackDuo.DEFAULT_DUO))
        && (car == null || car.equals(FeedbackDuo.DEFAULT_DUO))) {
      return;
    }
    out.startTagClosed("calibrate");
    writeSpeedInfo("locomotive", locomotive);
    writeSpeedInfo("car", car);
    out.endTag("calibrate");
  }

  /**
   * One measurement, as SpeedInfoParser reads it: two feedbacks and their distances (cm), the
   * center feedback and the distances to it, or the measuring device of an interface.
   */
  private void writeSpeedInfo(String tag, SignalLookup info) {
    // A null measurement writes nothing, so calibrate may hold only a locomotive or only a car
    // element.
    if (info == null) {
      return;
    }
    out.startTagClosed(tag);
    out.startTag("speed-info");
    // The type attribute names the kind of measurement from createSource(), before the
    // kind-specific attributes.
    out.attribute("type", lower(info.createSource()));
    if (info instanceof FeedbackDuo) {
      FeedbackDuo duo = (FeedbackDuo) info;
      // The unit attribute records that the distances that follow are centimetres.
      out.attribute("unit", lower(LengthUnit.CM));
      // distance12 takes the duo's first weight and distance21 its second; the two feedbacks
      // follow as feedback1 and feedback2.
      out.attributeFloat("distance12", duo.getFirstWeight());
      out.attributeFloat("distance21", duo.getSecondWeight());
      out.closeStartTag();
      writeNamedBlock(out, "feedback1", duo.getFirst());
      writeNamedBlock(out, "feedback2", duo.getSecond());
    } else if (info instanceof CenterFeedback) {
      CenterFeedback center = (CenterFeedback) info;
      out.attribute("unit", lower(LengthUnit.CM));
      // For a center measurement the X offset goes to distanceC1 and the Y offset to distanceC2;
      // the start feedback is written as feedbackC, the middle as feedback1 and the end as
      // feedback2.
      out.attributeFloat("distanceC1", center.getOffsetX());
      out.attributeFloat("distanceC2", center.getOffsetY());
      out.closeStartTag();
      writeNamedBlock(out, "feedbackC", center.getStart());
      writeNamedBlock(out, "feedback1", center.getMiddle());
      writeNamedBlock(out, "feedback2", center.getEnd());
    } else {
      // Any lookup that is neither a duo nor a center is taken to be a DeviceInfo2: a measuring
      // device on an interface, written as an interface element with no feedbacks and no unit.
      DeviceInfo2 device = (DeviceInfo2) info;
      out.closeStartTag();
      out.startTag("interface");
      // A device without an interface still writes its address, so the interface element may carry
      // the address alone.
      if (device.getDevice() != null) {
        out.attribute("name", device.getDevice().getName());
      }
      out.attributeInt("address", device.getAddress());
      out.closeEmptyTag();
    }
    out.endTag("speed-info");
    out.endTag(tag);
  }

  /**
   * The run state as ControlStateHandler reads it: each block's trains (BlockParser4: state, side,
   * position, the active one, feedback and reserved items), the cars in the lanes, and the zombie
   * blocks.
   */
  private void writeControlState(LayoutEditor editor) {
    // The tag order here matters: blocks with their trains, then lanes with their cars, then the
    // zombie blocks wrapped in trains and zombies.
    out.startTagClosed("control-state");
    out.startTagClosed("blocks");
    for (Locomotive4 block : editor.getFilterSet()) {
      TrainSequence sequence = block.getSequence();
      // A block is skipped when it has no sequence, is a zombie, or has no active train; zombie
      // blocks are written in their own pass below.
      if (sequence == null || sequence.isZombie() || sequence.getActiveId() == null) {
        continue;
      }
      out.startTag("block");
      out.attribute("name", block.getName());
      // The count is the size of the sequence, written before the train children it counts.
      out.attributeInt("count", sequence.size());
      out.closeStartTag();
      // The active train is compared by reference, so only the assignment holding that same object
      // gets active="true".
      RollingStock active = sequence.getActiveId();
      sequence.forEach(assignment -> writeAssignment(assignment, assignment.getTrain() == active));
      out.endTag("block");
    }
    out.endTag("blocks");
    out.startTagClosed("lanes");
    for (RailDevice lane : editor.getTracker()) {
      writeLaneCars(lane);
    }
    out.endTag("lanes");
    // the parser reads the zombies inside trains (the end of zombies returns to the trains)
    out.startTagClosed("trains");
    out.startTagClosed("zombies");
    out.startTagClosed("blocks");
    // A second pass over the same blocks writes each zombie block by name, with no trains.
    for (Locomotive4 block : editor.getFilterSet()) {
      TrainSequence sequence = block.getSequence();
      if (sequence != null && sequence.isZombie()) {
        writeNamedBlock(out, "block", block);
      }
    }
    out.endTag("blocks");
    out.endTag("zombies");
    out.endTag("trains");
    out.endTag("control-state");
  }

  /**
   * The cars standing in a lane as LaneCarsParser reads them: direction, then each car with its
   * position, under its feedback where it has one.
   */
  private void writeLaneCars(RailDevice lane) {
    // A lane with no car list or no cars writes no lane element at all.
    CarList cars = lane.getPosition2();
    if (cars == null || cars.size() == 0) {
      return;
    }
    out.startTag("lane");
    out.attribute("name", lane.getName());
    out.attributeInt("count", cars.size());
    out.attribute("direction", lower(cars.getDirection()));
    out.closeStartTag();
    // A car with a feedback is wrapped in its own feedback element named after that feedback. Two
    // cars on the same feedback therefore give two feedback wrappers.
    for (CarPosition car : cars.getCars()) {
      Signal3 feedback = car.getFeedback();
      if (feedback != null) {
        out.startTag("feedback");
        out.attribute("name", feedback.getName());
        out.closeStartTag();
      }
      out.startTag("car");
      out.attribute("name", car.getCar().getName());
      // NaN marks an unknown position, and the attribute is then left out.
      if (!Float.isNaN(car.getPosition())) {
        out.attributeFloat("position", car.getPosition());
      }
      out.closeEmptyTag();
      if (feedback != null) {
        out.endTag("feedback");
      }
    }
    out.endTag("lane");
  }

  /**
   * Writes one train of a block's sequence: name, state, direction, position and the active flag
   * as attributes, then the feedback and the reserved accessory items as children.
   */
  private void writeAssignment(TrainAssignment assignment, boolean active) {
    out.startTag("train");
    out.attribute("name", assignment.getTrain().getName());
    out.attribute("state", lower(assignment.getState()));
    out.attribute("direction", lower(assignment.getDirection()));
    // The position comes from getSpeed(); NaN leaves the attribute out.
    float position = assignment.getSpeed();
    if (!Float.isNaN(position)) {
      out.attributeFloat("position", position);
    }
    if (active) {
      out.attributeBoolean("active", true);
    }
    Signal3 feedback = assignment.getFeedback();
    TrackRoute items = assignment.getItems();
    boolean hasItems = items != null && items.size() > 0;
    // With neither a feedback nor items the train is closed as an empty element; otherwise the
    // feedback, if any, comes before the items.
    if (feedback == null && !hasItems) {
      out.closeEmptyTag();
      return;
    }
    out.closeStartTag();
    // writeNamedBlock writes nothing for a null feedback, so a train with items alone gets only
    // the items element.
    writeNamedBlock(out, "feedback", feedback);
    if (hasItems) {
      writeAccessoryItems(items);
    }
    out.endTag("train");
  }

  /**
   * The count comes from items.size() before the loop, and each item goes to writeItem, which
   * writes that item's complete element.
   */
  private <T extends SortableObject> void writeSection(String tag,
      app.layout.model2.ElementCollection<T> items, Consumer<T> writeItem) {
    startSection(tag, items.size());
    for (T item : items) {
      writeItem.accept(item);
    }
    out.endTag(tag);
  }

  /**
   * The count attribute lets a reader size its list before the children arrive; the tag stays open
   * for the caller to end.
   */
  private void startSection(String tag, int count) {
    out.startTag(tag);
    out.attributeInt("count", count);
    out.closeStartTag();
  }

  /**
   * An item the parser reads from its name alone, with its description and comment.
   */
  private void writeNamedItem(String tag, PropertyStore<?, ?, ?> item) {
    // Opens the element with only its name, then writeTexts adds id, description and comment as
    // children.
    out.startTag(tag);
    out.attribute("name", item.getName());
    out.closeStartTag();
    writeTexts(item);
    out.endTag(tag);
  }

  /**
   * An action as ActionsParser reads it: name, active, texts, options, the condition and the items.
   */
  private void writeAction(TrainSection action) {
    out.startTag("action");
    out.attribute("name", action.getName());
    // Only an inactive action carries the active attribute, as false; an active one leaves it out.
    if (!action.isEnabled()) {
      out.attributeBoolean("active", false);
    }
    out.closeStartTag();
    writeTexts(action);
    writeOptions(action.getItems());
    ActionSource condition = action.getFirstElement();
    // Null and ActionSource.NONE both mean no condition, so no condition element is written.
    if (condition != null && condition != ActionSource.NONE) {
      out.startTagClosed("condition");
      // the parser's root group is an "or": its operands stand directly in the condition
      if (condition instanceof CompositeCondition
          && ((CompositeCondition) condition).getOperator() == LogicalOperator.OR) {
        ((CompositeCondition) condition).getItems().forEach(this::writeConditionItem);
      } else {
        // Any other root, an and-group included, is written as the single operand: an or of A and
        // B gives condition holding A and B directly, while an and of A and B gives condition
        // holding one and element with A and B.
        writeConditionItem(condition);
      }
      out.endTag("condition");
    }
    // The items come from getState() and are written after the condition.
    writeActionItems("items", action.getState());
    out.endTag("action");
  }

  /**
   * A list of action items (ItemsHandler), under the tag the parser gives it; nothing when empty.
   */
  private void writeActionItems(String tag, ActionItemList items) {
    // A null and an empty list write the same thing, nothing.
    if (items == null || items.isEmpty()) {
      return;
    }
    startSection(tag, items.size());
    // Each item goes through writeActionItem, which may write a delay element before the item and
    // skips items that have lost their element.
    items.forEach(this::writeActionItem);
    out.endTag(tag);
  }

  /**
   * One operand of a condition, as ConditionParser reads it: the groups (and, or, and the other
   * operators as "feedbacks"), time, feedback, accessory, booster, block, lane and fuel.
   */
  private void writeConditionItem(ActionSource condition) {
    // a disabled condition lost its element (or is empty): the parser could not read it back
    if (!condition.isEnabled()) {
      return;
    }
    // Groups recurse: every operand comes back through this method, so nested groups and disabled
    // operands are handled at every depth.
    if (condition instanceof CompositeCondition) {
      CompositeCondition group = (CompositeCondition) condition;
      LogicalOperator operator = group.getOperator();
      // and and or get their own tags; every other operator is written as feedbacks with an
      // operator attribute holding that operator's lower-case name.
      String tag = (operator == LogicalOperator.AND || operator == LogicalOperator.OR)
          ? lower(operator) : "feedbacks";
      out.startTag(tag);
      if (tag.equals("feedbacks")) {
        out.attribute("operator", lower(operator));
      }
      out.closeStartTag();
      group.getItems().forEach(this::writeConditionItem);
      out.endTag(tag);
    } else if (condition instanceof TimeCondition) {
      Timestamp time = ((TimeCondition) condition).getTime();
      out.startTag("time");
      // The days attribute is left out exactly when the time covers all days.
      if (!time.getSource().isAllDays()) {
        out.attribute("days", time.getSource().toShortString());
      }
      out.attributeInt("hours", time.getHour());
      out.attributeInt("minutes", time.getMinute());
      out.closeEmptyTag();
    } else if (condition instanceof FeedbackAction) {
      FeedbackAction feedback = (FeedbackAction) condition;
      ChangeType mode = feedback.getMode();
      out.startTag("feedback");
      out.attribute("name", feedback.getTarget().getName());
      // ON and OFF become a boolean: ON gives selected="true" and OFF selected="false"; every
      // other mode is written as change with the mode's numeric value.
      if (mode.getType() == FeedbackMode2.ON || mode.getType() == FeedbackMode2.OFF) {
        out.attributeBoolean("selected", mode.getType() == FeedbackMode2.ON);
      } else {
        out.attribute("change", lower(mode.getType()));
        out.attributeInt("value", mode.getValue());
      }
      out.closeEmptyTag();
    } else if (condition instanceof AccessoryState5) {
      Block accessory = ((AccessoryState5) condition).getTarget();
      // The accessory's own device tag names the element, and stateText gives its state: a
      // lower-case constant, or a table position by its step.
      out.startTag(deviceTag(accessory.getType()));
      out.attribute("name", accessory.getName());
      out.attribute("state", stateText(((AccessoryState5) condition).getState()));
      out.closeEmptyTag();
    } else if (condition instanceof BoosterElement) {
      out.startTag("booster");
      out.attribute("name", ((BoosterElement) condition).getTarget().getName());
      out.attribute("state", lower(((BoosterElement) condition).getState()));
      out.closeEmptyTag();
    } else if (condition instanceof TrainBlockController) {
      TrainBlockController block = (TrainBlockController) condition;
      // writeTrigger leaves the block element open so the train and train-type names can go
      // inside; the end tag is written here.
      writeTrigger("block", block);
      writeNamedBlock(out, "train", block.getTarget());
      writeNamedBlock(out, "train-type", block.getOwner());
      out.endTag("block");
    } else if (condition instanceof CarLaneState) {
      CarLaneState lane = (CarLaneState) condition;
      writeTrigger("lane", lane);
      // The car is written by name when set, otherwise as a car type; with neither, the lane
      // element has no car child.
      writeCarChoice(lane.getTarget(), lane.getRoute());
      out.endTag("lane");
    } else if (condition instanceof CarFuelTracker) {
      CarFuelTracker fuel = (CarFuelTracker) condition;
      out.startTag("fuel");
      // The percentage is the value of the fuel limit, followed by the car or car type as a child.
      out.attributeInt("percentage", fuel.getLimit().getValue());
      out.closeStartTag();
      writeCarChoice(fuel.getTarget(), fuel.getOwnerId());
      out.endTag("fuel");
    }
  }

  /**
   * The start of a block or lane condition: its name, side and the change it waits for.
   */
  private void writeTrigger(String tag, TrackPiece<?, ?> trigger) {
    // Leaves the element open; the caller writes the children and the end tag with the same tag
    // name.
    out.startTag(tag);
    out.attribute("name", trigger.getBinding().getName());
    out.attribute("side", lower(trigger.getKind2()));
    out.attribute("state", lower(trigger.getKind3()));
    out.closeStartTag();
  }

  /**
   * The car of a lane or fuel condition: one car by name, else a kind of car.
   */
  private void writeCarChoice(TrackPiece2 car, CarType type) {
    // The type is tried only when writeNamedBlock returns false for a null car. With neither a car
    // nor a type the condition has no car child.
    if (!writeNamedBlock(out, "car", car) && type != null) {
      out.startTag("car");
      out.attribute("type", lower(type));
      out.closeEmptyTag();
    }
  }

  /**
   * One item of an action, as ItemsHandler reads it. Its delay goes before it as a delay element
   * with the signed value (negative for a waiting delay), which the parser adds to the item.
   */
  private void writeActionItem(IdentifiedElement item) {
    // an item whose element was removed has no name left to write
    if (item.isOpen()) {
      return;
    }
    // A delay of 0 writes no delay element; any other value, negative or positive, is written as
    // its signed number.
    if (item.getId() != 0) {
      out.startTag("delay");
      out.attributeInt("value", item.getId());
      out.closeEmptyTag();
    }
    // The branches run in this order and the first matching type wins, so an item implementing
    // several of these types is written by the earliest branch.
    if (item instanceof FunctionCommand) {
      FunctionCommand<?> command = (FunctionCommand<?>) item;
      String vehicle = vehicleTag(item);
      // Train items use the bare tag; other vehicle kinds prefix theirs, so a locomotive function
      // becomes locomotive-function and a wagon function wagon-function.
      String tag = vehicle.equals("train") ? "function" : vehicle + "-function";
      TrackStep step = command.getStep();
      out.startTag(tag);
      out.attribute("id", step.getElementName());
      // The step's element name gives id, its direction gives state and its index gives duration.
      out.attribute("state", lower(step.getDirection()));
      out.attributeInt("duration", step.getIndex());
      out.closeStartTag();
      writeNamedBlock(out, vehicle, command.getOwner());
      out.endTag(tag);
    } else if (item instanceof TypedConnection) {
      TypedConnection<?> shunt = (TypedConnection<?>) item;
      String vehicle = vehicleTag(item);
      // The same prefix rule as for functions: shunt for a train, car-shunt for a car, and so on.
      String tag = vehicle.equals("train") ? "shunt" : vehicle + "-shunt";
      out.startTag(tag);
      out.attribute("action", lower(shunt.getConnector().getKind()));
      // A NaN connector speed leaves the value attribute out.
      if (!Float.isNaN(shunt.getConnector().getSpeed())) {
        out.attributeFloat("value", shunt.getConnector().getSpeed());
      }
      out.closeStartTag();
      writeNamedBlock(out, vehicle, shunt.getTarget());
      out.endTag(tag);
    } else if (item instanceof TypedElement) {
      Block accessory = ((TypedElement) item).getTarget();
      out.startTag(deviceTag(accessory.getType()));
      out.attribute("name", accessory.getName());
      out.attribute("state", stateText(((TypedElement) item).getType3()));
      out.closeEmptyTag();
    } else if (item instanceof LightItem) {
      RouteDistance light = ((LightItem) item).getConfig();
      out.startTag("light");
      out.attribute("name", ((LightItem) item).getTarget().getName());
      out.attribute("state", stateText(light.getKind()));
      out.attributeFloat("duration", light.getSeconds());
      out.closeEmptyTag();
    } else if (item instanceof AccessoryChangeEvent) {
      writeNamedBlock(out, "accessory", ((AccessoryChangeEvent) item).getTarget());
    } else if (item instanceof SystemAction) {
      out.startTag("system");
      // The target of a system action is cast to Enum to get its lower-case name.
      out.attribute("action", lower((Enum<?>) ((SystemAction) item).getTarget()));
      out.closeEmptyTag();
    } else if (item instanceof TimeEvent) {
      Address2 time = ((TimeEvent) item).getTime();
      out.startTag("time");
      out.attribute("day", lower(time.getType()));
      // The day goes as the lower-case type, and only the second within the day of the time's
      // index is formatted into value.
      out.attribute("value", TimeFormat.formatSeconds(LayoutClock.secondOfDay(time.getIndex())));
      out.closeEmptyTag();
    } else if (item instanceof CommandLineItem) {
      out.element("command", ((CommandLineItem) item).getCommand());
    } else if (item instanceof TrackRouteState2) {
      // writeNamedState writes nothing for a null target, so an item of these kinds without a
      // target leaves no element.
      writeNamedState("track", ((TrackRouteState2) item).getTarget(),
          ((TrackRouteState2) item).getRouteNode());
    } else if (item instanceof StationStateKey) {
      writeNamedState("station", ((StationStateKey) item).getTarget(),
          ((StationStateKey) item).getStation());
    } else if (item instanceof IntersectionEvent) {
      writeNamedState("intersection", ((IntersectionEvent) item).getTarget(),
          ((IntersectionEvent) item).getState());
    } else if (item instanceof ElementBase) {
      // ElementBase items other than BlockActualElement are written as lanes, so block-actual and
      // lane-actual are the only two tags this branch gives.
      String place = item instanceof BlockActualElement ? "block" : "lane";
      out.startTagClosed(place + "-actual");
      writeNamedBlock(out, place, ((ElementBase<?>) item).getTarget());
      out.endTag(place + "-actual");
    } else if (item instanceof SettingsItem) {
      // The same block-or-lane choice as above; the active value from the item's settings is an
      // attribute of the element.
      String place = item instanceof BlockActiveElement ? "block" : "lane";
      out.startTag(place + "-active");
      out.attributeBoolean("value", ((SettingsItem<?>) item).getSettings().isActive());
      out.closeStartTag();
      writeNamedBlock(out, place, ((SettingsItem<?>) item).getTarget());
      out.endTag(place + "-active");
    } else if (item instanceof LaneSpeedState) {
      out.startTag("lane-speed");
      // The lane speed is written in km/h from the tracker.
      out.attributeFloat("value", ((LaneSpeedState) item).getTracker().getKmh());
      out.closeStartTag();
      writeNamedBlock(out, "lane", ((LaneSpeedState) item).getTarget());
      out.endTag("lane-speed");
    } else if (item instanceof ResourcePair) {
      ResourcePair<?, ?> route = (ResourcePair<?, ?>) item;
      // CarRoute items become car-route; every other ResourcePair becomes train-route, and only a
      // TrainRoute adds a train-type child before the vehicle.
      String vehicle = item instanceof CarRoute ? "car" : "train";
      out.startTag(vehicle + "-route");
      // A route item without a secondary object leaves the name out and still writes its action.
      if (route.getSecondary() != null) {
        out.attribute("name", route.getSecondary().getName());
      }
      out.attribute("action", lower(route.getHolder()));
      out.closeStartTag();
      if (item instanceof TrainRoute) {
        writeNamedBlock(out, "train-type", ((TrainRoute) item).getDetails());
      }
      writeNamedBlock(out, vehicle, route.getTarget());
      out.endTag(vehicle + "-route");
    } else if (item instanceof Placed) {
      Placed placed = (Placed) item;
      // ShuntTrainRoute placements become shunt-block, every other Placed item route-block.
      String tag = (item instanceof ShuntTrainRoute) ? "shunt-block" : "route-block";
      out.startTag(tag);
      if (placed.getSection() != null) {
        out.attribute("name", placed.getSection().getName());
      }
      out.attribute("side", lower(placed.getSide()));
      out.attribute("control", lower(placed.getPlacement()));
      out.closeStartTag();
      writeNamedBlock(out, "train", placed.getTarget());
      out.endTag(tag);
    } else if (item instanceof TrackElement) {
      TrackElement<?, ?> permission = (TrackElement<?, ?>) item;
      // A CarPermission names a car and a lane; every other permission names a train and a block.
      boolean car = item instanceof CarPermission;
      String tag = car ? "car-permission" : "train-permission";
      out.startTag(tag);
      out.attribute("action", lower(permission.getAnchor()));
      out.closeStartTag();
      writeNamedBlock(out, car ? "car" : "train", permission.getTarget());
      writeNamedBlock(out, car ? "lane" : "block", permission.getSection());
      out.endTag(tag);
    }
  }

  /**
   * The vehicle kind of a function or shunt item, by the prefix its tag carries.
   */
  private static String vehicleTag(IdentifiedElement item) {
    // Items of no listed kind fall back to train, which makes the caller use the unprefixed tag.
    if (item instanceof LocomotiveFunction || item instanceof LocomotiveItem) {
      return "locomotive";
    } else if (item instanceof WagonFunctionState || item instanceof ShuntRoute) {
      return "wagon";
    } else if (item instanceof CarFunction || item instanceof CarShuntElement) {
      return "car";
    }
    return "train";
  }

  /**
   * {@code <tag name="..." state="..."/>} for a named item and the state an action gives it.
   */
  private void writeNamedState(String tag, SortableObject target, Enum<?> state) {
    if (target == null) {
      return;
    }
    out.startTag(tag);
    out.attribute("name", target.getName());
    out.attribute("state", lower(state));
    out.closeEmptyTag();
  }

  private void writeStation(app.layout.model2.Accessory station) {
    out.startTag("station");
    out.attribute("name", station.getName());
    // The station's type and its selection mode go as attributes before the texts, options and
    // blocks.
    out.attribute("type", lower(station.getStationType()));
    out.attribute("selection", lower(station.getDecoder()));
    out.closeStartTag();
    writeTexts(station);
    writeOptions(station.getItems());
    BlockList blocks = station.getGroup();
    // A station with no blocks writes no blocks element at all.
    if (blocks != null && blocks.count() > 0) {
      startSection("blocks", blocks.count());
      for (StationBlock block : blocks) {
        out.startTag("block");
        // Each block gets the same name and side attributes as a route-item block, followed by its
        // track, shuttle and pass counts.
        writeConnectionAttributes(block.getStation());
        out.attributeInt("track", block.getTrack());
        out.attributeInt("shuttle", block.getShuttle());
        out.attributeInt("pass", block.getPass());
        // wait takes isExtra() and length takes isFlagged().
        out.attributeBoolean("wait", block.isExtra());
        out.attributeBoolean("length", block.isFlagged());
        out.closeEmptyTag();
      }
      out.endTag("blocks");
    }
    out.endTag("station");
  }

  private void writeInterface(Accessory station) {
    // The children follow in this order: texts, image, connection, control types, accessory,
    // options, feedback delay, nodes and then the elements of the interface type.
    out.startTag("interface");
    out.attribute("type", lower(station.getType()));
    out.attribute("name", station.getName());
    out.attributeBoolean("active", station.isEnabled());
    out.closeStartTag();
    writeTexts(station);
    writeImage(station.getImage());
    // The form of the connection element comes from the transport of the interface type, not from
    // the connection object alone.
    writeConnection(station.getType().getTransport(), station.getConnection(), station.getTimeout());
    BitEnumSet<ControlType> control = station.getControlTypes();
    // A null set writes nothing, while an empty set still writes an empty control element.
    if (control != null) {
      out.startTagClosed("control");
      for (ControlType type : control) {
        out.element("type", lower(type));
      }
      out.endTag("control");
    }
    BitEnumSet<InterfaceFlags> options = station.getItems();
    // The accessory protocol and switching time are written for every interface.
    out.startTag("accessory");
    out.attribute("protocol", lower(station.getAccessoryProtocol()));
    out.attributeInt("switching-time", station.getSwitchTime());
    out.closeEmptyTag();
    // after "accessory": the parser takes the options of the element it reads last
    if (options != null && !options.equals(Accessory.OPTIONS_TYPE)) {
      // Options equal to Accessory.OPTIONS_TYPE count as the default and are left out.
      out.startTagClosed("options");
      for (InterfaceFlags option : options) {
        out.element("option", lower(option));
      }
      out.endTag("options");
    }
    Delay delay = station.getFeedbackDelay();
    // Delay.NO_DELAY counts as the default and writes nothing.
    if (delay != null && !delay.equals(Delay.NO_DELAY)) {
      out.startTag("feedback-delay");
      out.attributeInt("on", delay.getOn());
      out.attributeInt("off", delay.getOff());
      out.closeEmptyTag();
    }
    writeNodes(station.getNodes());
    writeInterfaceSettings(station);
    out.endTag("interface");
  }

  /**
   * The elements of one kind of command station, each with the values its branch of
   * InterfaceXmlHandler.readCommandStationElement reads, from the settings of the interface's
   * behaviour.
   */
  private void writeInterfaceSettings(Accessory station) {
    // The behaviour object is cast to the settings class of the interface type, so the behaviour's
    // class has to match the type; each case writes only the elements of that kind.
    Object settings = station.getBehavior();
    switch (station.getType()) {
      case MARKLIN:
        // MARKLIN writes the transmission interval and, as the feedback interval, the event
        // interval.
        writeSetting("transmission", "interval", ((CanSettings) settings).getTransmissionInterval());
        writeSetting("feedback", "interval", ((CanSettings) settings).getEventInterval());
        break;
      case MC2:
      case RAPTOR:
      case INTELLIBOX:
      case TWINCENTER:
      case TAMS:
      case OPEN_DCC:
      case MRDIRECT: {
        // These kinds share the BaseHandler form: the feedback interval, the new-functions flag,
        // and the s88 counts only when the handler is also Stateful.
        BaseHandler handler = (BaseHandler) settings;
        writeSetting("feedback", "interval", handler.getTimeout2());
        out.startTag("protocol");
        out.attributeBoolean("new-functions", handler.isFlagSet());
        out.closeEmptyTag();
        if (handler instanceof Stateful) {
          writeCounts(((Stateful) handler).getState());
        }
        break;
      }
      case ECOS:
      case SYSTEMS: {
        SettingsBase cs2 = (SettingsBase) settings;
        // The synchronization flags come first, then the s88 base module.
        out.startTag("synchronization");
        out.attributeBoolean("reset-locomotives", cs2.isResetLocs());
        out.attributeBoolean("reset-accessories", cs2.isResetAccessories());
        out.attributeBoolean("switch-accessories-on-address", cs2.isSwitchOnAddress());
        out.closeEmptyTag();
        writeSetting("s88-modules", "base", cs2.getBaseModule());
        break;
      }
      case CS2: {
        CentralSettings cs2 = (CentralSettings) settings;
        writeSetting("channel", "interval", cs2.getChannelInterval());
        out.startTag("locomotive");
        // long-address-offset takes getMaxAddress(), followed by the s88 module count and CAN id
        // of the feedback.
        out.attributeInt("long-address-offset", cs2.getMaxAddress());
        out.attributeBoolean("import", cs2.isImportLocs());
        out.closeEmptyTag();
        out.startTag("feedback");
        out.attributeInt("s88-module-count", cs2.getS88ModuleCount());
        out.attributeInt("can-id", cs2.getCanFeedbackId());
        out.closeEmptyTag();
        break;
      }
      case LENZ:
      case LENZ_USB:
      case LENZ_IP:
      case HORNBY: {
        PrefixSettings prefix = (PrefixSettings) settings;
        writeSetting("locomotive", "interval", prefix.getLocPollingInterval());
        out.startTag("protocol");
        out.attributeBoolean("new-functions", prefix.getNewFunctions());
        // invert-accessory-output takes isCompactState(), the same source writeAccessoryOptions
        // uses.
        out.attributeBoolean("invert-accessory-output", prefix.isCompactState());
        out.closeEmptyTag();
        break;
      }
      case ROCO:
        writeSetting("locomotive", "interval", ((DecoderSettings) settings).getLocPollingInterval());
        // ROCO and S88_XPRESSNET_LI write the same polling interval and accessory options; only
        // the latter adds the s88 base module.
        writeAccessoryOptions((BaseDecoder) settings);
        break;
      case S88_XPRESSNET_LI:
        writeSetting("locomotive", "interval", ((Z21Settings) settings).getLocPollingInterval());
        writeAccessoryOptions((BaseDecoder) settings);
        writeSetting("s88-modules", "base", ((Z21Settings) settings).getBaseModule());
        break;
      case Z21: {
        RootSettings z21 = (RootSettings) settings;
        writeSetting("channel", "interval", z21.getEventInterval());
        writeAccessoryOptions((BaseDecoder) settings);
        out.startTag("feedback");
        // The Z21 feedback element gets its report-address from writeAddressRange before it is
        // closed, and only when that range is non-empty.
        out.attributeBoolean("polarity", z21.isRailComPolarityAvailable());
        writeAddressRange(z21.getFeedbackAddress());
        out.closeEmptyTag();
        break;
      }
      case MOBASBS: {
        DatabaseSettings database = (DatabaseSettings) settings;
        out.startTag("protocol");
        out.attributeBoolean("prefixed", database.isPrefix());
        out.attributeBoolean("import", database.isImportLocs());
        out.attributeBoolean("store-back", database.isStoreBack());
        out.attributeBoolean("new-functions", database.getNewFunctions());
        out.attributeBoolean("invert-accessory-output", database.isCompactState());
        out.closeEmptyTag();
        break;
      }
      case BRIVOMEX:
      case BRIVOMEX_MC:
      case BRIVOMEX_TCP:
      case BRIVOMEX_SERVER:
      case INTELLIBOX_USB:
      case DR5000_USB: {
        CommandStationConfig config = (CommandStationConfig) settings;
        out.startTag("protocol");
        // These kinds share one CommandStationConfig form: the protocol flags and switch
        // acknowledgement, then the feedback polarity and report address.
        out.attributeBoolean("virtual", config.isVirtual());
        out.attributeBoolean("new-functions", config.newFunctionsEnabled());
        out.attributeInt("switch-acknowledgement", config.getSwitchAcknowledgement());
        out.closeEmptyTag();
        out.startTag("feedback");
        out.attributeBoolean("polarity", config.hasRailComPolarity());
        writeAddressRange(config.getFeedbackReportAddress());
        out.closeEmptyTag();
        break;
      }
      case BRAREVAN:
        writeSetting("event", "interval", ((BrarevanSettings) settings).getEventInterval());
        // BRAREVAN writes the event interval and the virtual flag.
        writeVirtual((AbstractSizedController) settings);
        break;
      case RSLX:
      case ZS1:
        // RSLX and ZS1 pass count 0, so the bus element has no count attribute; MUET passes its
        // bus count.
        writeBus((BusConfig) settings, 0);
        writeVirtual((AbstractSizedController) settings);
        break;
      case MUET:
        writeBus((BusConfig) settings, ((BusLayout) settings).getBusCount());
        writeVirtual((AbstractSizedController) settings);
        break;
      case RMX:
      case RMX_NET: {
        RmxConnection rmx = (RmxConnection) settings;
        out.startTag("locomotive");
        out.attributeInt("long-address-offset", rmx.getMaxAddress());
        out.attributeBoolean("import", rmx.isImportLocs());
        out.closeEmptyTag();
        break;
      }
      case FCC: {
        // The class is named in full because the imported ChannelConfig is the accessory.pm32 one.
        app.protocol.fcc.ChannelConfig fcc = (app.protocol.fcc.ChannelConfig) settings;
        out.startTag("bus");
        out.attributeInt("accessory", fcc.getAccessoryBus());
        out.attributeInt("feedback", fcc.getFeedbackBus());
        out.closeEmptyTag();
        writeSetting("event", "interval", fcc.getEventInterval());
        writeSetting("locomotive", "long-address-offset", fcc.getLongAddressOffset());
        out.startTag("protocol");
        out.attributeBoolean("new-functions", fcc.isNewFunctions());
        out.closeEmptyTag();
        break;
      }
      case ZS2: {
        Sx2DriverFactory sx2 = (Sx2DriverFactory) settings;
        out.startTag("bus");
        out.attributeInt("accessory", sx2.getAccessoryBus());
        out.attributeInt("feedback", sx2.getFeedbackBus());
        out.closeEmptyTag();
        writeSetting("locomotive", "long-address-offset", sx2.getLongAddressOffset());
        break;
      }
      case DINAMO: {
        DeviceConfig dinamo = (DeviceConfig) settings;
        // DINAMO writes five one-attribute settings and then the two polarity flags together in
        // one element.
        writeSetting("transmission", "interval", dinamo.getTransmissionInterval());
        writeSetting("locomotive", "long-address-offset", dinamo.getLongAddressOffset());
        writeSetting("hfi", "level", dinamo.getHfiLevel());
        writeSetting("flash", "period", dinamo.getFlashPeriod());
        writeSetting("queue", "count", dinamo.getMaximumQueueCount());
        out.startTag("polarity");
        out.attributeBoolean("invert", dinamo.isInvertPolarity());
        out.attributeBoolean("dc-3-rail", dinamo.isDc3Rail());
        out.closeEmptyTag();
        break;
      }
      case UCCI:
        // UCCI reads its interval and its queue count through two different casts of the same
        // settings object.
        writeSetting("transmission", "interval", ((IntervalSettingBase) settings).getTransmissionInterval());
        writeSetting("queue", "count", ((DeviceConfig) settings).getMaximumQueueCount());
        break;
      case DRADANIX:
      case PM32:
        writeSetting("transmission", "interval", ((IntervalSettingBase) settings).getTransmissionInterval());
        break;
      case OM32:
        writeSetting("queue", "count", ((Om32Config) settings).getMaximumQueueCount());
        break;
      case OC32:
        writeSetting("transmission", "interval", ((IntervalSettingBase) settings).getTransmissionInterval());
        writeSetting("queue", "count", ((ChannelConfig) settings).getMaximumQueueCount());
        writeSetting("channel", "nr", ((ChannelConfig) settings).getChannel());
        break;
      case DTC:
        // DTC writes only its polarity offset.
        writeSetting("polarity", "offset", ((TurntableFactory) settings).getPolarityOffset());
        break;
      case DSI2:
        writeSetting("locomotive", "long-address-offset", ((BaseDecoder) settings).getMaxAddress());
        writeSetting("device", "nr", ((DsiSettings) settings).getDeviceNumber());
        break;
      case CDB_CC: {
        CounterModule counter = (CounterModule) settings;
        writeSetting("channel", "interval", counter.getChannelInterval());
        writeSetting("locomotive", "long-address-offset", counter.getMaxAddress());
        // readCounter() supplies the mfx counter value.
        writeSetting("mfx", "counter", counter.readCounter());
        writeSetting("feedback", "can-id", counter.getCanFeedbackId());
        break;
      }
      case HSI88:
      case HSI88_USB:
      case UCON_S88:
        // These s88 kinds write only their module counts, and nothing when the state is null.
        writeCounts(((Stateful) settings).getState());
        break;
      case UCON_MANAGER:
        writeSetting("channel", "interval", ((UconSettings) settings).getEventInterval());
        writeSetting("locomotive", "long-address-offset", ((BaseDecoder) settings).getMaxAddress());
        // The protocols list comes before the accessory options.
        writeProtocols(((UconSettings) settings).getProtocols());
        writeAccessoryOptions((BaseDecoder) settings);
        break;
      case CALNEVAN: {
        // CALNEVAN reads the address offset and accessory options through BaseDecoder, and the
        // queue count and receiver port through AccessoryFeatures.
        AccessoryFeatures features = (AccessoryFeatures) settings;
        writeSetting("locomotive", "long-address-offset", ((BaseDecoder) settings).getMaxAddress());
        writeAccessoryOptions((BaseDecoder) settings);
        writeSetting("queue", "count", features.getMaximumQueueCount());
        writeSetting("receiver", "port", features.getReceiver());
        break;
      }
      case MX10S:
      case MX10N:
        writeSetting("locomotive", "long-address-offset", ((BaseDecoder) settings).getMaxAddress());
        out.startTag("protocol");
        out.attributeBoolean("accessory-offset", ((BaseDecoder) settings).isOffsetAddressing());
        out.closeEmptyTag();
        break;
      case NCE:
        writeSetting("locomotive", "long-address-offset", ((BaseDecoder) settings).getMaxAddress());
        writeAccessoryOptions((BaseDecoder) settings);
        writeSetting("feedback", "interval", ((NceDriver) settings).getEventInterval());
        break;
      case ZALSARA:
        writeSetting("locomotive", "long-address-offset", ((BaseDecoder) settings).getMaxAddress());
        writeAccessoryOptions((BaseDecoder) settings);
        break;
      case LODI_RE:
        writeSetting("channel", "interval", ((ProtocolSettings) settings).getEventInterval());
        writeSetting("locomotive", "long-address-offset", ((BaseDecoder) settings).getMaxAddress());
        writeProtocols(((ProtocolSettings) settings).getProtocols());
        writeAccessoryOptions((BaseDecoder) settings);
        break;
      default:
        // the other kinds have no elements of their own
        break;
    }
  }

  /**
   * Writes a one-attribute empty element; writeSetting("queue", "count", 16) gives an empty queue
   * element with count 16.
   */
  private void writeSetting(String tag, String attribute, int value) {
    out.startTag(tag);
    out.attributeInt(attribute, value);
    out.closeEmptyTag();
  }

  /**
   * The accessory options of a BaseDecoder ("protocol"), as readAccessoryOptions reads them.
   */
  private void writeAccessoryOptions(BaseDecoder decoder) {
    out.startTag("protocol");
    // accessory-offset takes isOffsetAddressing() and invert-accessory-output isCompactState().
    out.attributeBoolean("accessory-offset", decoder.isOffsetAddressing());
    out.attributeBoolean("invert-accessory-output", decoder.isCompactState());
    out.closeEmptyTag();
  }

  private void writeVirtual(AbstractSizedController controller) {
    out.startTag("protocol");
    out.attributeBoolean("virtual", controller.isVirtual());
    out.closeEmptyTag();
  }

  /**
   * The bus numbers; {@code count} is the bus count where the kind has several buses, else 0.
   */
  private void writeBus(BusConfig bus, int count) {
    out.startTag("bus");
    // A count of 0 or less leaves the attribute out; the accessory and feedback buses and the
    // extra-channels flag are always written.
    if (count > 0) {
      out.attributeInt("count", count);
    }
    out.attributeInt("accessory", bus.getAccessoryBus());
    out.attributeInt("feedback", bus.getFeedbackBus());
    out.attributeBoolean("extra-channels", bus.hasExtraChannels());
    out.closeEmptyTag();
  }

  private void writeAddressRange(AddressRange range) {
    // Adds an attribute to the element the caller has open, so it has to run before that element
    // is closed; a null or empty range adds nothing.
    if (range != null && !range.isEmpty()) {
      out.attribute("report-address", range.format());
    }
  }

  /**
   * The module counts of an s88 bus in the counts form of readCounts.
   */
  private void writeCounts(driver.v4.FeedbackSet counts) {
    if (counts == null) {
      return;
    }
    out.startTag("s88-modules");
    // counts gives the number of buses, then one countN attribute per bus numbered from 1: two
    // buses with 4 and 2 modules give counts="2" count1="4" count2="2".
    out.attributeInt("counts", counts.getCount());
    for (int i = 0; i < counts.getCount(); i++) {
      out.attributeInt("count" + (i + 1), counts.getFeedback(i));
    }
    out.closeEmptyTag();
  }

  private void writeProtocols(ImmutableList<Protocol> protocols) {
    // A null list writes nothing, while an empty list writes an empty protocols element.
    if (protocols == null) {
      return;
    }
    out.startTagClosed("protocols");
    for (Protocol protocol : protocols) {
      out.element("protocol", lower(protocol));
    }
    out.endTag("protocols");
  }

  /**
   * The nodes of an interface as NodesParser reads them: type, ports and the texts of each.
   */
  private void writeNodes(NodeList nodes) {
    // A null or empty node list writes no nodes element.
    if (nodes == null || nodes.isEmpty()) {
      return;
    }
    startSection("nodes", nodes.size());
    for (RouteEntry node : nodes) {
      out.startTag("node");
      out.attribute("type", lower(node.getStatus()));
      out.attributeInt("ports", node.getRank());
      out.closeStartTag();
      // The key goes in as text from toHexString(""); the description element takes getName() and
      // the comment element getDescription(), each only when non-empty.
      out.element("id", node.getKey().toHexString(""));
      if (node.getName() != null && !node.getName().isEmpty()) {
        out.element("description", node.getName());
      }
      if (node.getDescription() != null && !node.getDescription().isEmpty()) {
        out.element("comment", node.getDescription());
      }
      out.endTag("node");
    }
    out.endTag("nodes");
  }

  /**
   * The connection element depends on the transport of the interface type, as the parser
   * decides it; a connection that does not match the transport is left out.
   */
  private void writeConnection(ConnectionType transport, Target target, int timeout) {
    // A serial transport needs PortSettings and a file transport a FileTarget; any other transport
    // with a DatagramTarget becomes multicast, datagram or socket, and every other combination
    // writes nothing.
    if (transport.isSerial() && target instanceof PortSettings) {
      PortSettings port = (PortSettings) target;
      out.startTag("serial");
      out.attribute("port", port.getName());
      out.attribute("type", lower(port.getType()));
      out.attributeInt("baudrate", port.getBaudRate().getValue());
      out.attributeInt("databits", port.getDataBits().getValue());
      out.attributeInt("stopbits", port.getStopBits().getValue());
      out.attribute("parity", lower(port.getParity()));
      out.attribute("flowcontrol", lower(port.getFlowControl()));
      out.attributeInt("timeout", timeout);
      out.closeEmptyTag();
    } else if (transport.isFile() && target instanceof FileTarget) {
      out.startTag("file");
      out.attribute("name", ((FileTarget) target).getName());
      out.closeEmptyTag();
    } else if (target instanceof DatagramTarget) {
      DatagramTarget net = (DatagramTarget) target;
      if (transport.isMulticast()) {
        out.startTag("multicast");
        out.attribute("host", net.getHost());
        out.attribute("network-intf", net.getScope());
        out.attributeInt("port", net.getPort());
      } else if (transport == ConnectionType.DATAGRAM) {
        out.startTag("datagram");
        out.attribute("host", net.getHost());
        out.attributeInt("send-port", net.getPort());
        // receive-port takes getFlags() of the datagram target.
        out.attributeInt("receive-port", net.getFlags());
      } else if (transport == ConnectionType.SOCKET) {
        out.startTag("socket");
        out.attribute("host", net.getHost());
        out.attributeInt("port", net.getPort());
      } else {
        // A DatagramTarget on any other transport returns before timeout is added, so no element
        // is left half open.
        return;
      }
      out.attributeInt("timeout", timeout);
      out.closeEmptyTag();
    }
  }

  /**
   * The identifier, description and comment of an item as child elements, when they are set.
   */
  private void writeTexts(PropertyStore<?, ?, ?> item) {
    // The id is written only when set; description and comment only when non-null and non-empty.
    Address3 id = item.getId();
    if (id != null && id.isSet()) {
      if (item instanceof RouteView) {
        // a vehicle's plain short id would be read as its command-station id (DecoderAwareParser)
        out.startTag("id");
        out.attribute("type", "module");
        out.closeStartTag();
        out.text(id.toHexString(""));
        out.endTag("id");
      } else {
        out.element("id", id.toHexString(""));
      }
    }
    String description = item.getDescription();
    if (description != null && !description.isEmpty()) {
      out.element("description", description);
    }
    String comment = item.getComment();
    if (comment != null && !comment.isEmpty()) {
      out.element("comment", comment);
    }
  }

  /**
   * The interface an item is assigned to, {@code <interface name="..." address="..."/>}; where the
   * parser reads them ({@code chained}), {@code <address>} elements follow for the further
   * addresses of the chain. Nothing is written without interface and address.
   */
  private void writeAssignedInterface(Accessory station, AddressChain addresses, boolean chained) {
    // The interface element is written when either the station or the address is present; each
    // attribute is added only for the part that exists.
    if (station == null && addresses == null) {
      return;
    }
    out.startTag("interface");
    if (station != null) {
      out.attribute("name", station.getName());
    }
    if (addresses != null) {
      out.attributeInt("address", addresses.getAddress());
    }
    out.closeStartTag();
    // Only with chained set are the addresses after the first written, each as an address element:
    // a chain 5, 6, 7 gives address="5" with address elements 6 and 7 inside.
    AddressChain more = (chained && addresses != null) ? addresses.getNext() : null;
    for (AddressChain a = more; a != null; a = a.getNext()) {
      out.element("address", Integer.toString(a.getAddress()));
    }
    out.endTag("interface");
  }

  private void writeFeedback(Signal3 feedback) {
    out.startTag("feedback");
    out.attribute("name", feedback.getName());
    out.attribute("type", lower(feedback.getStatus()));
    out.closeStartTag();
    writeTexts(feedback);
    writeOptions(feedback.getItems());
    Accessory station = feedback.getInterface();
    AddressChain address = feedback.getAddress();
    if (station != null || address != null) {
      out.startTag("interface");
      if (station != null) {
        out.attribute("name", station.getName());
      }
      // The device attribute comes from getLamp() and is written for every feedback that has an
      // interface or an address.
      out.attribute("device", lower(feedback.getLamp()));
      if (address != null) {
        out.attributeInt("address", address.getAddress());
      }
      out.closeEmptyTag();
    }
    // The length is read from getSpeed(); 0 means no length, and the element is left out.
    if (feedback.getSpeed() != 0) {
      out.elementFloat("length", feedback.getSpeed());
    }
    Delay delay = feedback.getPrimary();
    // Any non-null delay is written here, with its on and off values.
    if (delay != null) {
      out.startTag("delay");
      out.attributeInt("on", delay.getOn());
      out.attributeInt("off", delay.getOff());
      out.closeEmptyTag();
    }
    out.endTag("feedback");
  }

  private void writeAccessory(Block accessory) {
    // Attributes come first: name, kind and states, the last two from helpers that only add
    // attributes, so they run before the start tag is closed.
    String tag = deviceTag(accessory.getType());
    out.startTag(tag);
    out.attribute("name", accessory.getName());
    writeAccessoryKind(accessory);
    writeAccessoryStates(accessory);
    out.closeStartTag();
    writeTexts(accessory);
    Accessory station = accessory.getInterface();
    Address addresses = accessory.getSwitchState();
    if (station != null || addresses != null) {
      out.startTag("interface");
      if (station != null) {
        out.attribute("name", station.getName());
      }
      AccessoryOutputType device = accessory.getStateObject();
      if (device != null) {
        out.attribute("device", lower(device));
      }
      out.closeStartTag();
      // The connected direction of each address is written only when the output device has wide
      // addresses.
      boolean wide = device != null && device.hasWideAddress();
      // The addresses form a linked list walked by getTail(); each head becomes one address
      // element with its number.
      for (Address a = addresses; a != null; a = a.getTail()) {
        Address4 address = a.getHead();
        out.startTag("address");
        out.attributeInt("nr", address.getNumber());
        if (wide) {
          out.attribute("connected", lower(address.getDirection()));
        }
        out.closeEmptyTag();
      }
      out.endTag("interface");
    }
    writeConfiguration(accessory.getControl());
    writeOptions(accessory.getItems());
    // A Junction gets its feedback, its display and, when set, the actual display; a Section gets
    // only its feedback.
    if (accessory instanceof Junction) {
      Junction signal = (Junction) accessory;
      writeNamedBlock(out, "feedback", signal.getFeedback());
      writeDisplay(signal.getMode());
      if (signal.getStyle() != null) {
        writeDisplayState("display-actual", signal.getStyle());
      }
    } else if (accessory instanceof Section) {
      writeNamedBlock(out, "feedback", ((Section) accessory).getLocation());
    }
    if (accessory instanceof Controllable) {
      Controllable turnout = (Controllable) accessory;
      FeedbackSet occupancy = turnout.getOutput();
      // The occupancy feedbacks are written only when the set is non-empty; the lengths follow
      // either way.
      if (occupancy != null && !occupancy.isEmpty()) {
        out.startTagClosed("occupancy");
        for (Signal3 feedback : occupancy) {
          writeNamedBlock(out, "feedback", feedback);
        }
        out.endTag("occupancy");
      }
      // A Controllable writes its lengths from getRoute(), a Junction2 from getEntry(); other
      // accessories have no length.
      writeLengths(turnout.getRoute());
    } else if (accessory instanceof Junction2) {
      writeLengths(((Junction2) accessory).getEntry());
    }
    if (accessory instanceof ControlElement) {
      writeStateMappings(((ControlElement) accessory).getStateMapping());
    }
    if (accessory instanceof ControlElementRoute) {
      // The per-state tag is signal for a Junction and turnout for every other kind with relay
      // mappings.
      writeRelayMappings(accessory instanceof Junction ? "signal" : "turnout",
          ((ControlElementRoute) accessory).getRelayMappings());
    }
    // Table connections come last and are written only for the turntable, transfer-table and
    // shift-table kinds.
    writeTableConnections(accessory);
    out.endTag(tag);
  }

  /**
   * A signal's display as AccessoriesParser reads it: "display" with the codes alone, or
   * "display-config" (DisplayConfigParser) where an aspect is set for the current or expected
   * display.
   */
  private void writeDisplay(DisplayMode mode) {
    if (mode == null || mode.getContent() == null) {
      return;
    }
    ContentState content = mode.getContent();
    // With neither a primary nor a secondary aspect only the two codes are needed, so a single
    // display element is enough.
    if (mode.getPrimary() == null && mode.getSecondary() == null) {
      writeDisplayState("display", content);
      return;
    }
    out.startTagClosed("display-config");
    // Each value of the display-config is paired with its aspect: the current code with the
    // primary, the expected code with the secondary.
    writeDisplayValue("current", content.getCurrent(), mode.getPrimary());
    writeDisplayValue("expected", content.getExpected(), mode.getSecondary());
    out.endTag("display-config");
  }

  private void writeDisplayState(String tag, ContentState content) {
    out.startTag(tag);
    out.attributeInt("current", content.getCurrent().getValue());
    out.attributeInt("expected", content.getExpected().getValue());
    out.closeEmptyTag();
  }

  private void writeDisplayValue(String tag, EventBus display, ItemMarker aspect) {
    out.startTag(tag);
    out.attributeInt("value", display.getValue());
    // The aspect name is added only when an aspect is set and the display is specific; otherwise
    // the value stands alone.
    if (aspect != null && display.isSpecific()) {
      out.attribute("name", aspect.getName());
    }
    out.closeEmptyTag();
  }

  /**
   * The outputs of each state, as MappingHandler reads them: state, active, description and the
   * output numbers.
   */
  private void writeStateMappings(StateMapping mapping) {
    // A null or empty mapping writes no state-mappings element.
    if (mapping == null || mapping.size() == 0) {
      return;
    }
    out.startTagClosed("state-mappings");
    for (RouteOutputSet state : mapping.getStates()) {
      out.startTag("mapping");
      out.attribute("state", stateText(state.getSource()));
      out.attributeBoolean("active", state.isPositive());
      out.attributeInt("count", state.size());
      out.closeStartTag();
      // The description comes from getName() and is left out when empty; the output numbers follow
      // as text.
      if (state.getName() != null && !state.getName().isEmpty()) {
        out.element("description", state.getName());
      }
      for (RouteOutput output : state.getOutputs()) {
        out.element("output", Integer.toString(output.getIndex()));
      }
      out.endTag("mapping");
    }
    out.endTag("state-mappings");
  }

  /**
   * The relays switched with each state, as RelayMappingsParser reads them.
   */
  private void writeRelayMappings(String tag, ItemMappings mappings) {
    // A null or empty set of mappings writes no relay-mappings section.
    if (mappings == null || mappings.isEmpty()) {
      return;
    }
    startSection("relay-mappings", mappings.size());
    for (InterlockingState mapping : mappings) {
      out.startTag(tag);
      out.attribute("state", stateText(mapping.getState()));
      out.closeStartTag();
      for (ConfigBinding relay : mapping.getRelays()) {
        out.startTag("relay");
        out.attribute("name", relay.getConfig().getName());
        // Each relay is named by its config and given its own lower-case state.
        out.attribute("state", lower(relay.getState()));
        out.closeEmptyTag();
      }
      out.endTag(tag);
    }
    out.endTag("relay-mappings");
  }

  /**
   * The connections of a turntable (step, direction), transfer table (step, side) or shift table
   * (step), each with its feedback, as the "connections" branch of AccessoriesParser reads them.
   */
  private void writeTableConnections(Block accessory) {
    // The first matching kind supplies the list; an accessory of none of the three kinds writes
    // nothing.
    SlotList<? extends Connection2> connections;
    if (accessory instanceof RouteElement) {
      connections = ((RouteElement) accessory).getOptions();
    } else if (accessory instanceof Layout) {
      connections = ((Layout) accessory).getOptions();
    } else if (accessory instanceof ShiftTableControl) {
      connections = ((ShiftTableControl) accessory).getConnections();
    } else {
      return;
    }
    if (connections == null) {
      return;
    }
    out.startTag("connections");
    // max is the capacity of the list, which may exceed the number of connections written below.
    out.attributeInt("max", connections.capacity());
    out.closeStartTag();
    for (Connection2 connection : connections.getItems()) {
      out.startTag("connection");
      out.attributeInt("step", connection.getStep());
      // A Connection adds its direction, a SideConnection its side, and any other connection only
      // its step.
      if (connection instanceof Connection) {
        out.attribute("direction", lower(((Connection) connection).getDirection()));
      } else if (connection instanceof SideConnection) {
        out.attribute("side", lower(((SideConnection) connection).getSide()));
      }
      // A connection without a feedback leaves the feedback attribute out.
      if (connection.getNode() != null) {
        out.attribute("feedback", connection.getNode().getName());
      }
      out.closeEmptyTag();
    }
    out.endTag("connections");
  }

  /**
   * The length of an accessory, per state where it has state lengths, as the "length" branch of
   * AccessoriesParser reads it.
   */
  private void writeLengths(LengthModel lengths) {
    // LengthModel.EMPTY and null write nothing; a model without state lengths writes one plain
    // length element, otherwise a counted length section.
    if (lengths == null || lengths.equals(LengthModel.EMPTY)) {
      return;
    }
    if (!lengths.hasStates()) {
      out.elementFloat("length", lengths.getDefaultLength());
      return;
    }
    startSection("length", lengths.getStates().size());
    for (StateLength length : lengths.getStates()) {
      out.startTag("state-length");
      out.attribute("state", stateText(length.getState()));
      out.closeStartTag();
      // Each state length is written as element text by Float.toString, e.g. 12.5 gives 12.5.
      out.text(Float.toString(length.getLength()));
      out.endTag("state-length");
    }
    out.endTag("length");
  }

  /**
   * The base state ("state", the INITIAL_STATE) and, where it differs, the current state
   * ("initial-state", the state the accessory is created in); the state delay of all but the
   * table kinds, and the decoder and step delay of the tables.
   */
  private void writeAccessoryStates(Block accessory) {
    DeviceType type = accessory.getType();
    boolean table = type == DeviceType.TURNTABLE || type == DeviceType.TRANSFER_TABLE
        || type == DeviceType.SHIFT_TABLE;
    // enum constants by name, table positions by their signed step
    ObjectType base = accessory.getFirstNode();
    ObjectType current = accessory.getHead();
    // An enum state is always written; any other state object is written only for the table kinds,
    // where it is a position.
    if (base instanceof Enum || (table && base != null)) {
      out.attribute("state", stateText(base));
    }
    // current is non-null whenever the first part holds, so the equals call never sees null;
    // initial-state appears only when current differs from base.
    if ((current instanceof Enum || (table && current != null)) && !current.equals(base)) {
      out.attribute("initial-state", stateText(current));
    }
    if (table) {
      // the table kinds: decoder, step delay and (transfer table) the connected output
      Section tableKind = (Section) accessory;
      // The decoder comes from count() and is written only when it is an enum constant.
      Object decoder = tableKind.count();
      if (decoder instanceof Enum) {
        out.attribute("decoder", lower((Enum<?>) decoder));
      }
      // step-delay is written for every table, zero included; connected only for a Layout.
      out.attributeInt("step-delay", tableKind.getIndex3());
      if (accessory instanceof Layout) {
        out.attribute("connected", lower(((Layout) accessory).getOwner2()));
      }
    } else if (accessory.getIndex() != 0) {
      out.attributeInt("state-delay", accessory.getIndex());
    }
  }

  /**
   * The "type" attribute of an accessory: the kind of turnout, signal, relay, light, decoupler,
   * sound or crossing, as each branch of AccessoriesParser reads it.
   */
  private void writeAccessoryKind(Block accessory) {
    // Only the first matching kind writes a type; a Controllable's type is the name of its
    // SectionOptions, not a lower-cased enum, and is left out when null.
    if (accessory instanceof Controllable) {
      SectionOptions kind = ((Controllable) accessory).getSignalAspect();
      if (kind != null) {
        out.attribute("type", kind.getName());
      }
    } else if (accessory instanceof Junction) {
      out.attribute("type", lower(((Junction) accessory).getOrientation()));
    } else if (accessory instanceof SignalSource) {
      out.attribute("type", lower(((SignalSource) accessory).getAspect()));
    } else if (accessory instanceof Signal) {
      out.attribute("type", lower(((Signal) accessory).getStyle()));
    } else if (accessory instanceof SignalSource2) {
      out.attribute("type", lower(((SignalSource2) accessory).getSignal()));
    } else if (accessory instanceof Decoder) {
      out.attribute("type", lower(((Decoder) accessory).getSpeedLimit()));
    } else if (accessory instanceof Junction2) {
      out.attribute("type", lower(((Junction2) accessory).getHandler()));
    }
  }

  /**
   * A lane as LaneListParser2 reads it: type, direction, the counts, options, interface, length,
   * wait, dynamic speed, feedbacks and both sides.
   */
  private void writeLane(RailDevice lane) {
    out.startTag("lane");
    out.attribute("name", lane.getName());
    out.attribute("type", lower(lane.getState()));
    // The active attribute takes isLocked(); max takes getCount() and weight getWeight().
    out.attributeBoolean("active", lane.isLocked());
    out.attributeInt("max", lane.getCount());
    out.attributeInt("weight", lane.getWeight());
    out.attribute("direction", lower(lane.getPosition()));
    out.closeStartTag();
    writeTexts(lane);
    writeOptions(lane.getItems());
    // A lane writes only the name of its interface, never an address.
    writeAssignedInterface(lane.getInterface(), null, false);
    if (lane.getLength() != 0) {
      out.elementFloat("length", lane.getLength());
    }
    WaitingChance wait = lane.getLayout();
    // WaitingChance.NONE counts as the default and writes no wait element.
    if (wait != null && !wait.equals(WaitingChance.NONE)) {
      writeWait(wait);
    }
    // Only a positive speed is written, as the dynamic attribute.
    if (lane.getSpeed() > 0) {
      out.startTag("speed");
      out.attributeFloat("dynamic", lane.getSpeed());
      out.closeEmptyTag();
    }
    // The feedbacks come from getOwner3(); next and prev follow from getSignalState() and
    // getLinks().
    writeBlockFeedbacks(lane.getOwner3());
    writeLaneSide("next", lane.getSignalState());
    writeLaneSide("prev", lane.getLinks());
    out.endTag("lane");
  }

  /**
   * One side of a lane as SignalParser reads it: the traffic light and the blink, stop and switch
   * distances.
   */
  private void writeLaneSide(String tag, LaneSideInfo side) {
    // A null side, or one equal to LaneSideInfo.DEFAULT, writes nothing.
    if (side == null || side.equals(LaneSideInfo.DEFAULT)) {
      return;
    }
    out.startTagClosed(tag);
    if (side.getBlock() != null) {
      out.startTag("traffic-light");
      out.attribute("name", side.getBlock().getName());
      // first-turnout-branch-sight takes isActive() of the side.
      out.attributeBoolean("first-turnout-branch-sight", side.isActive());
      out.closeEmptyTag();
    }
    // positions is always written for a non-default side, with offsets A, B and C as blink, stop
    // and switch.
    out.startTag("positions");
    out.attributeFloat("blink", side.getOffsetA());
    out.attributeFloat("stop", side.getOffsetB());
    out.attributeFloat("switch", side.getOffsetC());
    out.closeEmptyTag();
    LaneSpeeds speeds = side.getSide();
    if (speeds != null && !speeds.isEmpty()) {
      // The count comes from getSpeeds().size(), while the loop iterates the speeds object itself.
      startSection("speeds", speeds.getSpeeds().size());
      for (SpeedPosition speed : speeds) {
        out.startTag("speed");
        out.attributeFloat("position", speed.getPosition());
        out.attributeFloat("max", speed.getMaxSpeed());
        out.closeEmptyTag();
      }
      out.endTag("speeds");
    }
    // The side-lane tree goes last and is left out for a null or NONE root.
    writeSideTree("side-lane", side.getNode());
    out.endTag(tag);
  }

  /**
   * An intersection as IntersectionParser reads it: type, options and its lanes with side, group
   * number and duration (seconds), after the transition time.
   */
  private void writeIntersection(Turnout intersection) {
    out.startTag("intersection");
    out.attribute("name", intersection.getName());
    out.attribute("type", lower(intersection.getConfig()));
    out.closeStartTag();
    writeTexts(intersection);
    writeOptions(intersection.getItems());
    IntersectionLanes lanes = intersection.getState();
    // Without lanes no lanes element is written, and the transition time is then not written
    // either.
    if (lanes != null) {
      out.startTag("lanes");
      out.attributeFloat("transition-time", intersection.getTransitionTime());
      // The unit attribute records that the transition time and each lane's duration are seconds.
      out.attribute("unit", lower(DurationUnit.S));
      out.closeStartTag();
      for (IntersectionEntry entry : lanes) {
        out.startTag("lane");
        out.attribute("name", entry.getPoint().getName());
        out.attribute("side", lower(entry.getSide()));
        out.attributeInt("nr", entry.getGroupNr());
        out.attributeFloat("duration", entry.getDuration());
        out.closeEmptyTag();
      }
      out.endTag("lanes");
    }
    out.endTag("intersection");
  }

  /**
   * A train type as TrainTypeHandler reads it: options, speed limit and the reservation counts
   * with the priority.
   */
  private void writeTrainType(TrainType type) {
    out.startTag("train-type");
    out.attribute("name", type.getName());
    out.closeStartTag();
    writeTexts(type);
    writeOptions(type.getItems());
    writeSpeedLimit(type.getSpeedLimit());
    // Options, speed limit and permissions come before the reservation element.
    writePermissions(type.getPermissions());
    // The parser reads count back with setReservationCount and start with setReservedStartCount.
    out.startTag("reservation");
    out.attributeInt("count", type.getReservationCount());
    out.attributeInt("start", type.getReservedStartCount());
    // The priority is the value of getStyle() and is left out when no style is set.
    if (type.getStyle() != null) {
      out.attributeInt("priority", type.getStyle().getValue());
    }
    out.closeEmptyTag();
    out.endTag("train-type");
  }

  /**
   * A memory track as TrackParser reads it: rhythm, whether it is active, options, the activate
   * and release feedbacks and its accessory items.
   */
  private void writeTrack(TrainController track) {
    out.startTag("track");
    out.attribute("name", track.getName());
    out.attributeInt("rhythm", track.getRhythm());
    // selected is true only for TrackRouteState.ACTIVE; every other status writes false.
    out.attributeBoolean("selected", track.getStatus() == TrackRouteState.ACTIVE);
    out.closeStartTag();
    writeTexts(track);
    writeOptions(track.getItems());
    // The activate and release feedbacks are each left out when null, before the accessory items.
    writeNamedBlock(out, "activate-feedback", track.getActivateFeedback());
    writeNamedBlock(out, "release-feedback", track.getReleaseFeedback());
    writeAccessoryItems(track.getRoute());
    out.endTag("track");
  }

  /**
   * Accessories with a target state and delay (ms), as AccessoryItemsParser reads them.
   */
  private void writeAccessoryItems(TrackRoute route) {
    // A null route writes nothing, but an empty route still writes items with count 0.
    if (route == null) {
      return;
    }
    // The count is route.size(), taken before the loop.
    startSection("items", route.size());
    for (BlockPosition item : route.getItems()) {
      Block accessory = item.getBlock();
      String tag = itemTag(accessory);
      // An accessory of a kind itemTag does not know is passed over.
      if (tag == null) {
        continue;
      }
      out.startTag(tag);
      out.attribute("name", accessory.getName());
      out.attribute("state", stateText(item.getObject()));
      // A delay of 0 is left out.
      if (item.getIndex() != 0) {
        out.attributeInt("delay", item.getIndex());
      }
      out.closeEmptyTag();
    }
    out.endTag("items");
  }

  /**
   * The item tag AccessoryItemsParser accepts for an accessory, by the same kinds it checks.
   */
  private static String itemTag(Block accessory) {
    // The order of the checks decides the tag for an accessory of several kinds; every kind not
    // listed gives null.
    if (accessory instanceof Controllable) {
      return "turnout";
    } else if (accessory instanceof Junction) {
      return "signal";
    } else if (accessory instanceof SignalSource) {
      return "relay";
    } else if (accessory instanceof Junction2) {
      return "crossing";
    } else if (accessory instanceof RouteElement) {
      return "turntable";
    } else if (accessory instanceof Layout) {
      return "transfer-table";
    } else if (accessory instanceof ShiftTableControl) {
      return "shift-table";
    }
    return null;
  }

  /**
   * A state as the parsers read it from a "state" attribute: an enum constant by its name, a
   * table position by its signed step.
   */
  private static String stateText(ObjectType state) {
    // An enum state becomes its lower-case name, any other state its getValue() in decimal, so a
    // table position with value -3 gives "-3".
    return (state instanceof Enum) ? lower((Enum<?>) state) : Integer.toString(state.getValue());
  }

  private void writeBooster(Booster booster) {
    out.startTag("booster");
    out.attribute("name", booster.getName());
    out.attribute("type", lower(booster.getType()));
    out.closeStartTag();
    writeTexts(booster);
    writeOptions(booster.getItems());
    // Boosters pass chained true, so every address of the chain after the first is written too.
    writeAssignedInterface(booster.getInterface(), booster.getAddress(), true);
    writeNamedBlock(out, "relay", booster.getRelay());
    writeNamedBlock(out, "feedback", booster.getFeedback());
    BoosterLimits limits = booster.getLimits();
    // A null limits object writes nothing; each channel writes its count, type and minimum, then
    // one limit element per quality.
    if (limits != null) {
      startSection("limits", limits.size());
      for (LimitSet channel : limits) {
        out.startTag("channel");
        out.attributeInt("count", channel.size());
        out.attribute("type", lower(channel.getType()));
        out.attributeFloat("min", channel.getMinimum());
        out.closeStartTag();
        for (QualityLimit limit : channel) {
          out.startTag("limit");
          out.attribute("quality", lower(limit.getQuality()));
          out.attributeFloat("value", limit.getValue());
          out.closeEmptyTag();
        }
        out.endTag("channel");
      }
      out.endTag("limits");
    }
    out.endTag("booster");
  }

  private void writeBlock(Locomotive4 block) {
    out.startTag("block");
    out.attribute("name", block.getName());
    out.attribute("direction", lower(block.getDirection()));
    out.attribute("type", lower(block.getCapability()));
    out.attribute("gauge", lower(block.getGauge()));
    out.attribute("polarity", lower(block.getPolarity()));
    // The active attribute takes isLocked().
    out.attributeBoolean("active", block.isLocked());
    out.closeStartTag();
    writeTexts(block);
    writeAssignedInterface(block.getInterface(), block.getAddressChain(), false);
    // Length and slope are each left out when 0.
    if (block.getLength() != 0) {
      out.elementFloat("length", block.getLength());
    }
    if (block.getSlope() != 0) {
      out.elementFloat("slope", block.getSlope());
    }
    writeOptions(block.getItems());
    writeBlockFeedbacks(block.getFeedbacks());
    // The next side comes from getSignalState() and the prev side from getLinks().
    writeSide("next", block.getSignalState());
    writeSide("prev", block.getLinks());
    writeNamedBlock(out, "booster", block.getBooster());
    writeNamedBlock(out, "relay", block.getRelay());
    CrossingLocation crossing = block.getCrossing();
    // The crossing is written only when it names a track; a NaN position is left out.
    if (crossing != null && crossing.getTrack() != null) {
      out.startTag("crossing");
      out.attribute("name", crossing.getTrack().getName());
      if (!Float.isNaN(crossing.getPosition())) {
        out.attributeFloat("position", crossing.getPosition());
      }
      out.closeEmptyTag();
    }
    out.endTag("block");
  }

  /**
   * A train as TrainParser reads it: type, length, options, composition and its routes.
   */
  private void writeTrain(RollingStock train) {
    out.startTag("train");
    out.attribute("name", train.getName());
    out.attributeBoolean("active", train.isLocked());
    // The gauge attribute takes getMotion().
    out.attribute("gauge", lower(train.getMotion()));
    out.closeStartTag();
    writeTexts(train);
    writeOptions(train.getItems());
    // The train type is named after texts and options; length, composition and routes follow.
    writeNamedBlock(out, "train-type", train.getDriver());
    if (train.getLength() != 0) {
      out.elementFloat("length", train.getLength());
    }
    writeComposition(train.getRoute());
    writeRoutes(train.getSchedule());
    out.endTag("train");
  }

  /**
   * {@code <options><option>name</option>...</options>}, nothing for no flag.
   */
  private void writeOptions(Iterable<? extends Enum<?>> flags) {
    // An empty iterable writes nothing; the check uses its own iterator, so the flags are iterated
    // twice.
    if (flags == null || !flags.iterator().hasNext()) {
      return;
    }
    out.startTagClosed("options");
    for (Enum<?> flag : flags) {
      out.element("option", lower(flag));
    }
    out.endTag("options");
  }

  /**
   * The vehicles of a train in their order, as CompositionParser reads them.
   */
  private void writeComposition(Train2 composition) {
    if (composition == null || composition.isEmpty()) {
      return;
    }
    startSection("composition", composition.size());
    // The lead is compared by reference, so only that exact reference gets main="true".
    LocomotiveRef lead = composition.getLead();
    for (Vehicle item : composition.getItems()) {
      if (item instanceof LocomotiveRef) {
        LocomotiveRef ref = (LocomotiveRef) item;
        out.startTag("locomotive");
        out.attribute("name", ref.getTarget().getName());
        out.attribute("direction", lower(ref.getLocation()));
        if (ref == lead) {
          out.attributeBoolean("main", true);
        }
        out.closeEmptyTag();
      } else if (item instanceof Wagon) {
        Wagon wagon = (Wagon) item;
        out.startTag("wagon");
        out.attribute("name", wagon.getTarget().getName());
        out.attribute("direction", lower(wagon.getLocation()));
        out.closeEmptyTag();
      } else if (item instanceof TrainItemValue) {
        TrainItemValue value = (TrainItemValue) item;
        out.startTag("item");
        // A TrainItemValue writes its length from getSpeed() with the control and detected flags.
        out.attributeFloat("length", value.getSpeed());
        out.attributeBoolean("control", value.isControl());
        out.attributeBoolean("detected", value.isDetected());
        out.closeEmptyTag();
      }
    }
    out.endTag("composition");
  }

  /**
   * The routes a train may take, the selected one marked, as RouteListParser reads them.
   */
  private void writeRoutes(Schedule schedule) {
    // A null schedule or one with no routes writes no routes element.
    if (schedule == null || schedule.getRoutes().isEmpty()) {
      return;
    }
    Locomotive selected = schedule.getLocomotive();
    startSection("routes", schedule.getRoutes().size());
    for (Locomotive route : schedule.getRoutes()) {
      out.startTag("route");
      out.attribute("name", route.getName());
      // The selected route is compared by reference and marked with selected="true"; the others
      // leave the attribute out.
      if (route == selected) {
        out.attributeBoolean("selected", true);
      }
      out.closeEmptyTag();
    }
    out.endTag("routes");
  }

  private void writeWagon(RouteLink wagon) {
    out.startTag("wagon");
    out.attribute("name", wagon.getName());
    // type, gauge and cabin come from getTarget(), getGraph() and getReservation().
    out.attribute("type", lower(wagon.getTarget()));
    out.attribute("gauge", lower(wagon.getGraph()));
    out.attribute("cabin", lower(wagon.getReservation()));
    out.attributeBoolean("active", wagon.isActive());
    out.closeStartTag();
    writeTexts(wagon);
    writeOptions(wagon.getItems());
    // Wagons pass chained true, so all addresses of the chain are written.
    writeAssignedInterface(wagon.getInterface(), wagon.getChain(), true);
    if (wagon.getLength() != 0) {
      out.elementFloat("length", wagon.getLength());
    }
    writeImage(wagon.getImage());
    writeFeedbackOffsets(wagon.getFeedbackOffsets());
    writeFunctions(wagon.getPinTable());
    writeConfiguration(wagon.getControl());
    writePermissions(wagon.getLayout());
    out.endTag("wagon");
  }

  /**
   * A vehicle's image, {@code <image file="..."/>}, by the path the parser resolved it to.
   */
  private void writeImage(ImageFile image) {
    // A null or blank image writes nothing; the file attribute takes getFile().getName().
    if (image != null && !image.isBlank()) {
      out.startTag("image");
      out.attribute("file", image.getFile().getName());
      out.closeEmptyTag();
    }
  }

  /**
   * The front and rear offsets (cm) per kind of feedback, as FeedbackParser2 reads them.
   */
  private void writeFeedbackOffsets(FeedbackOffsets offsets) {
    // A null or empty set writes no feedback section.
    if (offsets == null || offsets.isEmpty()) {
      return;
    }
    startSection("feedback", offsets.size());
    offsets.forEach(offset -> {
      out.startTag("offset");
      out.attribute("type", lower(offset.getType()));
      out.attributeFloat("front", offset.getFront());
      out.attributeFloat("rear", offset.getRear());
      out.closeEmptyTag();
    });
    out.endTag("feedback");
  }

  private void writeCar(TrackPiece2 car) {
    out.startTag("car");
    out.attribute("name", car.getName());
    out.attribute("type", lower(car.getCarType()));
    out.attributeBoolean("active", car.isActive());
    out.closeStartTag();
    writeTexts(car);
    writeOptions(car.getItems());
    if (car.getLength() != 0) {
      out.elementFloat("length", car.getLength());
    }
    // A car passes kick-start 0, so an analog car decoder never gets a kickstart attribute.
    writeDecoder(car.getDecoder(), car.getElementId(), 0);
    writeImage(car.getImage());
    writeFeedbackOffsets(car.getFeedbackOffsets());
    writeFunctions(car.getPinTable());
    writeConfiguration(car.getControl());
    writeMotion(car);
    writeUpkeep(car);
    out.endTag("car");
  }

  /**
   * A train route as RouteParser2 reads it, with its items (ItemsParser / BlockParser3).
   */
  private void writeTrainRoute(Locomotive route) {
    out.startTag("route");
    out.attribute("name", route.getName());
    // active takes isLocked() and type takes getStatus().
    out.attributeBoolean("active", route.isLocked());
    out.attribute("type", lower(route.getStatus()));
    out.closeStartTag();
    writeTexts(route);
    // by property: setMinSpeed(repeat) stores REPEAT_COUNT, read by getSpeed(); setSpeed(count)
    // stores RESERVATION_COUNT, read by getMinSpeed(); start is RESERVED_START_COUNT (getMaxSpeed)
    out.startTag("repeat");
    out.attributeInt("count", route.getSpeed());
    out.closeEmptyTag();
    out.startTag("reservation");
    out.attributeInt("count", route.getMinSpeed());
    out.attributeInt("start", route.getMaxSpeed());
    out.closeEmptyTag();
    // The direction change is written only when set.
    if (route.getRoute() != null) {
      out.element("direction-change", lower(route.getRoute()));
    }
    writeOptions(route.getItems());
    TrainRoute2 items = route.getTiming();
    // A null item list writes nothing; each item goes to writeRouteItem.
    if (items != null) {
      startSection("items", items.size());
      for (RouteItem item : items) {
        writeRouteItem(item);
      }
      out.endTag("items");
    }
    out.endTag("route");
  }

  /**
   * One route item: a station, a single block or a list of blocks, with marker, selection mode
   * and flags.
   */
  private void writeRouteItem(RouteItem item) {
    // The kind of PathSet picks the tag: station, single block, or a blocks list for every other
    // set.
    PathSet elements = item.getElements();
    String tag;
    if (elements instanceof StationPath) {
      tag = "station";
      out.startTag(tag);
      out.attribute("name", ((StationPath) elements).getStation().getName());
      out.attribute("selection", lower(item.getOrder()));
    } else if (elements instanceof SingleBlockSet) {
      tag = "block";
      out.startTag(tag);
      writeConnectionAttributes(((SingleBlockSet) elements).getBlock());
    } else {
      tag = "blocks";
      out.startTag(tag);
      out.attribute("selection", lower(item.getOrder()));
    }
    out.attribute("marker", lower(item.getSettings()));
    out.closeStartTag();
    // Block children are added for any BlockSet.
    if (elements instanceof BlockSet) {
      for (TrackConnection connection : ((BlockSet) elements).getBlocks()) {
        out.startTag("block");
        writeConnectionAttributes(connection);
        out.closeEmptyTag();
      }
    }
    writeOptions(item.getItemFilter());
    WaitingChance wait = item.getOptions();
    TrainTimes actions = item.getFlags();
    // The enter actions come first, then one wait element, then the depart actions.
    ActionItemList waiting = (actions != null) ? actions.getWaiting() : null;
    if (actions != null) {
      writeActionItems("enter", actions.getEntry());
    }
    // one wait element holds both the timing and the actions while waiting (BlockParser3)
    if (waiting != null && !waiting.isEmpty()) {
      // When waiting actions exist but no timing is set, WaitingChance.NONE supplies the timing so
      // the actions still get a wait element.
      writeWait(wait != null ? wait : WaitingChance.NONE, waiting);
    } else if (wait != null && !wait.equals(WaitingChance.NONE)) {
      writeWait(wait);
    }
    if (actions != null) {
      writeActionItems("depart", actions.getDeparture());
    }
    out.endTag(tag);
  }

  private void writeConnectionAttributes(TrackConnection connection) {
    // The name comes from the connection's sensor state and the side from getSensor().
    out.attribute("name", connection.getSensorState().getName());
    out.attribute("side", lower(connection.getSensor()));
  }

  /**
   * A car route as RouteParser reads it, with its lane items.
   */
  private void writeCarRoute(Locomotive2 route) {
    out.startTag("route");
    out.attribute("name", route.getName());
    out.attributeBoolean("active", route.isLocked());
    out.closeStartTag();
    writeTexts(route);
    writeOptions(route.getItems());
    out.startTag("repeat");
    // The repeat count is read from getAddress().
    out.attributeInt("count", route.getAddress());
    out.closeEmptyTag();
    CarRoute3 items = route.getFunctions();
    if (items != null) {
      startSection("items", items.size());
      for (CarRoute2 item : items) {
        writeLaneItem(item);
      }
      out.endTag("items");
    }
    out.endTag("route");
  }

  /**
   * One car route item as LaneListParser reads it: a single lane, or a list of lanes with its
   * selection mode; with marker, options and wait.
   */
  private void writeLaneItem(CarRoute2 item) {
    ImmutableList<TrackLocation> lanes = item.getCars();
    // A single lane writes its name and side on the item itself; two or more lanes, and also none,
    // write a counted lanes element.
    boolean single = lanes.size() == 1;
    String tag = single ? "lane" : "lanes";
    out.startTag(tag);
    if (single) {
      writeLaneAttributes(lanes.get(0));
    } else {
      out.attributeInt("count", lanes.size());
      // The selection mode applies only to the list form.
      out.attribute("selection", lower(item.getSwitches()));
    }
    out.attribute("marker", lower(item.getSettings()));
    out.closeStartTag();
    if (!single) {
      for (TrackLocation lane : lanes) {
        out.startTag("lane");
        writeLaneAttributes(lane);
        out.closeEmptyTag();
      }
    }
    writeOptions(item.getCarAdapter());
    WaitingChance wait = item.getCarState();
    if (wait != null && !wait.equals(WaitingChance.NONE)) {
      writeWait(wait);
    }
    out.endTag(tag);
  }

  private void writeLaneAttributes(TrackLocation lane) {
    out.attribute("name", lane.getNode().getName());
    out.attribute("side", lower(lane.getPosition3()));
  }

  /**
   * A wait as parseTiming reads it, times in seconds (its default unit).
   */
  private void writeWait(WaitingChance wait) {
    // Passes null so the wait element is closed empty.
    writeWait(wait, null);
  }

  /**
   * The wait timing, with the actions run while waiting where a route item has them.
   */
  private void writeWait(WaitingChance wait, ActionItemList items) {
    out.startTag("wait");
    out.attributeFloat("min", wait.getMinWait());
    out.attributeFloat("max", wait.getMaxWait());
    out.attributeInt("chance", wait.getChance());
    out.attribute("position", lower(wait.getPosition()));
    // Without actions the wait element is closed empty; with actions it gets a count and each
    // action as a child through writeActionItem.
    if (items == null || items.isEmpty()) {
      out.closeEmptyTag();
      return;
    }
    out.attributeInt("count", items.size());
    out.closeStartTag();
    items.forEach(this::writeActionItem);
    out.endTag("wait");
  }

  /**
   * A block's feedbacks with their positions, as FeedbackListParser reads them.
   */
  private void writeBlockFeedbacks(FeedbackSet2 feedbacks) {
    // A null or empty set writes no feedbacks section.
    if (feedbacks == null || feedbacks.isEmpty()) {
      return;
    }
    ImmutableList<TrackPosition> positions = feedbacks.getFeedbacks();
    startSection("feedbacks", positions.size());
    for (TrackPosition position : positions) {
      out.startTag("feedback");
      out.attribute("name", position.getElement().getName());
      // A NaN position leaves the attribute out.
      if (!Float.isNaN(position.getPosition())) {
        out.attributeFloat("position", position.getPosition());
      }
      out.closeEmptyTag();
    }
    out.endTag("feedbacks");
  }

  /**
   * One side of a block ({@code next} or {@code prev}) as SideParser reads it: flags, positions
   * with platform, the stop, brake and entry feedbacks, the signals and the speeds. The positions
   * come first, since that element resets the feedbacks.
   */
  private void writeSide(String tag, BlockSideInfo side) {
    // A null side or BlockSideInfo.EMPTY writes nothing.
    if (side == null || side.equals(BlockSideInfo.EMPTY)) {
      return;
    }
    out.startTag(tag);
    // Each flag present becomes a boolean attribute named after the lower-case constant, always
    // true; absent flags are left out.
    for (BlockState flag : side.getValueType()) {
      out.attributeBoolean(flag.name().toLowerCase(Locale.ROOT), true);
    }
    out.closeStartTag();
    Platform platform = side.getMode();
    // A platform counts only when its length is non-zero.
    boolean hasPlatform = platform != null && platform.getLength() != 0;
    // positions is written when a brake or stop position is set, feedback release is on, or there
    // is a platform.
    if (!Float.isNaN(side.getWeight()) || !Float.isNaN(side.getAngle()) || side.isLocked()
        || hasPlatform) {
      writePositions(side, platform, hasPlatform);
    }
    // The stop feedback's shift comes from getLength() and the brake feedback's from getOffset();
    // a shift of 0 is left out.
    writeSideFeedback("stop-feedback", side.getStopFeedback(), side.getLength());
    writeSideFeedback("brake-feedback", side.getSecondFeedback(), side.getOffset());
    if (side.getFirstFeedback() != null) {
      out.startTag("entry-feedback");
      out.attribute("name", side.getFirstFeedback().getName());
      // release takes isLocked(), the same value as feedback-release in positions.
      out.attributeBoolean("release", side.isLocked());
      out.closeEmptyTag();
    }
    writeSideBlocks(side.getNode());
    // The four signals follow the side blocks, each left out when null.
    writeNamedBlock(out, "signal", side.getLeft());
    writeNamedBlock(out, "warning-signal", side.getUpper());
    writeNamedBlock(out, "shunt-signal", side.getLower());
    writeNamedBlock(out, "side-warning-signal", side.getRight());
    BlockSpeeds speeds = side.getSpeeds();
    if (speeds != null) {
      out.startTag("speeds");
      out.attributeFloat("max", speeds.getMaxSpeed());
      out.attributeFloat("expected-stop", speeds.getExpectedStop());
      out.attributeFloat("restricted", speeds.getRestricted());
      out.attributeFloat("brake", speeds.getBrake());
      out.attributeFloat("shunt", speeds.getShunt());
      out.closeEmptyTag();
    }
    out.endTag(tag);
  }

  /**
   * The brake and stop positions, feedback release and platform of a block side. The parser reads
   * a missing position as 0, so the element is left out where both are unset.
   */
  private void writePositions(BlockSideInfo side, Platform platform, boolean hasPlatform) {
    out.startTag("positions");
    // A NaN brake or stop position leaves its attribute out.
    if (!Float.isNaN(side.getWeight())) {
      out.attributeFloat("brake", side.getWeight());
    }
    if (!Float.isNaN(side.getAngle())) {
      out.attributeFloat("stop", side.getAngle());
    }
    out.attributeBoolean("feedback-release", side.isLocked());
    if (!hasPlatform) {
      out.closeEmptyTag();
      return;
    }
    out.closeStartTag();
    out.startTag("platform");
    // The platform is stored by its end, so start is derived: end 120 and length 40 give start 80.
    out.attributeFloat("start", platform.getEnd() - platform.getLength());
    out.attributeFloat("length", platform.getLength());
    if (!Float.isNaN(platform.getCenter())) {
      out.attributeFloat("center", platform.getCenter());
    }
    out.attribute("side", lower(platform.getSide()));
    out.closeEmptyTag();
    out.endTag("positions");
  }

  /**
   * The side-block tree of a block side: one block as a single side-block element, or a tree of
   * turnouts, relays, crossings and tables with the blocks behind each, as TrackElementParser
   * reads it. Nothing for no side block.
   */
  private void writeSideBlocks(TrackNode root) {
    // A block side uses the side-block tag, while a lane side uses side-lane in writeLaneSide.
    writeSideTree("side-block", root);
  }

  /**
   * The blocks (or lanes) behind a side, as TrackElementParser reads them: a single leaf as the
   * attributes of the element itself, else the tree of accessory nodes inside it.
   */
  private void writeSideTree(String tag, TrackNode root) {
    // Null and the two NONE roots mean no side tree, and nothing is written.
    if (root == null || root == SignalGroup.NONE || root == Route.NONE) {
      return;
    }
    // A leaf root becomes one self-closing element carrying the leaf's attributes; any other root
    // is wrapped in the tag with the tree inside.
    if (root instanceof ChoiceGroup) {
      out.startTag(tag);
      writeLeafAttributes((ChoiceGroup<?>) root);
      out.closeEmptyTag();
      return;
    }
    out.startTagClosed(tag);
    writeTrackNode(root);
    out.endTag(tag);
  }

  private void writeLeafAttributes(ChoiceGroup<?> leaf) {
    // A leaf without an element still writes side and choice; direction is added only for a Route.
    if (leaf.getElement() != null) {
      out.attribute("name", leaf.getElement().getName());
    }
    out.attribute("side", lower(leaf.getSide()));
    out.attribute("choice", lower(leaf.getChoice()));
    if (leaf instanceof Route) {
      out.attribute("direction", lower(((Route) leaf).getKind()));
    }
  }

  private void writeTrackNode(TrackNode node) {
    // Leaves become lane for a Route and block otherwise. Inner nodes get the accessory tag of
    // their kind in the order checked; a node of any other kind is skipped with its whole subtree.
    if (node instanceof ChoiceGroup) {
      out.startTag(node instanceof Route ? "lane" : "block");
      writeLeafAttributes((ChoiceGroup<?>) node);
      out.closeEmptyTag();
      return;
    }
    String tag;
    if (node instanceof c.a.n.e.table.Turnout) {
      tag = "turnout";
    } else if (node instanceof HashNode) {
      tag = "relay";
    } else if (node instanceof c.a.n.e.table.Crossing) {
      tag = "crossing";
    } else if (node instanceof c.a.n.e.table.Turntable) {
      tag = "turntable";
    } else if (node instanceof c.a.n.e.table.TransferTable) {
      tag = "transfer-table";
    } else if (node instanceof c.a.n.e.table.ShiftTable) {
      tag = "shift-table";
    } else {
      return;
    }
    out.startTag(tag);
    // Every tagged node kind is cast to BoundNode to get the accessory it stands for; a node
    // without one leaves the name out.
    SortableObject element = ((BoundNode<?>) node).getElement2();
    if (element != null) {
      out.attribute("name", element.getName());
    }
    if (node instanceof HashNode) {
      out.attribute("state", lower(((HashNode) node).getSpec()));
    } else if (node instanceof c.a.n.e.table.Crossing) {
      out.attribute("state", lower(((c.a.n.e.table.Crossing) node).getCrossingState()));
    }
    if (node instanceof ParamTable) {
      out.attribute("side", lower(((ParamTable<?>) node).getKeyKind()));
    }
    // An offset of 0 is left out.
    if (node instanceof NodeSequence && ((NodeSequence<?>) node).getOffset() != 0) {
      out.attributeInt("offset", ((NodeSequence<?>) node).getOffset());
    }
    out.closeStartTag();
    // A NodeSequence writes each non-null child in turn, a KeyedNode its root node; either way the
    // children come back through this method, so the tree is written depth first.
    if (node instanceof NodeSequence) {
      for (TrackNode child : ((NodeSequence<?>) node).getChildren()) {
        if (child != null) {
          writeTrackNode(child);
        }
      }
    } else if (node instanceof KeyedNode && ((KeyedNode<?>) node).getRoot() != null) {
      writeTrackNode(((KeyedNode<?>) node).getRoot());
    }
    out.endTag(tag);
  }

  private void writeSideFeedback(String tag, Signal3 feedback, float shift) {
    if (feedback == null) {
      return;
    }
    out.startTag(tag);
    out.attribute("name", feedback.getName());
    // A shift of 0 is left out.
    if (shift != 0) {
      out.attributeFloat("shift", shift);
    }
    out.closeEmptyTag();
  }

  private void writeLocomotive(Train locomotive) {
    out.startTag("locomotive");
    out.attribute("name", locomotive.getName());
    out.attribute("type", lower(locomotive.getBody()));
    out.attribute("polarity", lower(locomotive.getTimetable()));
    out.attribute("direction", lower(locomotive.getAnchor()));
    out.attribute("gauge", lower(locomotive.getGraph()));
    out.attribute("cabin", lower(locomotive.getReservation()));
    out.attributeBoolean("active", locomotive.isActive());
    out.closeStartTag();
    writeTexts(locomotive);
    writeOptions(locomotive.getItems());
    writeAssignedInterface(locomotive.getInterface(), locomotive.getChain(), true);
    if (locomotive.getLength() != 0) {
      out.elementFloat("length", locomotive.getLength());
    }
    // A locomotive passes its car count as the kick-start, which writeDecoder writes only for an
    // analog decoder.
    writeDecoder(locomotive.getDecoder(), locomotive.getElementId(), locomotive.getCarCount());
    writeImage(locomotive.getImage());
    writeFeedbackOffsets(locomotive.getFeedbackOffsets());
    writeFunctions(locomotive.getPinTable());
    writeConfiguration(locomotive.getControl());
    // Only locomotives write a speed-control table, before the permissions, motion and upkeep.
    writeSpeedControl(locomotive);
    writePermissions(locomotive.getLayout());
    writeMotion(locomotive);
    writeUpkeep(locomotive);
    out.endTag("locomotive");
  }

  /**
   * Speed limit, acceleration, deceleration and delay of a locomotive or car, as LocomotiveParser
   * and CarParser read them (speeds in km/h, delays in the default unit, mass delays in ms).
   */
  private void writeMotion(Locomotive3 vehicle) {
    writeSpeedLimit(vehicle.getSpeedLimit());
    // ACCELERATION is read by getAspect(), DECELERATION by getSignal()
    writeMassSimulation("acceleration", vehicle.getAspect());
    writeMassSimulation("deceleration", vehicle.getSignal());
    Delay2 delay = vehicle.getOwner4();
    // A null delay writes nothing; otherwise the forward and backward values are written.
    if (delay != null) {
      out.startTag("delay");
      out.attributeFloat("forward", delay.getForward());
      out.attributeFloat("backward", delay.getBackward());
      out.closeEmptyTag();
    }
  }

  /**
   * A vehicle's function table as FunctionsParser reads it: number, id, description and the
   * momentary, inverted and duration details.
   */
  private void writeFunctions(NamedPinTable functions) {
    if (functions == null || functions.isEmpty()) {
      return;
    }
    out.startTagClosed("functions");
    // forEachNamed hands each function over together with its number.
    functions.forEachNamed((function, number) -> {
      out.startTag("function");
      out.attributeInt("nr", number);
      // An empty id is left out, and a duration of 0 as well.
      if (!function.getName().isEmpty()) {
        out.attribute("id", function.getName());
      }
      out.attribute("description", function.getDescription());
      out.attributeBoolean("momentary", function.isPrimary());
      out.attributeBoolean("inverted", function.isSecondary());
      if (function.getNumber() != 0) {
        out.attributeInt("duration", function.getNumber());
      }
      out.closeEmptyTag();
    });
    out.endTag("functions");
  }

  /**
   * Maintenance period, fuel and the odometer totals of a locomotive or car, as LocomotiveParser,
   * CarParser and TotalParser read them (the distance is read divided by 100, the time in
   * seconds).
   */
  private void writeUpkeep(Locomotive3 vehicle) {
    MaintenanceTime maintenance = vehicle.getMaintenance();
    if (maintenance != null && !maintenance.isNone()) {
      out.startTag("maintenance");
      out.attributeInt("period", maintenance.getSeconds());
      out.closeEmptyTag();
    }
    Fuel fuel = vehicle.getFuel();
    // Fuel.EMPTY counts as unset and writes nothing.
    if (fuel != null && !fuel.equals(Fuel.EMPTY)) {
      out.startTag("fuel");
      out.attributeInt("start", fuel.getStart());
      out.attributeInt("period", fuel.getPeriod());
      out.attributeInt("percentage", fuel.getRemaining());
      out.attributeBoolean("derived", fuel.isAutoFill());
      out.closeEmptyTag();
    }
    Odometer totals = vehicle.getPosition();
    // The totals are written when either the distance or the time is non-zero.
    if (totals != null && (totals.getTotalDistance() != 0 || totals.getTime() != 0)) {
      out.startTagClosed("total");
      // The distance is multiplied by 100 and the time divided by 1E9: a distance of 2.5 gives
      // 250.0 and a time of 3000000000 gives 3.0.
      out.element("distance", Double.toString(totals.getTotalDistance() * 100));
      out.element("time", Double.toString(totals.getTime() / 1E9));
      out.endTag("total");
    }
  }

  /**
   * The speed of each decoder step as SpeedControlParser reads it (km/h), per direction where the
   * locomotive has a backward profile of its own.
   */
  private void writeSpeedControl(Train locomotive) {
    SpeedProfile forward = locomotive.findLink(app.layout.model2.Direction.FORWARD);
    if (forward == null) {
      return;
    }
    SpeedProfile backward = locomotive.findLink(app.layout.model2.Direction.BACKWARD);
    // The step count comes from the forward profile alone.
    int count = forward.length();
    out.startTag("speed-control");
    out.attributeInt("count", count);
    out.attributeBoolean("direction-specific", backward != null);
    out.closeStartTag();
    for (int step = 0; step < count; step++) {
      out.startTag("speed");
      out.attributeInt("step", step);
      // With a backward profile each step gets a forward and a backward speed; otherwise one
      // value.
      if (backward != null) {
        out.attributeFloat("forward", forward.speedAt(step));
        out.attributeFloat("backward", backward.speedAt(step));
      } else {
        out.attributeFloat("value", forward.speedAt(step));
      }
      out.closeEmptyTag();
    }
    out.endTag("speed-control");
  }

  /**
   * The configuration parameters of an accessory or vehicle as ConfigurationHandler reads them.
   */
  private void writeConfiguration(Configuration2 configuration) {
    if (configuration == null || configuration.isEmpty()) {
      return;
    }
    startSection("configuration", configuration.size());
    for (AddressedValue parameter : configuration) {
      out.startTag("parameter");
      out.attributeInt("nr", parameter.getRank());
      // A channel of -1 marks a parameter without a value, and the value attribute is left out.
      if (parameter.getChannel() != -1) {
        out.attributeInt("value", parameter.getChannel());
      }
      out.attribute("type", lower(parameter.getType()));
      String description = parameter.getLabel();
      // A parameter without a description is closed empty; otherwise the description is its one
      // child.
      if (description == null || description.isEmpty()) {
        out.closeEmptyTag();
      } else {
        out.closeStartTag();
        out.element("description", description);
        out.endTag("parameter");
      }
    }
    out.endTag("configuration");
  }

  /**
   * The blocks a vehicle or train type may or may not use, as PermissionsParser reads them;
   * nothing for the default (no block listed, access forbidden to the unlisted ones).
   */
  private void writePermissions(ActionSet permissions) {
    // An empty inverted set is the default and writes nothing; an empty set that is not inverted
    // is still written, with count 0 and access-forbidden false.
    if (permissions == null || (permissions.isEmpty() && permissions.isInverted())) {
      return;
    }
    out.startTag("permissions");
    out.attributeInt("count", permissions.size());
    out.attributeBoolean("access-forbidden", permissions.isInverted());
    out.closeStartTag();
    for (DirectedPoint point : permissions) {
      out.startTag("block");
      out.attribute("name", point.getPoint().getName());
      out.attribute("side", lower(point.getSide()));
      out.closeEmptyTag();
    }
    out.endTag("permissions");
  }

  private void writeSpeedLimit(SpeedLimit limit) {
    // Only a limited speed limit is written, with its forward and backward speeds.
    if (limit != null && limit.isLimited()) {
      out.startTag("speed-limit");
      out.attributeFloat("forward", limit.getForward());
      out.attributeFloat("backward", limit.getBackward());
      out.closeEmptyTag();
    }
  }

  private void writeMassSimulation(String tag, MassSimulation simulation) {
    // A null simulation or one that is none writes nothing.
    if (simulation == null || simulation.isNone()) {
      return;
    }
    out.startTag(tag);
    // The delay takes getMass() and is marked as milliseconds by the unit attribute.
    out.attributeInt("delay", simulation.getMass());
    out.attribute("unit", lower(DurationUnit.MS));
    out.attributeInt("step", simulation.getStep());
    out.closeEmptyTag();
  }

  /**
   * The decoder protocol of a vehicle with the attributes that BaseElementParser.parseProtocol
   * reads for it, the decoder id, and the kick-start of analog control.
   */
  private void writeDecoder(loco.protocol.Address decoder, ElementId id, int kickstart) {
    if (decoder == null) {
      return;
    }
    out.startTag("decoder");
    ProtocolType protocol = decoder.protocol();
    // ProtocolType.NONE is written as "default"; every other protocol as its lower-case name.
    out.attribute("protocol", protocol == ProtocolType.NONE ? "default" : lower(protocol));
    // Each protocol adds its own attributes; protocols without a case add none.
    switch (protocol) {
      case DCC:
        out.attributeInt("steps", decoder.number());
        out.attributeBoolean("extended", decoder.isAlternate());
        break;
      case MCC:
      case MULTI:
      case BRAREVAN2:
        out.attributeInt("steps", decoder.number());
        break;
      case MFX:
        out.attributeInt("functions", decoder.bits());
        break;
      case MOTOROLA:
        out.attribute("type", lower(((MotorolaAddress) decoder).getVariant()));
        break;
      case BRAREVAN:
        out.attributeBoolean("susi", ((BrarevanAddress) decoder).isSusi());
        out.attributeBoolean("dynamic", ((BrarevanAddress) decoder).isDual());
        break;
      case ANALOG:
        if (kickstart != 0) {
          out.attributeInt("kickstart", kickstart);
        }
        break;
      default:
        break;
    }
    // The decoder id is written as hex only when set.
    if (id != null && id.isSet()) {
      out.attribute("id", id.toHex());
    }
    out.closeEmptyTag();
  }

  /**
   * Writes the boards as a "switchboards" element.
   */
  public void writeSwitchboards(ImmutableList<Board> boards) {
    // The count is boards.size(); each board becomes one switchboard element.
    startSection("switchboards", boards.size());
    for (Board board : boards) {
      writeSwitchboard(board);
    }
    out.endTag("switchboards");
  }

  private void writeSwitchboard(Board board) {
    ImmutableList<BoardItem> items = board.getItems();
    out.startTag("switchboard");
    out.attribute("title", board.getTitle());
    out.attributeInt("gridWidth", board.getWidth());
    out.attributeInt("gridHeight", board.getHeight());
    out.attributeInt("count", items.size());
    out.closeStartTag();
    writeKeyMappings(board.getMarkers());
    // Each item gets its cell from a grid element, so the parser's cursor never has to follow
    // the items. Road items go in a "road" element, which is how the parser tells a road
    // straight from a track straight; a run of items of one group shares the group element.
    boolean road = false;
    // group is the grouping element now open and road whether a road element is open; each is
    // closed as soon as an item no longer belongs to it.
    BlockElement group = null;
    for (BoardItem item : items) {
      boolean isRoad = item instanceof ItemSource2;
      BlockElement source = (item instanceof ItemSource) ? ((ItemSource) item).getSource() : null;
      // The group is closed before road changes, so the elements stay nested: items A and B of
      // group G then C with none write G's body, A, B, G's end, then C.
      if (group != null && (source != group || isRoad != road)) {
        out.endTag(group.typeName());
        group = null;
      }
      if (isRoad != road) {
        if (road) {
          out.endTag("road");
        } else {
          out.startTag("road");
          out.closeStartTag();
        }
        road = isRoad;
      }
      if (source != null && group == null) {
        // writeBody opens the group's element, which is later ended with typeName().
        source.writeBody(out);
        group = source;
      }
      out.startTag("grid");
      out.attributeInt("gridX", item.getColumn());
      out.attributeInt("gridY", item.getRow());
      out.closeEmptyTag();
      // The item writes itself after its grid cell, with Direction.NONE for both directions and 1
      // as the last argument.
      item.write(out, Direction.NONE, Direction.NONE, 1);
    }
    // An open group is closed before the road element, keeping the nesting the loop uses.
    if (group != null) {
      out.endTag(group.typeName());
    }
    if (road) {
      out.endTag("road");
    }
    out.endTag("switchboard");
  }

  private void writeKeyMappings(ImmutableList<TrackKey> markers) {
    // An empty list writes no key-mappings section.
    if (markers.isEmpty()) {
      return;
    }
    startSection("key-mappings", markers.size());
    for (TrackKey marker : markers) {
      String tag = keyTarget(marker.getDirection());
      // A target with no element name writes no key.
      if (tag == null) {
        continue;
      }
      KeyStroke key = marker.getTrack();
      out.startTag("key");
      out.attribute("name", key.getKeyCode().toName());
      String modifiers = key.getModifiers().toKeyString();
      // An empty modifier string leaves the modifier attribute out.
      if (!modifiers.isEmpty()) {
        out.attribute("modifier", modifiers);
      }
      out.closeStartTag();
      writeNamedBlock(out, tag, marker.getDirection());
      out.endTag("key");
    }
    out.endTag("key-mappings");
  }

  /**
   * The key-mapping element name of a mapped object, as KeyMappingParser looks it up; null for
   * a kind it does not read.
   */
  private static String keyTarget(SortableObject target) {
    // The checks run in this order, so an object of several kinds gets the first tag; a Block uses
    // its device tag, e.g. TRANSFER_TABLE gives transfer-table.
    if (target instanceof Block) {
      return deviceTag(((Block) target).getType());
    } else if (target instanceof TrainController) {
      return "track";
    } else if (target instanceof Booster) {
      return "booster";
    } else if (target instanceof Signal3) {
      return "feedback";
    } else if (target instanceof Locomotive4) {
      return "block";
    } else if (target instanceof RailDevice) {
      return "lane";
    } else if (target instanceof app.layout.model2.Accessory) {
      return "station";
    } else if (target instanceof Turnout) {
      return "intersection";
    }
    return null;
  }
}
