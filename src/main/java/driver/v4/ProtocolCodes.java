/*
 * Static conversions between the protocol and speed-step codes in the station's messages and the
 * model's protocol enums. The parse methods look only at the first character, and null, empty or
 * unknown input gives DEFAULT or NONE. The format methods return an empty string when nothing
 * matches.
 */
package driver.v4;

import app.collect.immutable.ParseUtil;
import app.collect.immutable.Tristate;
import app.layout.model2.RouteView;
import loco.protocol.AddressInfo;
import loco.protocol.MotorolaAddress;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;

/**
 * Conversions between the protocol codes of the messages and the model.
 */
public final class ProtocolCodes {

    /**
     * 'X' is not in this table and maps to DEFAULT, while parseProtocolType reads it as MFX.
     */
    public static SelectableProtocol parseProtocol(String value) {
        if (value == null || value.length() == 0) {
            return SelectableProtocol.DEFAULT;
        }

        char code = value.charAt(0);

        switch (code) {
            case 'S' : return SelectableProtocol.BRAREVAN;
            case 'M' : return SelectableProtocol.MOTOROLA;
            case 'A' : return SelectableProtocol.ANALOG;
            case 'D' : return SelectableProtocol.DCC;
            default : return SelectableProtocol.DEFAULT;
        }
    }

    /**
     * Negative or unparsable text (the -1 default) gives UNKNOWN, 0 gives false and any positive
     * number true, so "2" counts as true.
     */
    public static Tristate parseLocoStatus(String s) {
        int i = ParseUtil.parseInt(s, -1);

        if (i < 0) {
            return Tristate.UNKNOWN;
        }

        return Tristate.fromBoolean(i > 0);
    }

    /**
     * ext picks the first code of each pair: 28 steps give D1 with ext and D3 without, and 126
     * steps give D2 or D4. 14 steps are always D0, and any other count gives an empty string.
     */
    public static String speedStepName(int stepCount, boolean ext) {
        switch (stepCount) {
            case 14 : return "D0";
            case 28 : return ext ? "D1" : "D3";
            case 126 : return ext ? "D2" : "D4";
            default :
                return "";
        }
    }

    /**
     * Rescales only a positive step with a non-zero base, and only when the device's range
     * differs. Integer division truncates: 100 of base 126 on a 28-step device gives 2800 / 126 =
     * 22. Values <= 0 such as -1 pass through unchanged.
     */
    public static int scaleSpeed(RouteView hardware, int speedStep, int baseRange) {
        if (baseRange != 0 && speedStep > 0) {
            int range = hardware.getAddressInfo().number();

            if (range != baseRange) {
                speedStep = (range * speedStep) / baseRange;
            }
        }

        return speedStep;
    }

    /**
     * DELTA and C80 share M2, and M27 and C90X share M5; any variant not listed yields an empty
     * string.
     */
    public static String motorolaFormat(MotorolaAddress motorolaAddress) {
        switch (motorolaAddress.getVariant()) {
            case OLD: return "M1";
            case DELTA:
            case C80 : return "M2";
            case M28 : return "M3";
            case C90: return "M4";
            case M27:
            case C90X: return "M5";
        }

        return "";
    }

    /**
     * Only MOTOROLA, DCC and BUS have a code; every other protocol gives an empty string.
     */
    public static String protocolCode(SelectableProtocol protocol) {
        switch (protocol) {
            case MOTOROLA:
                return "M";
            case DCC:
                return "D";
            case BUS:
                return "X";
        }

        return "";
    }

    /**
     * DCC uses the speed-step name and MFX is X0. For other types, a MotorolaAddress uses its
     * variant code even when its type is not MOTOROLA, a plain MOTOROLA address falls back to M4,
     * and anything else gives an empty string.
     */
    public static String formatLocoProtocol(AddressInfo protocol, boolean stdSpeed) {
        String value = "";

        ProtocolType type = protocol.protocol();

        if (type == ProtocolType.DCC) {
            int speedSteps = protocol.number();
            value = ProtocolCodes.speedStepName(speedSteps, stdSpeed);
        } else if (type == ProtocolType.MFX) {
            value = "X0";
        } else {
            if (protocol instanceof MotorolaAddress) {
                MotorolaAddress motorolaTrain = (MotorolaAddress) protocol;
                value = ProtocolCodes.motorolaFormat(motorolaTrain);
            } else if (type == ProtocolType.MOTOROLA) {
                value = "M4";
            }
        }

        return value;
    }

    /**
     * Recognises the same letters as parseProtocol plus 'X' for MFX; handleLocoNode compares the
     * result with each device's protocol type.
     */
    public static ProtocolType parseProtocolType(String source) {
        if (source == null || source.length() == 0) {
            return ProtocolType.NONE;
        }

        switch (source.charAt(0)) {
            case 'M':
                return ProtocolType.MOTOROLA;
            case 'X':
                return ProtocolType.MFX;
            case 'S':
                return ProtocolType.BRAREVAN;
            case 'D':
                return ProtocolType.DCC;
            case 'A':
                return ProtocolType.ANALOG;
            default:
                return ProtocolType.NONE;
        }
    }

}
