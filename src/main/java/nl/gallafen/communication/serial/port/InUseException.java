package nl.gallafen.communication.serial.port;

/**
 * Exception when the serial port is in use
 */
public final class InUseException extends SerialPortException {

    public InUseException(String portName) {
        super(portName, "Serial port already in use");
    }

    /**
     * Looks up the key suffix "in.use", formatted with the port name.
     */
    @Override
    public String getLocalizedMessage() {
        return localize("in.use");
    }
}
