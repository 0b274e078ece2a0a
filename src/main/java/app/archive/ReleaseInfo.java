/*
 * Immutable value holding a release's name, label, version, build time and year, with getters for
 * label and version only.
 */
package app.archive;

import java.time.LocalDateTime;

/**
 * Name, label, version and build date of a release.
 */
public final class ReleaseInfo {

  private final String name;
  private final String label;
  private final Version version;
  private final LocalDateTime builtDate;
  private final int year;

  /**
   * Stores each argument as given; none is checked for null.
   */
  public ReleaseInfo(String name, String label,
          Version version, LocalDateTime builtDate, int year) {
    this.name = name;
    this.label = label;
    this.version = version;
    this.builtDate = builtDate;
    this.year = year;
  }

  public String getLabel() {
    return label;
  }

  public Version getVersion() {
    return version;
  }

}
