/*
 * Names FTDI chip families, each with a numeric code (0 to 12, in declaration order) and the
 * display label that getLabel and toString return. DeviceInfo carries one as its device type.
 */
package nl.gallafen.ftdi.usb;

public enum ChipType{
    FT232BM(0,"FT232BM"),
    FT232AM(1,"FT232AM"),
    FT100AX(2,"FT100AX"),
    UNKNOWN(3,"???"),
    FT2232(4,"FT2232"),
    FT232R(5,"FT232R"),
    FT2232H(6,"FT2232H"),
    FT4232H(7,"FT4232H"),
    FT232H(8,"FT232H"),
    XSERIES(9,"X-SERIES"),
    FT4222_0(10,"FT4222-0"),
    FT4222_1_2(11,"FT4222-1/2"),
    FT4222_3(12,"FT4222-3");

    private static final ChipType[] VALUES= values();

    private final int code;
    private final String label;

    ChipType(final int code,final String label) {
        this.code=code;
        this.label=label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
