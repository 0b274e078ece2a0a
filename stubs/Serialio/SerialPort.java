/*
 * Stand-in for the commercial Serialio library (interface SerialPort): only the members that
 * nl.gallafen.communication.serial.serialio calls. Written from those callers.
 */
package Serialio;

/**
 * Byte access to an open serial port. Reads never block longer than the receive timeout.
 */
public interface SerialPort {

    /** The number of received bytes that can be read now. */
    int rxReadyCount();

    /** One received byte (0-255), or -1 when none arrived within the receive timeout. */
    int getByte();

    /** Copies up to len received bytes; returns the number copied, or -1 once the port is closed. */
    int getData(byte[] buffer, int offset, int len);

    void putByte(byte b);

    void putData(byte[] data, int offset, int len);

    /** Waits until every written byte has left the port. */
    void txDrain();

    /** The number of written bytes not yet sent. */
    int txBufCount();

    /** Receive timeout in milliseconds; 0 means do not wait. */
    void setTimeoutRx(int millis);

    void close();
}
