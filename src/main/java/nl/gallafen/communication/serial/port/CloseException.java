/*
 * Signals that closing a serial port failed, and localizes its message through the "close" message
 * key.
 */
package nl.gallafen.communication.serial.port;

public final class CloseException extends SerialPortException {

    public CloseException(String portName) {
        super(portName, "Could not close port of serial port");
    }

    @Override
    public String getLocalizedMessage() {
        return localize("close");
    }
}
