/*
 * Signals that buffered output could not be drained to the port, localized through the "flush"
 * message key.
 */
package nl.gallafen.communication.serial.port;

public final class FlushException extends SerialPortException {

    public FlushException(String portName) {
        super(portName, "Could not send buffered data on serial port");
    }

    @Override
    public String getLocalizedMessage() {
        return localize("flush");
    }
}
