package c.a.n.d.station;

/**
 * Defines the command codes for communication with a Massoth station.
 *
 */
public enum MassothCommand {

    /**
     * Invalid command code.
     */
    UNKNOWN(-1),

    //  Field: Code
    //    Group: Locomotive control specific commands

    /**
     * Command to control locomotives
     */
    DRIVE(0x01),

    /**
     * Command to control locomotive actions and functions.
     */
    FUNCTION(0x02),

    /**
     * Command to announce a vehicle.
     */
    VEHICLE_ANNOUNCE(0x04),

    /**
     * Command to send vehicle configuration data.
     */
    VEHICLE_CONFIG(0x05),

    /**
     * Command to send a raw NMRA command.
     */
    NMRA_COMMAND(0x08),

    /**
     * Read back address from Massoth decoder.
     */
    ADDRESS_READ(0x09),

    /**
     * Command to control turnouts.
     */
    TURNOUT_CONTROL(0x0A),

    /**
     * Command to read back feedback data.
     */
    FEEDBACK_DATA(0x0B),


    //  Group: Operations commands

    /**
     * Command to reset emergency stop.
     */
    RESET_EMERGENCY_STOP(0x10),

    /**
     * Command to set emergency stop state.
     */
    SET_EMERGENCY_STOP(0x11),

    NMRA_RESET(0x12),

    AUTOMATIC(0x13),


    //  Group: CV related commands

    PROG_REG(0x14),

    /**
     * Command to configure locomotive decoder registers.
     */
    PROG_CV(0x15),

    /**
     * Command to read one single vehicle configuration register
     */
    READ_CV(0x16),

    /**
     * Command to change interface configuration data.
     */
    INTERFACE_CONFIG(0x18),

    STORE_DATA(0x1D),

    //  Field: flags
    SYSTEM(0x00),
        /**
         * These flag codes have zero low five bits, so fromCode looks them up by the whole byte
         * and isLongForm reports true for them.
         */
        XOR_ERROR(0x20),

    VEHICLE_RESPONSE(0x40),
        VEHICLE_LOGOUT(0x60),

    DECODER_RESPONSE(0x80)
    ;

    /**
     * 256 entries cover every unsigned byte value; UNKNOWN (-1) cannot be an index and is left
     * out.
     */
    private static final MassothCommand[] commandsByCode = new MassothCommand[256];

    static {
        for (MassothCommand command : values()) {
            if (command.isKnown()) {
                // If two constants shared a code, the later one in declaration order would win.
                commandsByCode[(command.code)] = command;
            }
        }
    }

    private final int code;

    MassothCommand(int code) {
        this.code = code;
    }

    /**
     * Never returns null: 0x61 maps to DRIVE via its low five bits, 0x20 to XOR_ERROR via the
     * whole byte, and unassigned or out-of-range codes to UNKNOWN.
     */
    public static MassothCommand fromCode(int code) {
        // short form codes are held in the lower five bits, long form codes use the whole byte
        int shortCode = code & 0x1f;
        if (shortCode != 0) {
            code = shortCode;
        }
        MassothCommand command;
        if (code >= 0 && code < commandsByCode.length) {
            command = commandsByCode[(code)];
        } else {
            command = null;
        }
        if (command == null) {
            command = UNKNOWN;
        }
        return command;
    }

    // ---------------------------------------------------------
    //  Getting Values
    // ---------------------------------------------------------

    public int getCode() {
        return code;
    }

    public boolean isLongForm() {
        // True for every code whose low five bits are zero, including the flag codes; UNKNOWN (-1)
        // has them all set and so counts as short form.
        return (code & 0x1f) == 0;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

}
