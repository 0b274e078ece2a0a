/*
 * Tests project files through ConnectionManager sessions: plain and zipped loading, saving with a
 * backup, saveAs, switchboard XML exchange and the reported load errors. Every session shares one
 * listener that collects error texts, and most tests finish by asserting that list is empty.
 * layout() copies the layout.tcd resource into a fresh temporary folder, so tests can edit it
 * freely. load() makes a new session and requires a successful load. written() turns a whole
 * session into text, so two loads can be compared by string equality.
 */
package app.layout.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.archive.ProjectFile;
import app.collect.immutable.Status;
import app.layout.model2.LayoutEditor;
import app.main.layout.connection.ConnectionListener;
import app.main.layout.connection.ConnectionManager;
import app.text.TextEncoding;
import app.xml.PrettyXmlWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.SAXParserFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Project files through the session (ConnectionManager, under the demo capabilities): load a plain
 * and a zipped project, save with a backup and load the saved file again, switchboards as XML for
 * the clients, and the load errors shown through the listener.
 */
public class ProjectFilesTest {

  /**
   * JUnit creates this folder before each test and deletes it afterwards, so saved files and
   * backups never carry over between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Filled by every session of a test through the shared listener; loadError clears it before
   * expecting exactly one entry.
   */
  private final List<String> errors = new ArrayList<>();

  private final ConnectionListener listener = new ConnectionListener() {
    @Override
    public void showStatus(Status status) {
    }

    @Override
    public void showError(String text) {
      errors.add(text);
    }
  };

