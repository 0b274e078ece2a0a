/*
 * Signals that the named serial port does not exist, localized through the "not.found" message
 * key.
 */
package nl.gallafen.communication.serial.port;

public final class NotFoundException extends SerialPortException {

    public NotFoundException(String portName) {
        super(portName, "Serial port not found");
    }

    @Override
    public String getLocalizedMessage() {
        return localize("not.found");
    }
}
