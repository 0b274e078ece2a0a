package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.archive.ProjectFile;
import app.layout.model2.Address4;
import app.layout.model2.Direction;
import app.layout.model2.GermanAspect;
import app.layout.model2.Locomotive4;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteUtils2;
import app.layout.model2.ScheduledEntry;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.SharedRegistry;
import app.layout.model2.Signal2;
import app.layout.model2.SpeedLimit2;
import app.layout.model2.TimedValue;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrainBlockChange;
import app.layout.model2.TrainCommand;
import app.layout.model2.TrainShunt;
import app.layout.model2.VehicleControl;
import app.main.layout.connection.ConnectionManager;
import app.pathing.RouteState;
import app.station.SessionManager;
import app.station.TrackState;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs of a local session (no server, no licence file: demo capabilities) with a DEMO interface,
 * loaded from a small project file through ConnectionManager as the program does.
 */
public class DemoSessionTest {

  private final ConnectionManager manager = ConnectionManager.createDefault(null, null);

  private final BaseController editor = (BaseController) manager.getTool();

  private boolean load(String name) throws Exception {
    File file = new File(getClass().getResource(name).toURI());
    return manager.load(ProjectFile.forFile(file));
  }

  @After
  public void close() {
    editor.close();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static <T> T named(Iterable<?> items, String name) {
    for (Object item : items) {
      if (((AbstractTrackItem<?, ?, ?, ?>) item).getName().equals(name)) {
        @SuppressWarnings("unchecked")
        T found = (T) item;
        return found;
      }
    }
    return null;
  }

  private void startDemo() throws Exception {
    assertTrue(load("demo.tcd"));
    SessionManager demo = (SessionManager) editor.getQueue().iterator().next();
    editor.start();
    await(() -> demo.getOptions() == TrackState.CONNECT);
    editor.setStatus(TrackState.GO);
    await(() -> demo.getOptions() == TrackState.GO);
  }

  private AbstractFeedback report(String name, boolean occupied) {
    AbstractFeedback feedback = named(editor.getResources(), name);
    feedback.setSecondaryRoute(TimedValue.ofBoolean(occupied));
    return feedback;
  }

  /**
   * Reserves up to the target block for the train (SEMI), starts the loco at the step and reports
   * the entry feedback, which takes the train into the entered block as its control block.
   */
  private TrackLocation driveInto(Train train, String target, String locoName, int step,
      String entry, Locomotive4 entered) throws Exception {
    Locomotive4 last = named(editor.getFilterSet(), target);
    train.move(TrainBlockChange.ADD_RESERVATION, last, VehicleControl.SEMI);
    await(() -> last.getSequence().findTrain(train) != null);
    TrackLocation loco = named(editor.getRegistry(), locoName);
    loco.setSpeedStep(step);
    await(() -> loco.getSpeedStep() > 0);
    report(entry, true);
    await(() -> entered.getSequence().findTrain(train).isControlled());
    return loco;
  }

  @Test
  public void demoInterfaceDrivesLocoAndSwitchesTurnout() throws Exception {
    startDemo();
    TrackLocation loco = named(editor.getRegistry(), "L1");
    loco.setSpeedStep(10);
    await(() -> loco.getSpeedStep() == 10);
    Locomotive2 turnout = named(editor.getBuffer(), "W1");
    turnout.switchToState(SectionSpec.BRANCH_LEFT);
    await(() -> turnout.getHead() == SectionSpec.BRANCH_LEFT);
  }

  @Test
  public void reservationSetsRouteThroughTurnoutAndReleasesIt() throws Exception {
    startDemo();
    Train train = named(editor.getLayout(), "T1");
    Locomotive2 turnout = named(editor.getBuffer(), "W1");
    Locomotive4 b2 = named(editor.getFilterSet(), "B2");
    turnout.switchToState(SectionSpec.STRAIGHT);
    await(() -> turnout.getHead() == SectionSpec.STRAIGHT);
    train.move(TrainBlockChange.ADD_RESERVATION, b2, VehicleControl.SEMI);
    await(() -> b2.getSequence().findTrain(train) != null && turnout.getHead() == SectionSpec.BRANCH_LEFT);
    train.move(TrainBlockChange.REMOVE_RESERVATION, null, VehicleControl.SEMI);
    await(() -> b2.getSequence().isFree());
  }

  @Test
  public void trackRouteSetsItsTurnoutAndIsReleased() throws Exception {
    startDemo();
    Locomotive2 turnout = named(editor.getBuffer(), "W1");
    TrackRoute route = named(editor.getIndex(), "M1");
    route.setRouteState(TrackRouteState.ACTIVE);
    await(() -> route.getStatus().isActive() && turnout.getHead() == SectionSpec.STRAIGHT);
    route.setRouteState(TrackRouteState.INACTIVE);
    assertFalse(route.getStatus().isActive());
  }

  @Test
  public void feedbackTakesDrivenTrainIntoReservedBlockSwitchesSignalAndReleasesLeftBlock()
      throws Exception {
    startDemo();
    Train train = named(editor.getLayout(), "T1");
    Locomotive4 b1 = named(editor.getFilterSet(), "B1");
    Locomotive4 b2 = named(editor.getFilterSet(), "B2");
    // F1, B1's only feedback, is occupied by the detected loco standing there.
    AbstractFeedback f1 = report("F1", true);
    TrackLocation loco = driveInto(train, "B2", "L1", 5, "F2", b2);
    await(() -> b1.getSequence().findTrain(train).getState().isReleasing());
    // With the route through W1's branch, B1's exit signal now computes proceed: the demo
    // station switches it and the model shows the new aspect.
    SignalDevice s1 = named(editor.getBuffer(), "S1");
    await(() -> s1.getHead() == GermanAspect.HP1);
    // The train has left B1: its feedback going free releases the block.
    f1.setSecondaryRoute(TimedValue.ofBoolean(false));
    await(() -> b1.getSequence().isFree());
    // Released, B1's next side computes stop again and S1 follows.
    await(() -> s1.getHead() == GermanAspect.HP0);
    // F3 is B2's stop feedback towards next, where no block follows: the train stops there.
    report("F3", true);
    await(() -> loco.getSpeedStep() == 0);
  }

  @Test
  public void blockTheTailHasLeftIsReleasedByPosition() throws Exception {
    startDemo();
    // T2 (150 cm, L2 has a speed table) runs A -> C -> E, 100 cm each; E has a stop position.
    Train train = named(editor.getLayout(), "T2");
    Locomotive4 a = named(editor.getFilterSet(), "A");
    Locomotive4 c = named(editor.getFilterSet(), "C");
    Locomotive4 e = named(editor.getFilterSet(), "E");
    TrackLocation loco = driveInto(train, "E", "L2", 28, "C1", c);
    report("E1", true);
    report("C1", false);
    await(() -> e.getSequence().findTrain(train).isControlled());
    // S2, E's signal behind the train (its prev side), is cleared by hand.
    SignalDevice s2 = named(editor.getBuffer(), "S2");
    s2.switchToState(GermanAspect.HP1);
    await(() -> s2.getHead() == GermanAspect.HP1);
    // About 60 cm into E the tail (plus the default margin) has left A, not C: A is freed on the
    // way, before the train stops.
    await(() -> a.getSequence().isFree());
    assertTrue(loco.getSpeedStep() > 0);
    assertTrue(c.getSequence().findTrain(train).getState().isReleasing());
    // The train brakes and stops by the aspect of the side it runs towards (E's next side, no
    // block ahead), not by S2 behind it.
    await(() -> loco.getSpeedStep() == 0);
  }

  /**
   * TX (60 cm, LX detected with a speed table) runs from P into Q (150 cm, stop position 125,
   * entry feedback Q1 at 0, stop feedback Q2 at 50); P's feedbacks PF1 and PF2 report it first.
   */
  private Train driveTxIntoQ(boolean reportedInP) throws Exception {
    startDemo();
    Train train = named(editor.getLayout(), "TX");
    report("PF1", reportedInP);
    report("PF2", reportedInP);
    driveInto(train, "Q", "LX", 28, "Q1", named(editor.getFilterSet(), "Q"));
    return train;
  }

  @Test
  public void blockRightBehindIsReleasedOnceTheWholeTrainIsInTheControlBlock() throws Exception {
    Train train = driveTxIntoQ(false);
    Locomotive4 p = named(editor.getFilterSet(), "P");
    assertTrue(p.getSequence().findTrain(train).getState().isReleasing());
    // Past Q2 the train's length (plus margin) lies within Q: P, the only block behind, is freed.
    report("Q2", true);
    await(() -> p.getSequence().findTrain(train) == null);
    TrackLocation loco = named(editor.getRegistry(), "LX");
    await(() -> loco.getSpeedStep() == 0);
  }

  @Test
  public void tailBlockFeedbackGoingFreeAsksTheControlBlockToReleaseByPosition() throws Exception {
    Train train = driveTxIntoQ(true);
    Locomotive4 p = named(editor.getFilterSet(), "P");
    // Stopped at 125 with Q2 never reported, the position is not trusted and P is kept.
    TrackLocation loco = named(editor.getRegistry(), "LX");
    await(() -> loco.getSpeedStep() == 0);
    assertTrue(p.getSequence().findTrain(train).getState().isReleasing());
    // PF1, in P (the tail block), goes free while PF2 is still occupied: Q releases by position.
    report("PF1", false);
    await(() -> p.getSequence().findTrain(train) == null);
  }

  @Test
  public void turnedTrainIsControlledFromItsTailBlockWithTheRouteBehindIt() throws Exception {
    startDemo();
    Train train = named(editor.getLayout(), "T1");
    Locomotive4 b1 = named(editor.getFilterSet(), "B1");
    Locomotive4 b2 = named(editor.getFilterSet(), "B2");
    report("F1", true);
    TrackLocation loco = driveInto(train, "B2", "L1", 5, "F2", b2);
    // B2 holds the route through W1 behind it. Turned round, the train is controlled from B1, its
    // tail block, which takes that route; B2 is left to release.
    var behind = RouteUtils2.getLimitsOf(b2, train);
    assertFalse(behind.isEmpty());
    loco.setDirection(Direction.BACKWARD);
    await(() -> b1.getSequence().findTrain(train).isControlled()
        && behind.equals(RouteUtils2.getLimitsOf(b1, train)));
    await(() -> RouteUtils2.getLimitsOf(b2, train).isEmpty()
        && b2.getSequence().findTrain(train).getState().isReleasing());
  }

  @Test
  public void turnedTrainGivesBackTheBlockReservedAheadAndTurnedBackIsControlledAgain()
      throws Exception {
    startDemo();
    // T2 (150 cm) stops by position in C (stop 85) with its tail in A; E is then reserved ahead.
    Train train = named(editor.getLayout(), "T2");
    Locomotive4 a = named(editor.getFilterSet(), "A");
    Locomotive4 c = named(editor.getFilterSet(), "C");
    Locomotive4 e = named(editor.getFilterSet(), "E");
    TrackLocation loco = driveInto(train, "C", "L2", 28, "C1", c);
    await(() -> loco.getSpeedStep() == 0);
    train.move(TrainBlockChange.ADD_RESERVATION, e, VehicleControl.SEMI);
    await(() -> e.getSequence().findTrain(train) != null);
    assertFalse(RouteUtils2.getLimitsOf(e, train).isEmpty());
    // Turned, A controls, C releases and E, now behind the train, is given back with its route
    // through W2.
    loco.setDirection(loco.getDirection().reverse());
    await(() -> a.getSequence().findTrain(train).isControlled() && e.getSequence().isFree()
        && c.getSequence().findTrain(train).getState().isReleasing());
    assertTrue(RouteUtils2.getLimitsOf(c, train).isEmpty());
    // Turned back, C controls again, A releases and the train is held at C's stop position.
    loco.setDirection(loco.getDirection().reverse());
    await(() -> c.getSequence().findTrain(train).isControlled()
        && a.getSequence().findTrain(train).getState().isReleasing());
    assertTrue(e.getSequence().isFree());
    loco.setSpeedStep(28);
    Thread.sleep(500);
    await(() -> loco.getSpeedStep() == 0);
  }

  @Test
  public void removedTrainLeavesItsBlock() throws Exception {
    startDemo();
    Train train = named(editor.getLayout(), "T1");
    Locomotive4 b1 = named(editor.getFilterSet(), "B1");
    assertNotNull(b1.getSequence().findTrain(train));
    assertTrue(editor.getLayout().remove(train));
    await(() -> b1.getSequence().isFree());
  }

  @Test
  public void blockTellsWhetherItsWaitsChanged() throws Exception {
    startDemo();
    Train train = named(editor.getLayout(), "T1");
    Locomotive4 b1 = named(editor.getFilterSet(), "B1");
    assertTrue(b1.updateConnection((block, waits) -> waits.withItem(ScheduledEntry.ofStart(0, train))));
    assertFalse(b1.updateConnection((block, waits) -> waits));
  }

  @Test
  public void demoRefusesAutomaticTrainRoute() throws Exception {
    startDemo();
    Train train = named(editor.getLayout(), "T1");
    train.setControlType(VehicleControl.AUTOMATIC);
    assertEquals(VehicleControl.AUTOMATIC, train.getControlType());
    assertEquals(RouteState.NONE, train.getRouteState());
    assertTrue(((Locomotive4) named(editor.getFilterSet(), "B2")).getSequence().isFree());
  }

  @Test
  public void joinActionApproachesUnderManualControlAndRestoresTheControlType() throws Exception {
    startDemo();
    // T2 (SEMI) stands in A: a JOIN action of 10 cm first drives L2 up, run as an action item does.
    Train train = named(editor.getLayout(), "T2");
    TrackLocation loco = named(editor.getRegistry(), "L2");
    assertEquals(VehicleControl.SEMI, train.getControlType());
    AtomicBoolean finished = new AtomicBoolean();
    new ActionDispatcher((action, normal) -> finished.set(normal), train).scheduleItems(
        train.getScheduler(), List.of(new TrainShunt(null, SpeedLimit2.of(TrainCommand.JOIN, 10), 0)));
    await(() -> loco.getSpeedStep() > 0);
    assertEquals(VehicleControl.MANUAL, train.getControlType());
    await(finished::get);
    assertEquals(VehicleControl.SEMI, train.getControlType());
  }

  @Test
  public void laneRegistryCreatesALaneItDoesNotKnow() {
    // as a client reads the server's lane list: a lane not known yet is created under its name
    RailDevice lane = SharedRegistry.of(editor.getTracker()).getOrCreate("X");
    assertEquals("X", lane.getName());
  }

  @Test
  public void accessoryRemovedByNameIsTheRegisteredOneThatIsReleased() throws Exception {
    assertTrue(load("demo.tcd"));
    Locomotive2 w1 = named(editor.getBuffer(), "W1");
    assertTrue(w1.hasController());
    // another instance of the same name, as an editor or a client builds it
    assertFalse(editor.getBuffer().remove(new Locomotive2("W1", "", SectionSpec.STRAIGHT, SectionOptions.LEFT)));
    assertFalse(w1.hasController());
  }

  @Test
  public void accessoryModuleTellsItsListenerOfTheSlotAnAccessoryTakes() throws Exception {
    assertTrue(load("demo.tcd"));
    Locomotive2 w1 = named(editor.getBuffer(), "W1");
    AccessoryModule module = new AccessoryModule(editor.getBuffer(), 1, 1, 16);
    AtomicInteger started = new AtomicInteger(-1);
    module.addListener(new app.event.listener.SignalListener() {
      public void onStart(Signal2 source, int port, Address4 address) {
        started.set(port);
      }
      public void onStop(Signal2 source, int port, Address4 address) {}
      public void onUpdate(Signal2 source, int port, Address4 address) {}
    });
    module.addAccessory(w1, w1.getSwitchState().getHead());
    await(() -> started.get() == 4); // address 5 is the fifth slot of the module from 1
  }

  @Test
  public void demoLimitRefusesFileWithFourLocos() throws Exception {
    assertFalse(load("limits.tcd"));
    assertFalse(editor.getRegistry().iterator().hasNext());
    assertTrue(load("demo.tcd"));
    assertNotNull(named(editor.getRegistry(), "L1"));
  }
}
