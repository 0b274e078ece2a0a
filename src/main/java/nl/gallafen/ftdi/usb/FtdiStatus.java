/*
 * Maps D2XX numeric status codes 0 to 18 to readable messages; FtdiException looks a code up here
 * and uses its message.
 */
package nl.gallafen.ftdi.usb;

/** Enumerates D2XX (FTDI driver) status codes. */
public enum FtdiStatus {
    OK(0x00,"Ok"),
    INVALID_HANDLE(0x01,"Invalid handle"),
    DEVICE_NOT_FOUND(0x02,"Device not found"),
    DEVICE_NOT_OPENED(0x03,"Device not opened"),
    IO_ERROR(0x04,"I/O error"),
    INSUFFICIENT_RESOURCES(0x05,"Insufficient resources"),
    INVALID_PARAMETER(0x06,"Invalid parameter"),
    INVALID_BAUD_RATE(0x07,"Invalid baudrate"),
    DEVICE_NOT_OPENED_FOR_ERASE(0x08,"Device not opened for erase"),
    DEVICE_NOT_OPENED_FOR_WRITE(0x09,"Device not opened for write"),
    FAILED_TO_WRITE_DEVICE(0x0A,"Failed to write to device"),
    EEPROM_READ_FAILED(0x0B,"EEPROM read failed"),
    EEPROM_WRITE_FAILED(0x0C,"EEPROM write failed"),
    EEPROM_ERASE_FAILED(0x0D,"EEPROM erase failed"),
    EEPROM_NOT_PRESENT(0x0E,"EEPROM not present"),
    EEPROM_NOT_PROGRAMMED(0x0F,"EEPROM not programmed"),
    INVALID_ARGS(0x10,"Invalid arguments"),
    NOT_SUPPORTED(0x11,"Not supported"),
    OTHER_ERROR(0x12,"Other error"),;

    /**
     * values() returns a new array on every call, so fromCode scans this cached copy instead.
     */
    private static final FtdiStatus[] VALUES= values();

    private final int code;
    private final String message;

    FtdiStatus(final int code,final String message) {
        this.code= code;
        this.message=message;
    }

    /**
     * A linear scan over all constants: fromCode(4) gives IO_ERROR. A code that matches no
     * constant, such as 19 or a negative value, returns OK.
     */
    public static FtdiStatus fromCode(final int code) {
        for (final FtdiStatus status:VALUES) {
            if (status.code==code) {
                return status;
            }
        }
        return OK;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }

}
