package app.brivomex.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.station.LocalSession;
import org.junit.Test;

/** The demo capabilities do not include the BrivoMex family: its interface is refused when the project loads. */
public class BrivoMexLicenceTest {

  @Test
  public void demoRefusesBrivoMexInterface() throws Exception {
    try (LocalSession session = LocalSession.start("<interface type=\"BRIVOMEX_TCP\" name=\"i\">"
        + "<socket host=\"127.0.0.1\" port=\"1\"/></interface>", 3)) {
      fail("loaded " + session.editor().getQueue().findByName("i"));
    } catch (IllegalStateException e) {
      assertEquals("project not loaded", e.getMessage());
    }
  }
}
