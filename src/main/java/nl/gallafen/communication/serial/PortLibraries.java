/*
 * Chooses the process-wide serial port library once, when the class loads, and hands it out
 * through getLibrary. The choice comes from the "serial.port.lib" system property: an empty value
 * means platform defaults from defaultLibrary, a single name picks one library through libraryFor,
 * and a comma list builds a PortGroup of every named library that is available. FTDI and SerialIO
 * are probed at runtime, so either may be absent, and setLibrary can replace the choice at any
 * time.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.PlatformInfo;
import nl.gallafen.communication.serial.ftdi.FtdiPortLibrary;
import nl.gallafen.communication.serial.network.NetworkPortLibrary;
import nl.gallafen.communication.serial.port.SerialDriver;
import nl.gallafen.communication.serial.serialio.LocalPortGroup;
import nl.gallafen.ftdi.usb.FtdiDevice;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Utility class for serial port access. This class provides access to the current serial library,
 * selected by the system property "serial.port.lib" or by platform defaults.
 */
public final class PortLibraries {

  private static final Logger LOG = Logger.getLogger(PortLibraries.class.getName());

  /**
   * Held in an AtomicReference so that a library set by setLibrary on one thread is seen by
   * getLibrary on others.
   */
  private static final AtomicReference<PortLibrary> provider = new AtomicReference<PortLibrary>();

  static {
    var conf = System.getProperty("serial.port.lib");
    // Trimmed and lower-cased so that " FTDI " and "ftdi" select the same library.
    conf = conf == null ? "" : conf.trim().toLowerCase();
    setLibrary(conf.length() == 0 ? defaultLibrary() : parseLibrary(conf));
  }

  /**
   * Close all network serial connections.
   */
  public static final void shutdown() {
    NetworkPortLibrary.getInstance().closeAll();
  }

  private static PortLibrary parseLibrary(String conf) {
    // A single name returns libraryFor's result as is, which is null for an unknown or unavailable
    // library.
    if (! conf.contains(",")) return libraryFor(conf);
    var p = ImmutableList.<PortLibrary>empty();
    // For "ftdi, network" the split yields "ftdi" and "network"; names that give no library are
    // skipped rather than added.
    for (var name : conf.split(",\\s*")) {
      var library = libraryFor(name);
      if (library != null) p = p.withAppended(library);
    }
    return PortGroup.of(p);
  }

  private static PortLibrary defaultLibrary() {
    var os = PlatformInfo.getCurrent().getOsType();
    if (os.isMobile()) {
      var portLibrary = NetworkPortLibrary.getInstance();
      // Non-Android mobile platforms get only the network library; Android puts FTDI in front of
      // it when the FTDI driver is present.
      if (! os.isAndroid()) return portLibrary;
      var ftdi = ftdiLibrary();
      return ftdi == null ? portLibrary : PortGroup.of(ImmutableList.<PortLibrary>of2(ftdi, portLibrary));
    }
    // Desktop order is FTDI if available, then SerialIO on Windows or the built-in driver
    // elsewhere, then the network library, which is always appended.
    var p = ImmutableList.<PortLibrary>empty();
    PortLibrary store;
    store = ftdiLibrary();
    if (store != null) p = p.withAppended(store);
    if (os.isWindows()) {
      store = serialIoLibrary();
    } else {
      store = SerialDriver.getInstance();
    }
    if (store != null) p = p.withAppended(store);
    p = p.withAppended(NetworkPortLibrary.getInstance());
    return PortGroup.of(p);
  }

  private static PortLibrary ftdiLibrary() {
    PortLibrary store;
    if (FtdiDevice.isAvailable()) {
      store = new FtdiPortLibrary();
      LOG.info("FTDI serial port package found");
    } else {
      store = null;
      LOG.config("FTDI direct driver not loaded");
    }
    return store;
  }

  /**
   * Get the currently specified library provider.
   *
   * @return The current provider instance.
   */
  public static final PortLibrary getLibrary() {
    return provider.get();
  }

  private static PortLibrary libraryFor(String name) {
    PortLibrary result = null;
    // Names match by prefix, so "ftdi2" selects FTDI, and "ip" is an alias for the network
    // library.
    if (name.startsWith("ftdi")) {
      result = ftdiLibrary();
    } else if (name.startsWith("serialio")) {
      result = serialIoLibrary();
    } else {
      if (name.startsWith("network") || name.startsWith("ip")) {
        result = NetworkPortLibrary.getInstance();
      } else if (name.startsWith("default")) {
        result = SerialDriver.getInstance();
      }
    }
    return result;
  }

  private static PortLibrary serialIoLibrary() {
    PortLibrary store;
    try {
      // Probes for the SerialIO classes by name. A ClassNotFoundException means the package is not
      // installed, any other Throwable while loading is logged as a warning, and both cases return
      // null.
      Class.forName("Serialio.SerialPort");
      store = new LocalPortGroup();
      LOG.info("SerialIO serial port package found");
    } catch (ClassNotFoundException x) {
      LOG.config("SerialIO serial port package not installed");
      store = null;
    } catch (Throwable x) {
      LOG.warning("SerialIO serial port package not installed");
      x.printStackTrace();
      store = null;
    }
    return store;
  }

  /**
   * Set the serial library provider.
   *
   * @param provider The new serial library provider.
   */
  public static void setLibrary(PortLibrary provider) {
    PortLibraries.provider.set(provider);
  }

}
