/*
 * Base for serial port errors that carries the port name: toString and the default localized
 * message append that name to the plain message, while subclasses localize through a key under
 * "interface.serial.port.error.".
 */
package nl.gallafen.communication.serial.port;

import app.io.StreamException;
import app.collect.immutable.Messages;

/**
 * Exception statement for a serial port
 */
public class SerialPortException extends StreamException {

    private final String portName;

    public SerialPortException(String portName, String memo) {
        super(memo);
        this.portName = portName;
    }

    protected String localize(String key) {
        // The port name is passed as the format argument of the translated message.
        return Messages.translateFormat("interface.serial.port.error." + key, portName);
    }

    @Override
    public String getLocalizedMessage() {
        return toString();
    }

    @Override
    public String toString() {
        return getMessage() + " : " + portName;
    }
}
