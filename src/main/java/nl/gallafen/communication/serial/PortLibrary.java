/*
 * Defines what every serial library offers: listing its ports, claiming port names and types, and
 * opening a named port as a SerialConnection.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;

import java.io.IOException;

public interface PortLibrary {

  ImmutableList<PortInfo> listPorts();

  boolean accepts(String portName);

  ImmutableSet<PortType> portTypes();

  SerialConnection openPort(String portName, PortType type, String appName, int openTimeoutMillis)
      throws IOException;

}
