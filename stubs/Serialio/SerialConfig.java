/*
 * Stand-in for the commercial Serialio library (class SerialConfig): only the members that
 * nl.gallafen.communication.serial.serialio calls. Written from those callers.
 */
package Serialio;

/**
 * Line settings of one serial port. Data bits are stored as an offset from 5, stop bits as 0 (one)
 * or 1 (two), parity as 0 none, 1 odd, 2 even, 3 mark.
 */
public class SerialConfig {

    /** The standard bit rates; a bit rate below the table size is an index into it. */
    private static final int[] BIT_RATES = {110, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600,
        115200, 230400, 460800, 921600};

    private final String portName;
    private int bitRate = 6;
    private int dataBits = 3;
    private int stopBits;
    private int parity;
    private int handshake;

    public SerialConfig(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    /** The index of a standard bit rate, or -1 for any other rate. */
    public int getBitRateIndex(int rate) {
        for (int i = 0; i < BIT_RATES.length; i++) {
            if (BIT_RATES[i] == rate) {
                return i;
            }
        }
        return -1;
    }

    /** Takes an index from getBitRateIndex, or a raw rate in bits per second. */
    public void setBitRate(int rate) {
        bitRate = rate;
    }

    /** The bit rate in bits per second. */
    public int getBitRate() {
        return bitRate >= 0 && bitRate < BIT_RATES.length ? BIT_RATES[bitRate] : bitRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public int getParity() {
        return parity;
    }

    public void setHandshake(int handshake) {
        this.handshake = handshake;
    }

    public int getHandshake() {
        return handshake;
    }
}
