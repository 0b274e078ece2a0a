package app.zalsara;

import static org.junit.Assert.assertTrue;

import app.event.listener.LocomotiveObserver;
import app.layout.model2.Address3;
import app.layout.model2.CvValue;
import app.layout.model2.EntryFactory;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.Register;
import app.layout.model2.TrackType;
import app.layout.model2.Train;
import app.signal.LocomotiveManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import org.junit.Test;
import standin.zalsara.ZalsaRaStation;

/**
 * CV programming on the ZALSARA's programming track against its stand-in (a class of its own:
 * the network serial-port client takes its server address once per JVM).
 */
public class ZalsaRaCvDriverTest {

  /** A CV written on the programming track is read back from the station and reported to the model. */
  @Test
  public void readsWrittenCv() throws Exception {
    try (ZalsaRaStation device = new ZalsaRaStation(0);
         SerialStandIn serial = new SerialStandIn("ZR", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"ZALSARA\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:ZR\" baudrate=\"9600\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      LocomotiveManager locos = (LocomotiveManager) session.editor().getRegistry();
      int[] cv1 = {-1};
      locos.addListener(new LocomotiveObserver() {
        @Override public void onRangeChanged(Accessory source, int address, int cv, int value) {
          if (cv == 1) cv1[0] = value;
        }
        @Override public void onAdded(EntryFactory source, Train loco) { }
        @Override public void onChanged(EntryFactory source) { }
        @Override public void onDefinitionChanged(EntryFactory source, Train loco, LocomotiveProperty key, Object value) { }
        @Override public void onRemoved(EntryFactory source, Train loco) { }
      });
      Register register = Register.of(TrackType.SERVICE, 1);
      locos.setMovement(session.loco(), station, Address3.DEFAULT, register, CvValue.write(9));
      assertTrue(LocalSession.await(() -> cv1[0] == 9));
      cv1[0] = -1;
      locos.setMovement(session.loco(), station, Address3.DEFAULT, register, CvValue.read());
      assertTrue(LocalSession.await(() -> cv1[0] == 9 && device.received().contains("C 1")));
    }
  }
}
