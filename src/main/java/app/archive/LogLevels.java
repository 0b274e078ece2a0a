/*
 * Reads a java.util.logging level from a system property, falling back to a given default.
 */
package app.archive;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility to parse log levels from system properties.
 */
public final class LogLevels {
  
  private static final Logger LOG = Logger.getLogger(LogLevels.class.getName());
  
  private LogLevels() {
  }
  
  /**
   * Upper-cases the value so "fine" works like "FINE"; an unknown name prints a stack trace and
   * yields defaultLevel, as does an unset property.
   */
  public static Level parseLevel(String name, Level defaultLevel) {
    String value = System.getProperty(name);
    if (value != null) {
      try {
        Level level = Level.parse(value.toUpperCase());
        return level;
        
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
    return defaultLevel;
  }
  
}
