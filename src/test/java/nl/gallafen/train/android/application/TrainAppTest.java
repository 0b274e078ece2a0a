/*
 * Runs the Android app end to end under Robolectric against a LayoutServer on a background thread
 * of this JVM. Each test builds a screen and binds it to BoundTrainService through the shadow
 * application. It then creates the service, so the service's client connects to the server, and
 * checks screens and client-side model objects as the server's events update them. waitFor pumps
 * the main looper, because binds, model events and view updates arrive as posted messages. The
 * server starts at most once per JVM, and @After destroys the test's service; under NAME_ASCENDING
 * the test whose name begins with "before" sorts first.
 */
package nl.gallafen.train.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import app.board.item.Board;
import app.board.item.BoardItem;
import app.board.item.TurnoutItemBase;
import app.draw.Point;
import app.layout.model2.Block;
import app.layout.model2.RollingStock;
import app.layout.model2.Train;
import app.layout.model2.VehicleControl;
import app.main.layout.connection.ConnectionManager;
import app.map.fragment.LocDetailFragment;
import app.map.layer.ModelView;
import app.pathing.RouteState;
import app.signal.SpeedScale;
import app.station.TrackState;
import b.a.a.a.d;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import network.BroadcastScanner;
import nl.gallafen.android.application50.R;
import nl.gallafen.train.android.service.BoundTrainService;
import nl.gallafen.train.android.view.BoardPager;
import nl.gallafen.train.android.view.BoardStrip;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import standin.server.LayoutServer;

