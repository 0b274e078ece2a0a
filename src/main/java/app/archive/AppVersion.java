/*
 * Holds the application name, version and build time, resolved once when the class is initialized
 * and shared through getInstance. load starts from defaults (the translated application name,
 * version 5.0.12 and the current time). It then replaces each value that it finds in the manifest
 * of the jar holding the messages resource. readManifest returns null outside a jar, so the
 * defaults stand when classes come from plain folders.
 */
package app.archive;

import app.collect.immutable.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application name, version and build date.
 */
public final class AppVersion {
  
  private static final Logger LOG = Logger.getLogger(AppVersion.class.getName());
  private static final Attributes.Name titleAttribute = Attributes.Name.IMPLEMENTATION_TITLE;
  private static final Attributes.Name versionAttribute = Attributes.Name.IMPLEMENTATION_VERSION;
  /**
   * Declared after LOG and the attribute names because static fields are set in order and load
   * uses them.
   */
  private static final AppVersion current = load();
  
  private final String name;
  private final Version version;
  private final LocalDateTime builtDate;
  private final int year;
  
  private AppVersion(String name, Version version, LocalDateTime buildDate, int year) {
    this.name = name;
    this.version = version;
    this.builtDate = buildDate;
    this.year = year;
  }
  
  private static AppVersion load() {
    String appName = Messages.translate("application.name");
    Version appVersion = Version.ofMajorMinorPatch(5, 0, 12);
    LocalDateTime date = LocalDateTime.now();
    // The year always comes from the current clock, even when a Built-Date is later read from the
    // manifest.
    int year = date.getYear();
    Manifest manifest = readManifest();
    if (manifest != null) {
      LOG.fine("Manifest found");
      Attributes attrs = manifest.getMainAttributes();
      String name = attrs.getValue(titleAttribute);
      if (name != null) {
        appName = name;
      }
      String ver = attrs.getValue(versionAttribute);
      if (ver != null) {
        appVersion = Version.parse(ver);
      }
      // Built-Date must match yyyy-MM-dd HH:mm:ss; text that fails to parse is printed and the
      // current time is kept.
      ver = attrs.getValue("Built-Date");
      if (ver != null) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        try {
          date = LocalDateTime.parse(ver, format);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return new AppVersion(appName, appVersion, date, year);
  }
  
  public static AppVersion getInstance() {
    return current;
  }
  
  private static Manifest readManifest() {
    // The messages resource is used as an anchor: its URL tells which jar the classes were loaded
    // from.
    URL url = AppVersion.class.getResource("/messages/messages.properties");
    if (url != null) {
      String external = url.toExternalForm();
      if (external.startsWith("jar")) {
        // Keeps everything up to and including the last '!', so
        // jar:file:<path>.jar!/messages/messages.properties becomes
        // jar:file:<path>.jar!/META-INF/MANIFEST.MF.
        int end = external.lastIndexOf("!") + 1;
        external = external.substring(0, end) +
                "/META-INF/MANIFEST.MF";
        if (LOG.isLoggable(Level.FINEST)) {
          LOG.finest("Manifest=" + external);
        }
        try {
          URL manifestUrl = new URL(external);
          try (InputStream stream = manifestUrl.openStream()) {
            return new Manifest(stream);
          }
        } catch (IOException e) {
          LOG.warning(e.getMessage());
        }
        
      } else {
        LOG.config("Cannot read manifest");
      }
    }
    return null;
  }
  
  public String getName() {
    return name;
  }
  
  public LocalDate getBuildDate() {
    return builtDate.toLocalDate();
  }
  
  public LocalDateTime getBuiltDateTime() {
    return builtDate;
  }
  
  public Version getVersion() {
    return version;
  }
  
  public int getYear() {
    return year;
  }
  
  @Override
  public String toString() {
    // Produces "name, version <build string>, built on <ISO date-time>"; each part after the name
    // appears only when its field is set.
    StringBuilder b = new StringBuilder(10);
    b.append(name);
    if (version != null) {
      b.append(", version ");
      b.append(version.toBuildString());
    }
    if (builtDate != null) {
      b.append(", built on ");
      b.append(builtDate);
    }
    return b.toString();
  }
  
}
