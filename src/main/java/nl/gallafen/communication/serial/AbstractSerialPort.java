/*
 * Holds a serial connection's line settings and last written byte in volatile fields, so values
 * stored by configure or writeByte on one thread are seen by readers on others. No port I/O
 * happens here; the getters report only what was stored.
 */
package nl.gallafen.communication.serial;

public abstract class AbstractSerialPort implements SerialConnection {

    /**
     * Defaults until configure is called: 19200 baud, 8 data bits, 1 stop bit, no parity and no
     * flow control.
     */
    private volatile BaudRate baudRate = BaudRate.B19200;

    private volatile DataBits dataBits = DataBits.D8;

    private volatile StopBits stopBits = StopBits.S1;

    private volatile Parity parity = Parity.NONE;

    private volatile FlowControl flowControl = FlowControl.NONE;

    private final String name;

    private final int flags;

    private volatile Byte lastByte;

    protected AbstractSerialPort(final String name, final int flags) {
        this.name = name;
        this.flags = flags;
    }

    /**
     * Only records the byte, which may be null; getLastByte returns it until the next call.
     */
    @Override
    public final void writeByte(Byte data) {
        lastByte = data;
    }

    /**
     * Arguments are stored as given, nulls included, each in its own volatile write.
     */
    @Override
    public final void configure(final BaudRate baudRateVal, final DataBits dataBitsVal, final StopBits stopBitsVal, final Parity parityVal, final FlowControl flowControlVal) {
        baudRate = baudRateVal;
        dataBits = dataBitsVal;
        stopBits = stopBitsVal;
        parity = parityVal;
        flowControl = flowControlVal;
    }

    public final BaudRate getBaudRate() {
        return baudRate;
    }

    public final DataBits getDataBits() {
        return dataBits;
    }

    public final Byte getLastByte() {
        return lastByte;
    }

    public final FlowControl getFlowControl() {
        return flowControl;
    }

    public final Parity getParity() {
        return parity;
    }

    public final StopBits getStopBits() {
        return stopBits;
    }

    public final int getFlags() {
        return this.flags;
    }
}
