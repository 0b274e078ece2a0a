/*
 * Checks, under Robolectric with native graphics, that a switchboard parsed from XML into a
 * session is drawn onto a bitmap, that tapping its turnout switches the turnout and the picture,
 * that boards written out read back the same, and that a board naming an unknown turnout is
 * refused. Before each test, openSession creates a session and registers W1, S1 and block B1, so
 * parsed boards can resolve those names. parse feeds XML through TopLevelContext into the
 * session's model. paint renders a Drawing into an 8 by 3 grid of TILE-sized cells, and pixels
 * counts one colour per cell for the assertions.
 */
package app.diagram.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import app.board.item.Board;
import app.board.item.SoundItem;
import app.board.item.TrackTurnoutItem;
import app.board.item.Look;
import app.draw.Bounds;
import app.draw.Point;
import app.layout.model2.AccessoryState4;
import app.layout.model2.Controllable;
import app.layout.model2.Locomotive4;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.SignalType;
import app.layout.model2.SoundType;
import app.collect.immutable.Status;
import app.layout.xml.TopLevelContext;
import app.main.layout.connection.ConnectionListener;
import app.main.layout.connection.ConnectionManager;
import app.map.layer.ControlLayer;
import app.map.layer.MainThreadLayer;
import app.map.layer.TapAction;
import app.signal.BaseController;
import app.signal.RailEventListener;
import app.xml.StringXmlWriter;
import app.layout.xml.ControlXmlWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.SAXParserFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The board jobs in a local session: a pushed switchboards document is parsed into the session's
 * ItemTracker (as ClientSession.parseBoards does), drawn through Drawing, ControlFactory and
 * TrackPainter onto an Android bitmap, and the turnout is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardDrawingTest {

  /**
   * Cell size in pixels at scale 1: paint's bitmap is 8 × 21 by 3 × 21 = 168 by 63 pixels, and a
   * full cell holds 21 × 21 = 441 pixels.
   */
  private static final int TILE = 21;

  private ConnectionManager session;
  private Controllable turnout;

  @Before
  public void openSession() {
    // The listener discards status and error text, so these tests judge results only by exceptions
    // and by the model's state.
    session = ConnectionManager.createDefault(null, new ConnectionListener() {
      @Override public void showStatus(Status status) { }
      @Override public void showError(String text) { }
    });
    // The accessories and the block the board names, added as the client adds pushed ones.
    BaseController layout = (BaseController) session.getTool();
    RailEventListener accessories = layout.getBuffer();
    // The turnout is kept in a field so the tap test can read its tail and the read-back test can
    // check that the parsed item resolves to this same object.
    turnout = accessories.addSection("W1", "", SectionSpec.STRAIGHT, SectionOptions.LEFT);
    accessories.add(turnout);
    accessories.add(accessories.addSwitch("S1", "", AccessoryState4.NONE, SignalType.DE_HP0_1));
    Locomotive4 block = layout.getFilterSet().getTrainBlock("B1", null);
    layout.getFilterSet().add(block);
  }

  /**
   * A new SAX reader is built on each call and bound to the session, so parsed boards land in
   * session.getModel(); a SAXException reaches the caller, as the unknown-turnout test needs.
   */
  private void parse(Reader xml) throws Exception {
    XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    reader.setContentHandler(new TopLevelContext(session));
    reader.parse(new InputSource(xml));
  }

  private Board loadBoard() throws Exception {
    // board.xml sits beside this class and is read as UTF-8; the next line requires that it yields
    // exactly one board.
    parse(new InputStreamReader(getClass().getResourceAsStream("board.xml"), StandardCharsets.UTF_8));
    assertEquals(1, session.getModel().getBoards().size());
    return session.getModel().getBoards().get(0);
  }

  /** Draws the board as ModelView does, at scale 1, and returns the picture. */
  private static Bitmap paint(Drawing drawing) {
    Bitmap bitmap = Bitmap.createBitmap(8 * TILE, 3 * TILE, Bitmap.Config.ARGB_8888);
    ControlLayer renderer = new ControlLayer(Look.DARK);
    renderer.draw(new Canvas(bitmap));
    renderer.fillBackground(bitmap.getWidth(), bitmap.getHeight());
    renderer.reset();
    renderer.draw(new Canvas(bitmap));
    // At scale 1, each board grid cell maps onto one TILE-sized cell of the bitmap, which is what
    // the cell counts in pixels() assume.
    renderer.setScale(1.0);
    renderer.setBackdrop(new Bounds(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    drawing.draw(renderer);
    renderer.reset();
    return bitmap;
  }

  /** The number of pixels of the given colour in a grid cell. */
  private static int pixels(Bitmap bitmap, int column, int row, int colour) {
    // Counts over the half-open ranges of one cell: column 2, row 1 covers x 42 to 62 and y 21 to
    // 41. An untouched cell gives 441 for the background colour.
    int count = 0;
    for (int x = column * TILE; x < (column + 1) * TILE; x++) {
      for (int y = row * TILE; y < (row + 1) * TILE; y++) {
        if (bitmap.getPixel(x, y) == colour) {
          count++;
        }
      }
    }
    return count;
  }

  @Test
  public void boardIsDrawnAndTurnoutTapSwitchesIt() throws Exception {
    Board board = loadBoard();
    Drawing drawing = new Drawing(board, d -> new MainThreadLayer(d, session.getTool()));
    // Runs anything the Drawing or its layers posted to the main looper, so the first paint sees
    // the finished board.
    shadowOf(Looper.getMainLooper()).idle();

    Bitmap before = paint(drawing);
    // Pixel (0, 0) lies in the empty row 0, so it gives the background colour. Pixel (10, 31) is
    // the centre of cell (0, 1), on the track.
    int background = before.getPixel(0, 0);
    int track = before.getPixel(TILE / 2, TILE + TILE / 2);
    assertNotEquals(background, track);
    // Tracks, turnout, signal and block fill row 1, and row 2 stays empty.
    for (int column = 0; column < 8; column++) {
      assertTrue("cell " + column, pixels(before, column, 1, background) < TILE * TILE);
      assertEquals(TILE * TILE, pixels(before, column, 2, background));
    }
    // The signal's head (black) and the empty block's marker (white) stand on the track.
    assertTrue(pixels(before, 3, 1, Color.BLACK) > 0);
    assertTrue(pixels(before, 4, 1, Color.WHITE) > 0);
    // The turnout stands straight: its straight leg in the track colour, its left branch not.
    assertEquals(track, before.getPixel(3 * TILE - 2, TILE + TILE / 2 + 5));
    assertEquals(0, pixels(before, 2, 0, track));

    // Point (52, 31) is the middle of cell (2, 1), where the turnout is drawn.
    Point centre = new Point(2 * TILE + TILE / 2, TILE + TILE / 2);
    InputHandler handler = drawing.findToolAt(centre);
    assertNotNull(handler);
    assertTrue(handler.handleInput(new TapAction(centre, centre, 1, false, null)));
    // Lets the switch request posted by the tap run before the turnout's tail is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SectionSpec.BRANCH_LEFT, turnout.getTail());

    Bitmap after = paint(drawing);
    assertNotEquals(track, after.getPixel(3 * TILE - 2, TILE + TILE / 2 + 5));
    assertTrue(pixels(after, 2, 0, track) > 0);
    drawing.close();
  }

  /**
   * Serialises every board of the session's model as one switchboards document into a string.
   */
  private String writeBoards() {
    StringBuilder xml = new StringBuilder();
    new ControlXmlWriter(new StringXmlWriter(xml)).writeSwitchboards(session.getModel().getBoards());
    return xml.toString();
  }

  @Test
  public void boardsWrittenByTheirItemsReadBackTheSame() throws Exception {
    Board board = loadBoard();
    String written = writeBoards();
    // Clearing first means the parse below is the only source of boards, so index 0 is the
    // read-back board.
    session.getModel().clear();
    parse(new StringReader(written));

    Board read = session.getModel().getBoards().get(0);
    assertEquals(board.getTitle(), read.getTitle());
    assertEquals(board.getItems().size(), read.getItems().size());
    // The rewritten text must equal the first text exactly, not just match in title and item
    // count.
    assertEquals(written, writeBoards());
    // Item 2 must be a turnout item, or the cast fails; its controller must be the very object
    // registered in openSession.
    TrackTurnoutItem item = (TrackTurnoutItem) read.getItems().get(2);
    assertSame(turnout, item.getController());
    assertEquals(SectionOptions.LEFT, item.getOptions());
  }

  @Test
  public void soundItemKeepsItsSourceKindWhenWrittenAndReadBack() throws Exception {
    parse(new StringReader("<switchboards><switchboard title=\"T\" gridWidth=\"1\" gridHeight=\"1\">"
        + "<sound-item type=\"file\"/></switchboard></switchboards>"));
    String written = writeBoards();
    session.getModel().clear();
    parse(new StringReader(written));
    SoundItem item = (SoundItem) session.getModel().getBoards().get(0).getItems().get(0);
    assertEquals(SoundType.FILE, item.getSoundSource());
  }

  @Test
  public void boardNamingAnUnknownTurnoutIsRefused() throws Exception {
    // W9 is not registered, so parsing must throw a SAXException and must leave no board in the
    // model.
    try {
      parse(new StringReader("<switchboards><switchboard title=\"T\" gridWidth=\"1\" gridHeight=\"1\">"
          + "<turnout-item><turnout name=\"W9\"/></turnout-item></switchboard></switchboards>"));
      fail("unknown turnout accepted");
    } catch (SAXException expected) {
      assertTrue(session.getModel().getBoards().isEmpty());
    }
  }
}