/**
 * The app's jobs from its own start: Robolectric creates TrainServiceApplication and the screens,
 * each screen binds BoundTrainService, whose TrainClientService discovers the stand-in layout
 * server on this machine and connects to it. The server (stubs/standin/server, port 7120 as the
 * client expects) runs in this JVM from the second test on; the first test (by name) runs before
 * it, without a server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainAppTest {

  /**
   * Static because JUnit makes a new TrainAppTest for each test. It is set once the server thread
   * is launched, not once the server accepts, so later calls skip the launch and only probe the
   * port.
   */
  private static boolean serverStarted;

  /**
   * The Robolectric application: it supplies strings and intents, and its shadow routes
   * bindService to the test's service.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<BoundTrainService> service;

  /** The stand-in server on the client's port, once for all tests; waits until it accepts. */
  private static void startServer() throws Exception {
    // Only the first call launches the thread; every call, first or later, then probes until the
    // port accepts.
    if (!serverStarted) {
      Thread server = new Thread(() -> {
        // Any exception from LayoutServer.main is swallowed here; a server that never listens is
        // reported by the probe loop's assertion instead.
        try { LayoutServer.main(new String[] {"stubs/standin/server/layout.xml", "7120"}); } catch (Exception ignored) { }
      });
      // Daemon, so a server thread still running does not keep the JVM from exiting after the
      // tests.
      server.setDaemon(true);
      server.start();
      serverStarted = true;
    }
    // Up to 101 tries: i = 0..99 fail, assert and sleep 50 ms each (about 5 s), and the failure at
    // i = 100 fails the assertion.
    for (int i = 0; ; i++) {
      // A successful connect proves the port listens; try-with-resources closes the probe socket
      // at once.
      try (Socket probe = new Socket("127.0.0.1", 7120)) {
        return;
      } catch (IOException notYet) {
        assertTrue("stand-in server did not start", i < 100);
        Thread.sleep(50);
      }
    }
  }

  /**
   * Android's part of a bind: the service's binder answers the screens' intent. The caller creates
   * the service (which starts discovery) once the screen has bound: on this machine a discovery
   * without server fails at once, and the service tells only the listeners it already has.
   */
  private void registerService() {
    // Set before the service is built and created, so the discovery that service.create starts is
    // aimed at the loopback address where the server listens.
    System.setProperty(BroadcastScanner.TARGET_PROPERTY, "127.0.0.1");
    // Only builds the controller: the service object exists, but its onCreate does not run until
    // the caller calls service.create().
    service = Robolectric.buildService(BoundTrainService.class);
    Intent bind = new Intent(app, BoundTrainService.class);
    // Maps the intent to the binder from onBind, so a screen's bindService for BoundTrainService
    // gets this binder even before the service is created.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        bind, new ComponentName(app, BoundTrainService.class), service.get().onBind(bind));
  }

  /**
   * Ends the test's service as Android does: its ConnectionManager.shutdown also shuts down the
   * process-wide EventExecutor, so the next test's service, created in this process, needs that
   * executor started again to get its model events.
   */
  @After
  public void endService() {
    // Runs onDestroy on the controller of the latest registerService only.
    service.destroy();
  }

  /** Starts server and service and waits until the client holds the server's locos. */
  private ConnectionManager connect() throws Exception {
    startServer();
    registerService();
    // Created after startServer, so discovery finds a server that already accepts connections.
    service.create();
    // The client counts as ready once its registry holds "V 200", one of the server's locos. The
    // null check on client() guards the chain before getTool is called.
    waitFor("the server's locos", () -> client() != null && client().getTool().getRegistry().findByName("V 200") != null);
    return client();
  }

  private ConnectionManager client() {
    // Not cached: each call asks the current service, which a later connect may have replaced.
    return service.get().getTrainClient().getClient();
  }

  /** Runs the main looper until done, for at most 20 s. */
  private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (true) {
      // Each round first runs the posted main-thread work, then tests the condition; the sleep
      // gives the server thread time between rounds.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      // Checked after done, so a condition met in the last round still passes. The deadline is
      // wall-clock time, not Robolectric's clock.
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private static boolean near(float actual, float expected) {
    // Tolerance for float speeds: 65.004 counts as 65, and 65.02 does not.
    return Math.abs(actual - expected) < 0.01f;
  }

  private LocDetailActivity openThrottle(String loco) throws Exception {
    // Every call connects anew, so a test calling openThrottle twice gets two services and two
    // clients, each with its own model objects.
    connect();
    // ParentClassName names the screen that Up returns to;
    // upWithoutAParentInTheIntentGoesToTheLocList leaves it out.
    Intent intent = new Intent(app, LocDetailActivity.class)
        .putExtra("ItemName", loco).putExtra("ParentClassName", LocListActivity.class.getName());
    LocDetailActivity screen = Robolectric.buildActivity(LocDetailActivity.class, intent).setup().get();
    // Waits so callers never get a fragment whose current loco is still null.
    waitFor("the loco on the throttle", () -> screen.getDetailFragment().getCurrentLoc() != null);
    return screen;
  }

  @Test
  public void beforeServerStartsTheScreenSaysUnavailableAndCloses() throws Exception {
    // No startServer here: this test must see the service fail to find a server.
    registerService();
    LocListActivity screen = Robolectric.buildActivity(LocListActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle(); // the screen's bind is connected
    // Created only after the bind is connected, so the screen is already a listener when the
    // failure is reported (see registerService).
    service.create();
    // isFinishing turns true once the screen closes itself in response to the failure.
    waitFor("the screen to close", screen::isFinishing);
    assertEquals(app.getString(R.string.server_unavailable), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void connectListsTheServersLocosAndATapOpensOne() throws Exception {
    startServer();
    registerService();
    LocListActivity screen = Robolectric.buildActivity(LocListActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle(); // the screen's bind is connected
    service.create();
    ListView list = screen.getListFragment().getListView();
    // Waits until the adapter exists and holds both of the server's locos; the row at 0 is
    // expected to be BR 01.
    waitFor("the loco list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("BR 01", ((TextView) row.findViewById(R.id.name)).getText().toString());
    assertEquals("Steam express loco", ((TextView) row.findViewById(R.id.description)).getText().toString());

    // Runs the list's click listener; the shadow records the intent it starts instead of opening
    // the screen.
    list.performItemClick(row, 0, 0);
    Intent detail = shadowOf(screen).getNextStartedActivity();
    assertEquals(LocDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals("BR 01", detail.getStringExtra("ItemName"));
    assertEquals(LocListActivity.class.getName(), detail.getStringExtra("ParentClassName"));
  }

  @Test
  public void throttleSendsItsRequestsAndFollowsTheServer() throws Exception {
    LocDetailFragment throttle = openThrottle("BR 01").getDetailFragment();
    Train loco = throttle.getCurrentLoc();
    View view = throttle.getView();
    SeekBar bar = view.findViewById(R.id.desiredSpeed);

    // The bar spans the loco's top speed (130 in the data file); the server gives the decoder step.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
    // Progress 500 is expected to give speed 65, half of 130, and a decoder step of half
    // getSpeedSteps rounded (e.g. 28 steps gives 14). getProgress()==500 checks that the server's
    // echo leaves the bar where the user put it.
    waitFor("the half speed and step", () -> near(loco.getSpeed(), 65f) && bar.getProgress() == 500
        && loco.getSpeedStep() == Math.round(loco.getSpeedSteps() / 2f));
    view.findViewById(R.id.halt).performClick();
    // Halt must both zero the loco's speed and reset the bar.
    waitFor("the stop", () -> loco.getSpeed() == 0f && bar.getProgress() == 0);

    var before = loco.getDirection();
    view.findViewById(R.id.turn).performClick();
    // before.reverse() is the opposite of the direction the loco had before the tap.
    waitFor("the other direction", () -> loco.getDirection() == before.reverse());
  }

  @Test
  public void functionButtonSwitchesTheFunctionAtTheServer() throws Exception {
    LocDetailFragment throttle = openThrottle("BR 01").getDetailFragment();
    // A second client's loco changes only by the server's events: the request must reach it.
    Train other = openThrottle("BR 01").getDetailFragment().getCurrentLoc();
    // Two clients give two distinct Train objects, so the second shows the server's state rather
    // than the first client's.
    assertNotSame(throttle.getCurrentLoc(), other);
    // findViewWithTag compares with equals, so the boxed Integer 2 finds the button tagged for
    // function 2.
    View button = ((LinearLayout) throttle.getView().findViewById(R.id.functions)).findViewWithTag(2);
    // Function 2 starts off, so the first tap turns it on and the second turns it off.
    assertFalse(other.getFunctions().get(2));

    button.performClick();
    // isSelected shows that the server's event also came back to the first client's button.
    waitFor("function 2 on at the server", () -> other.getFunctions().get(2) && button.isSelected());
    button.performClick();
    waitFor("function 2 off at the server", () -> !other.getFunctions().get(2) && !button.isSelected());
  }

  @Test
  public void routeAndReservationButtonsSendTheirRequestsAndFollowTheServer() throws Exception {
    LocDetailFragment throttle = openThrottle("V 200").getDetailFragment();
    // A second client's train changes only by the server's events: each request must reach it.
    LocDetailFragment other = openThrottle("V 200").getDetailFragment();
    // A loco's train is found after the loco itself, so both clients' trains are awaited before
    // use.
    waitFor("the loco's train", () -> throttle.getCurrentTrain() != null && other.getCurrentTrain() != null);
    RollingStock train = other.getCurrentTrain();
    assertNotSame(throttle.getCurrentTrain(), train);
    View view = throttle.getView();
    assertEquals("Route R1 Station to siding", ((TextView) view.findViewById(R.id.route)).getText().toString());
    View start = view.findViewById(R.id.start);
    View finish = view.findViewById(R.id.finish);
    View cancel = view.findViewById(R.id.cancel);

    view.findViewById(R.id.add_reservation).performClick();
    // The assertions read the second client's train, so each change must have come back from the
    // server.
    waitFor("the route's next block reserved", () -> train.getConsist().hasReserved());
    // After one add, the tail of the consist is the newly reserved block, B2.
    assertEquals("B2", train.getConsist().getTail().getName());
    view.findViewById(R.id.remove_reservation).performClick();
    waitFor("the reservation removed", () -> !train.getConsist().hasReserved());

    start.performClick();
    // Start also puts the train under AUTOMATIC control. Per state, ACTIVE enables finish and
    // disables start, FINISHING disables finish and enables cancel, and NONE enables start and
    // disables cancel.
    waitFor("the route started", () -> train.getRouteState() == RouteState.ACTIVE
        && train.getControlType() == VehicleControl.AUTOMATIC && finish.isEnabled() && !start.isEnabled());
    finish.performClick();
    waitFor("the route finishing", () -> train.getRouteState() == RouteState.FINISHING
        && !finish.isEnabled() && cancel.isEnabled());
    cancel.performClick();
    waitFor("the route cancelled", () -> train.getRouteState() == RouteState.NONE
        && start.isEnabled() && !cancel.isEnabled());
  }

  @Test
  public void stepKeysStepTheSpeedAndAHeldMinusStops() throws Exception {
    LocDetailActivity screen = openThrottle("V 200");
    Train loco = screen.getDetailFragment().getCurrentLoc();
    float start = loco.getSpeed();

    // Volume up and plus both step the speed up; each wait compares with the speed captured before
    // that key.
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    waitFor("a step up", () -> loco.getSpeed() > start);
    float stepped = loco.getSpeed();
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
    waitFor("a second step up", () -> loco.getSpeed() > stepped);
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    // near, not ==, because one step down is expected to land back on the speed of the first step
    // up.
    waitFor("a step down", () -> near(loco.getSpeed(), stepped));
    long now = SystemClock.uptimeMillis();
    // The last argument is the repeat count, 3, so this minus press arrives as a held key, which
    // must stop the loco instead of stepping it down.
    screen.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS, 3));
    waitFor("the held key's stop", () -> loco.getSpeed() == 0f);
  }

  @Test
  public void throttleDeviceKnobAndStopReachTheLoco() throws Exception {
    // Set before the screen is built, so the fragment tagged mc2:throttle exists (asserted below).
    // It is cleared in finally so later tests run without it.
    System.setProperty("train.throttle.device", "true");
    try {
      LocDetailActivity screen = openThrottle("BR 01");
      Train loco = screen.getDetailFragment().getCurrentLoc();
      d device = (d) screen.getFragmentManager().findFragmentByTag("mc2:throttle");
      assertNotNull(device);

      device.turnKnob(131); // half way on the device's 0..255 scale
      // The expected speed is half the loco's speed-scale length in its current direction; a
      // length of 130 would give 65.
      float half = 0.5f * SpeedScale.getLength(loco, loco.getDirection());
      waitFor("the knob's speed", () -> near(loco.getSpeed(), half));
      device.pressStop();
      waitFor("the device's stop", () -> loco.getSpeed() == 0f);
    } finally {
      System.clearProperty("train.throttle.device");
    }
  }

  @Test
  public void throttleDeviceReachesTheLocoAfterTheScreenIsRecreated() throws Exception {
    System.setProperty("train.throttle.device", "true");
    try {
      connect();
      // No ParentClassName: this test is only about the device after recreation.
      Intent intent = new Intent(app, LocDetailActivity.class).putExtra("ItemName", "BR 01");
      ActivityController<LocDetailActivity> controller =
          Robolectric.buildActivity(LocDetailActivity.class, intent).setup();
      controller.recreate(); // as on a screen rotation
      // After recreate, get() returns the new activity, so the lookups below act on the re-created
      // screen and fragment.
      LocDetailActivity screen = controller.get();
      waitFor("the loco on the throttle", () -> screen.getDetailFragment().getCurrentLoc() != null);
      Train loco = screen.getDetailFragment().getCurrentLoc();
      ((d) screen.getFragmentManager().findFragmentByTag("mc2:throttle")).turnKnob(131);
      float half = 0.5f * SpeedScale.getLength(loco, loco.getDirection());
      waitFor("the knob's speed", () -> near(loco.getSpeed(), half));
    } finally {
      System.clearProperty("train.throttle.device");
    }
  }

  @Test
  public void trackPowerStopAndGoFromTheActionBar() throws Exception {
    ConnectionManager client = connect();
    LocListActivity screen = Robolectric.buildActivity(LocListActivity.class).setup().get();
    // The client's command stations; the assertion below requires at least one, so allMatch cannot
    // pass on an empty list.
    var stations = client.getTool().getQueue().getSnapshot();
    assertFalse("the server lists no command station", stations.isEmpty());

    // Runs the screen's onOptionsItemSelected for the stop action.
    shadowOf(screen).clickMenuItem(R.id.action_stop);
    waitFor("track power off", () -> stations.stream().allMatch(s -> s.getOptions() == TrackState.STOP));
    // A second connect gives a new service and client. Its own snapshot shows that the server kept
    // STOP, not just the first client.
    var later = connect().getTool().getQueue().getSnapshot();
    waitFor("track power off in a new session", () -> later.stream().allMatch(s -> s.getOptions() == TrackState.STOP));
    shadowOf(screen).clickMenuItem(R.id.action_go);
    // Checked again on the first client's stations.
    waitFor("track power on", () -> stations.stream().allMatch(s -> s.getOptions() == TrackState.GO));
  }

  @Test
  public void switchboardShowsTheServersBoardAndATapSwitchesATurnout() throws Exception {
    ConnectionManager client = connect();
    SwitchboardActivity screen = Robolectric.buildActivity(SwitchboardActivity.class).setup().get();
    BoardStrip strip = screen.findViewById(R.id.board_strip);
    BoardPager pager = screen.findViewById(R.id.board_pager);
    // The pager's ModelView appears before its model is set, so both are awaited.
    waitFor("the board's page", () -> find(pager, ModelView.class) != null
        && find(pager, ModelView.class).getModel() != null);
    // Child 1 of the strip is expected to carry the first board's name, "Station".
    assertEquals("Station", ((TextView) strip.getChildAt(1)).getText().toString());

    Board board = client.getModel().getBoards().get(0);
    Block turnout = null;
    // The loop does not break, so the last turnout on board 0 that has a controller is taken.
    for (BoardItem item : board.getItems()) {
      if (item instanceof TurnoutItemBase && ((TurnoutItemBase<?>) item).getController() != null) {
        turnout = (Block) ((TurnoutItemBase<?>) item).getController();
      }
    }
    assertNotNull("the board has no turnout with an accessory", turnout);
    // Compared by reference below: any new head object from the server counts as a change.
    Object before = turnout.getHead();

    ModelView map = find(pager, ModelView.class);
    Point at = toolPosition(map);
    assertNotNull("no control on the drawing", at);
    long now = SystemClock.uptimeMillis();
    // A down and an up at the same point, 50 ms apart, form a tap on the control found by
    // toolPosition.
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a single tap is confirmed after the double-tap time
    // A final copy, so the lambdas below can use it.
    Block switched = turnout;
    waitFor("the server's new turnout state", () -> switched.getHead() != before);
    // A new session's buffer, looked up by name, must show the head the first client reached, so
    // the switch reached the server.
    Block later = connect().getTool().getBuffer().findByName(turnout.getName());
    waitFor("the new turnout state in a new session", () -> later.getHead() == switched.getHead());
  }

  /** The screen position of the first control on the view's drawing, scanning the model area. */
  private static Point toolPosition(ModelView map) {
    var drawing = map.getModel();
    var viewport = map.getDelegate();
    // Scans model coordinates from (1, 1) in steps of 3, row by row, across the viewport's width
    // and height. The first hit is mapped to the screen by scale and offset; x = 4 at scale 2 and
    // offset 10 gives 18. Returns null if no probe finds a control.
    for (double y = 1; y < viewport.getHeight(); y += 3) {
      for (double x = 1; x < viewport.getWidth(); x += 3) {
        if (drawing.findToolAt(new Point(x, y)) != null) {
          return new Point(viewport.getOffsetX() + x * map.getScale(), viewport.getOffsetY() + y * map.getScale());
        }
      }
    }
    return null;
  }

  private static <T extends View> T find(View view, Class<T> type) {
    // Depth-first and pre-order: the view itself is checked before its children, and the first
    // match in child order wins.
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void serverInfoShowsTheServersBuild() throws Exception {
    connect();
    ServerInfoActivity screen = Robolectric.buildActivity(ServerInfoActivity.class).setup().get();
    TextView name = screen.findViewById(R.id.name);
    // contentEquals, because getText returns a CharSequence that need not be a String.
    waitFor("the server's name", () -> "Stand-in layout".contentEquals(name.getText()));
    String version = ((TextView) screen.findViewById(R.id.version)).getText().toString();
    // A prefix test, so any suffix after the version passes; the failure message shows the text
    // actually displayed.
    assertTrue(version, version.startsWith("Stand-in 5.0.12"));
  }

  @Test
  public void upGoesToTheParentScreenWithTheLoco() throws Exception {
    LocDetailActivity screen = openThrottle("BR 01");
    // android.R.id.home is the action bar's Up item.
    shadowOf(screen).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(screen).getNextStartedActivity();
    assertEquals(LocListActivity.class.getName(), up.getComponent().getClassName());
    // The loco's name goes back to the list along with the navigation.
    assertEquals("BR 01", up.getStringExtra("ItemName"));
    // Up also finishes the throttle screen.
    assertTrue(screen.isFinishing());
  }

  @Test
  public void upWithoutAParentInTheIntentGoesToTheLocList() throws Exception {
    connect();
    Intent intent = new Intent(app, LocDetailActivity.class).putExtra("ItemName", "BR 01");
    LocDetailActivity screen = Robolectric.buildActivity(LocDetailActivity.class, intent).setup().get();
    shadowOf(screen).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(screen).getNextStartedActivity();
    // Without ParentClassName the screen falls back to the loco list.
    assertEquals(LocListActivity.class.getName(), up.getComponent().getClassName());
  }
}
