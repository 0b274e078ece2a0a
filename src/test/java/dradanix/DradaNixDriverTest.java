/*
 * Checks two things: a session with a DRADANIX interface fails to start, with the
 * IllegalStateException's cause naming the refused type, and createPoll(1, 6) puts 6 at byte 12
 * and 1 at byte 13.
 */
package dradanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.station.CommandStation;
import app.station.LocalSession;
import org.junit.Test;

/** The Art-Net lighting interface: the demo capabilities leave it out, so the project is refused. */
public class DradaNixDriverTest {

  @Test
  public void demoRefusesArtNetInterface() throws Exception {
    try (LocalSession session = LocalSession.start("<interface type=\"DRADANIX\" name=\"i\">"
        + "<datagram host=\"127.0.0.1\" send-port=\"6454\"/></interface>", 3)) {
      // Only reached if start succeeds, which the test treats as a failure.
      fail("loaded " + session.editor().getQueue().findByName("i"));
    } catch (IllegalStateException e) {
      assertEquals("Interface type not allowed: " + CommandStation.DRADANIX, e.getCause().getMessage());
    }
  }

  @Test
  public void pollCarriesFlagsBeforePriority() {
    DradaNixPacket poll = DradaNixPacket.createPoll(1, 6);
    assertEquals(6, poll.unsignedByte(12));
    assertEquals(1, poll.unsignedByte(13));
  }
}