  /**
   * REPLACE_EXISTING is needed because newFile has already created the file, empty.
   */
  private File layout() throws Exception {
    File file = tmp.newFile("layout.tcd");
    Files.copy(getClass().getResourceAsStream("layout.tcd"), file.toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    return file;
  }

  private ConnectionManager load(File file) {
    ConnectionManager session = ConnectionManager.createDefault(null, listener);
    // The collected errors are the failure message, so a failed load shows why.
    assertTrue(errors.toString(), session.load(ProjectFile.forFile(file).toExpanded()));
    return session;
  }

  private static String written(ConnectionManager session) {
    StringWriter out = new StringWriter();
    session.writeTo(out, TextEncoding.UTF8);
    return out.toString();
  }

  /** Each element of an XML file as its tag and attributes. */
  private static Set<String> elements(File file) throws Exception {
    // A TreeSet keeps one entry per distinct tag-and-attributes string. Elements that appear more
    // than once still compare as present or absent.
    Set<String> result = new TreeSet<>();
    SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
      @Override
      public void startElement(String uri, String local, String tag, Attributes attrs) {
        StringBuilder element = new StringBuilder(tag);
        for (int i = 0; i < attrs.getLength(); i++) {
          // For example, <delay forward="0.2" backward="0.2"/> becomes "delay forward=0.2
          // backward=0.2", with attributes in the parser's order.
          element.append(' ').append(attrs.getQName(i)).append('=').append(attrs.getValue(i));
        }
        result.add(element.toString());
      }
    });
    return result;
  }

  @Test
  public void loadsPlainProjectIntoTheModel() throws Exception {
    // These counts are those of the layout.tcd resource, and the loaded model must report each of
    // them.
    LayoutEditor editor = load(layout()).getTool();
    assertEquals(1, editor.getQueue().size());
    assertEquals(2, editor.getResources().size());
    assertEquals("W1", editor.getBuffer().findByName("W1").getName());
    assertEquals(2, editor.getFilterSet().size());
    assertEquals("L1", editor.getRegistry().findByName("L1").getName());
    assertEquals(5, editor.getRecorder().findByName("A1").getState().size());
    assertEquals(1, editor.getConfig().getModel().getBoards().size());
    assertEquals(List.of(), errors);
  }

  @Test
  public void loadsZippedProjectWithImages() throws Exception {
    File plain = layout();
    File zipped = new File(tmp.getRoot(), "zipped.tcdz");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipped))) {
      // The archive holds the project under a name matching the archive, plus an images folder
      // with a tab-separated index line naming loco.jpg and 0.jpg and a four-byte 0.jpg.
      zip.putNextEntry(new ZipEntry("zipped.tcd"));
      zip.write(Files.readAllBytes(plain.toPath()));
      zip.putNextEntry(new ZipEntry("images/index.txt"));
      zip.write("loco.jpg\t0.jpg\n".getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("images/0.jpg"));
      zip.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
    }
    // Loading the zipped copy must give the same written model as the plain file.
    assertEquals(written(load(plain)), written(load(zipped)));
    assertEquals(List.of(), errors);
  }

  @Test
  public void savesWithBackupAndLoadsAgain() throws Exception {
    File file = layout();
    byte[] original = Files.readAllBytes(file.toPath());
    ConnectionManager session = load(file);
    assertTrue(session.save());
    // save() leaves exactly one file in a backup folder beside the project, named with the
    // layout_backup- prefix and holding the original bytes unchanged.
    File[] backups = new File(file.getParentFile(), "backup").listFiles();
    assertEquals(1, backups.length);
    assertTrue(backups[0].getName().startsWith("layout_backup-"));
    assertEquals(new String(original, StandardCharsets.UTF_8),
        new String(Files.readAllBytes(backups[0].toPath()), StandardCharsets.UTF_8));
    // the test file is in the writer's form: all of it is written again but the version
    Set<String> lost = elements(backups[0]);
    lost.removeAll(elements(file));
    assertEquals(Set.of("train-control version=5.0"), lost);
    assertEquals(written(session), written(load(file)));

    File zipped = new File(tmp.getRoot(), "copy.tcdz");
    // saveAs to a .tcdz file makes that file the session's current one, and loading it back gives
    // the same written model.
    assertTrue(session.saveAs(ProjectFile.forFile(zipped).toExpanded()));
    assertEquals(zipped, session.getSelection().getFile());
    assertEquals(written(session), written(load(zipped)));
    assertEquals(List.of(), errors);
  }

  /** A loco delay given as one value in a unit is converted once, for both directions. */
  @Test
  public void loadsLocoDelayGivenAsOneValue() throws Exception {
    File file = layout();
    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // 500 ms given once must be written as 0.5 for both forward and backward.
    Files.write(file.toPath(), text.replace("<delay forward=\"0.2\" backward=\"0.2\"/>",
        "<delay unit=\"ms\" value=\"500\"/>").getBytes(StandardCharsets.UTF_8));
    assertTrue(written(load(file)).contains("<delay forward=\"0.5\" backward=\"0.5\"/>"));
    assertEquals(List.of(), errors);
  }

  /** A character outside the basic plane, such as an emoji, is saved as one reference and loads again. */
  @Test
  public void savesAndLoadsAnEmoji() throws Exception {
    File file = layout();
    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // In Java the emoji is a surrogate pair. The save must write it as the single decimal
    // reference &#128161; (0x1F4A1), and loading that text and writing it again must give the same
    // result.
    Files.write(file.toPath(), text.replace("Light: main", "Light: main \uD83D\uDCA1")
        .getBytes(StandardCharsets.UTF_8));
    String saved = written(load(file));
    assertTrue(saved, saved.contains("Light: main &#128161;"));
    assertEquals(saved, written(load(file)));
    assertEquals(List.of(), errors);
  }

  @Test
  public void switchboardsPushedAsXmlLoadOnTheClient() throws Exception {
    File file = layout();
    StringWriter pushed = new StringWriter();
    new ControlXmlWriter(new PrettyXmlWriter(pushed, null)).writeSwitchboards(load(file).getModel().getBoards());

    // The client loads the same file, so the accessories named by the pushed boards exist;
    // clearing its model leaves only the pushed boards after parsing.
    ConnectionManager client = load(file);
    client.getModel().clear();
    SAXParserFactory factory = SAXParserFactory.newInstance();
    XMLReader reader = factory.newSAXParser().getXMLReader();
    reader.setContentHandler(new TopLevelContext(client));
    reader.parse(new InputSource(new StringReader(pushed.toString())));
    assertEquals(1, client.getModel().getBoards().size());
    StringWriter again = new StringWriter();
    new ControlXmlWriter(new PrettyXmlWriter(again, null)).writeSwitchboards(client.getModel().getBoards());
    // The client's rewrite must match the pushed text exactly.
    assertEquals(pushed.toString(), again.toString());
  }

  /**
   * Writes the given text as bad.tcd, loads it in a new session, requires the load to fail with
   * exactly one error, and returns that error.
   */
  private String loadError(String content) throws Exception {
    File file = new File(tmp.getRoot(), "bad.tcd");
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    errors.clear();
    ConnectionManager session = ConnectionManager.createDefault(null, listener);
    assertFalse(session.load(ProjectFile.forFile(file).toExpanded()));
    assertEquals(1, errors.size());
    return errors.get(0);
  }

  @Test
  public void loadErrorsAreShown() throws Exception {
    File missing = new File(tmp.getRoot(), "missing.tcd");
    // This load has no toExpanded call; the only error expected is the file-not-found text with
    // the path.
    assertFalse(ConnectionManager.createDefault(null, listener).load(ProjectFile.forFile(missing)));
    assertEquals(List.of("File not found: " + missing.getPath()), errors);

    assertTrue(loadError("<train-control version=\"5.0\">\n<control-items>\n</train-control>")
        .startsWith("Line 3 : "));
    assertTrue(loadError("<train-control version=\"99.0\"/>").contains("newer version (99.0"));
    // Builds a file with four diesel locomotives, L1 to L4; under the session created by
    // createDefault, this load must fail with the licence message.
    StringBuilder locos = new StringBuilder("<train-control version=\"5.0\"><control-items><locomotives>");
    for (int i = 1; i <= 4; i++) {
      locos.append("<locomotive type=\"diesel\" name=\"L").append(i).append("\"/>");
    }
    String licence = loadError(locos.append("</locomotives></control-items></train-control>").toString());
    assertTrue(licence, licence.startsWith("The file holds more elements than the licence allows (4)"));
  }
}
