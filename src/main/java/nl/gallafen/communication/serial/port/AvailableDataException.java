/*
 * Signals that the number of bytes waiting on a serial port could not be read, localized through
 * the "available.data" message key.
 */
package nl.gallafen.communication.serial.port;

public final class AvailableDataException extends SerialPortException {

    public AvailableDataException(String portName) {
        super(portName, "Could not read available data form serial port");
    }

    @Override
    public String getLocalizedMessage() {
        return localize("available.data");
    }
}
