/*
 * Static conversions between raw protocol byte values and layout-model values: booster state,
 * logarithmic current, temperature, voltage, wait delays, speed steps and location addresses. It
 * also builds a default set of booster measurement channels. encodeSpeed and decodeSpeed map
 * between step numbers and wire speed indices, while speedFormat and speedSteps map between
 * decoder settings and a format code. No state is shared, so every method depends only on its
 * arguments.
 */
package calnevan.protocol;

import app.draw.Color2;
import app.collect.immutable.ImmutableList;
import app.layout.model2.BoosterState;
import app.layout.model2.LocationChain;
import app.layout.model2.MeasurementType2;
import app.layout.model2.Polarity;
import app.layout.model2.RouteView;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import app.station.DeviceCapabilities;
import app.layout.model.Channel;

public final class ValueCodec {
    /**
     * Creates three channels. Voltage has fixed thresholds, current has thresholds at 75%, 87.5%
     * and 100% of max_current, and temperature has fixed thresholds, each with colours paired by
     * index. For example, max_current 4 gives current thresholds 3.0, 3.5 and 4.0.
     */
    public static ImmutableList<Channel> boosterChannels(final float max_current) {
        return ImmutableList.of3(
                Channel.createDefaultNamed(1, MeasurementType2.VOLTAGE, new float[]{10.0f, 12.0f, 19.0f, 24.0f, 28.0f},
                        new Color2[]{Color2.RED_240, Color2.KHAKI, Color2.DEFAULT_GREEN, Color2.KHAKI, Color2.RED_240}),
                Channel.createDefaultNamed(0, MeasurementType2.CURRENT,
                        new float[]{0.750f * max_current, 0.875f * max_current, max_current},
                        new Color2[]{Color2.DEFAULT_GREEN, Color2.KHAKI, Color2.RED_240}),
                Channel.createDefaultNamed(2, MeasurementType2.TEMPERATURE, new float[]{40f, 60f, 100f},
                        new Color2[]{Color2.SKY_BLUE, Color2.ORANGE, Color2.DEFAULT_RED}));
    }

    public static LocationChain decodeAddress(final int op, final LocationChain chain, boolean isDir) {
        // The low 14 bits hold the address and bits 15..14 hold a polarity code. For example, op
        // 0x8005 gives address 5 and code 2.
        final int addr = op & 0x3fff;
        final int pol = (op >> 14) & 0x3;
        final Polarity polarity;
        switch (pol) {
            case 0:
                polarity = isDir ? Polarity.NORMAL : Polarity.UNKNOWN;
                break;
            case 2:
                polarity = isDir ? Polarity.INVERTED : Polarity.UNKNOWN;
                break;
            // Codes 1 and 3 add no link and return the chain unchanged. Codes 0 and 2 add a link,
            // with UNKNOWN polarity whenever isDir is false.
            default:
                return chain;
        }
        return LocationChain.createChained(addr, polarity, chain);
    }

    /**
     * Bit 7 means ON whatever the other bits are, codes 1 and 2 mean ALARM, and everything else
     * means OFF. For example, 0x81 gives ON, 0x02 gives ALARM, and 0x00 gives OFF.
     */
    public static BoosterState boosterState(final int x) {
        if ((x & 0x80) != 0) {
            return BoosterState.ON;
        }
        if (x == 0x01 || x == 0x02) {
            return BoosterState.ALARM;
        }
        return BoosterState.OFF;
    }

    /**
     *
     * @param lg An encoded 8-bit logarithmic floating point value.
     * @return The decoded value, NaN if the code was not in the suitable range.
     */
    public static float decodeCurrent(final int lg) {
        int linear = lg;
        // Each higher range shifts four times further than the one below it, so precision drops as
        // the value grows. For example, 20 gives (8 << 2) = 32, which is 0.032; 100 gives (49 <<
        // 4) = 784, which is 0.784; and 200 gives (29 << 8) = 7424, which is 7.424. Code 254 is
        // fixed at 100.0, while codes 251 to 253 and 255 give NaN.
        if (lg < 16) { // small codes are linear
            // do nothing
        } else if (lg < 64) {
            linear = (lg - 12) << 2;
        } else if (lg < 128) {
            linear = (lg - 51) << 4;
        } else if (lg <= 192) {
            linear = (lg - 108) << 6;
        } else if (lg <= 250) {
            linear = (lg - 171) << 8;
        } else if (lg == 254) {
            linear = 100000;
        } else {
            return Float.NaN;
        }
        return linear / 1000.0f;
    }

    /**
     * Index 0 gives step 0 and index 1 gives -1. For 14 steps each block of nine indices is one
     * step, so indices 2 to 10 give step 1. For 28 steps, index 11 gives (9 * 2) / 9 + 1 = 3. Any
     * other step count just subtracts one.
     */
    public static int decodeSpeed(final int ss, final int si) {
        int targetStep;
        if (si == 0) {
            targetStep = 0;
        } else if (si == 1) {
            targetStep = -1;
        } else {
            switch (ss) {
                case 14:
                    targetStep = (si - 2) / 9 + 1;
                    break;
                case 28:
                    targetStep = (si - 2) * 2 / 9 + 1;
                    break;
                default:
                    targetStep = si - 1;
                    break;
            }
        }
        return targetStep;
    }

    /**
     * DCC with 14 steps gives 0 and with 28 steps gives 2. DCC with 126 steps gives 1 only when
     * the address is alternate and caps can read the route, and 3 otherwise. Any other DCC step
     * count gives 2. Motorola gives 4. MFX gives 7 when caps can write the route, and 4 otherwise.
     * Any other protocol gives 0xf.
     */
    public static int speedFormat(final RouteView view, final DeviceCapabilities caps) {
        int ocflags;
        final AddressInfo info = view.getAddressInfo();
        final ProtocolType pt = info.protocol();
        final int ss = view.getSpeedSteps();
        if (pt.isDcc()) {
            switch (ss) {
                case 14:
                    ocflags = 0; // 14 steps
                    break;
                case 28:
                    ocflags = 2;
                    break;
                case 126:
                    ocflags = info.isAlternate() && caps.canRead(view.getId()) ? 1 : 3;
                    break;
                default:
                    ocflags = 2;
                    break;
            }
        } else {
            // Motorola skips this block entirely and falls through to 0x4.
            if (!pt.isMotorola()) {
                if (!pt.isMfx()) {
                    // unsupported protocol
                    return 0xf;
                }
                if (caps.canWrite(view.getId())) {
                    return 0x7;
                }
            }
            ocflags = 0x4;
        }
        return ocflags;
    }

    public static int decodeWait(final int delay) {
        if (delay == 0) {
            return 0;
        }
        // If bit 7 is set, the low seven bits are scaled by 1000; otherwise the whole value is
        // scaled by 100. For example, 0x85 gives 5000 and 0x05 gives 500.
        return (delay & 0x80) != 0 ? (delay & 0x7f) * 1000 : delay * 100;
    }

    /**
     * Inverse of decodeSpeed. For 28 steps, step 3 → ((18 + 1) >> 1) + 2 = 11, and decodeSpeed(28,
     * 11) gives 3 again.
     */
    public static int encodeSpeed(final int ss, final int targetStep) {
        int si;
        if (targetStep == 0) {
            si = 0;
        } else if (targetStep < 0) {
            si = 1;
        } else {
            // For 14 steps, step 1 gives index 2 and step 2 gives index 11, which decodeSpeed maps
            // back to 1 and 2. For other step counts the index is the step plus one.
            switch (ss) {
                case 14:
                    si = (targetStep - 1) * 9 + 2;
                    break;
                case 28:
                    si = (((targetStep - 1) * 9 + 1) >> 1) + 2;
                    break;
                default:
                    si = targetStep + 1;
            }
        }
        return si;
    }

    /**
     * Reverses speedFormat: codes 1, 3 and 7 give 126, codes 0 and 4 give 14, and code 2 or any
     * other code, including 0xf, gives 28.
     */
    public static int speedSteps(final int ocmode) {
        switch (ocmode) {
            case 1:
            case 3:
            case 7:
                return 126;
            case 0:
                return 14;
            case 2:
            default:
                return 28;
            case 4:
                return 14;
        }
    }

    /**
     * Decodes an unsigned byte as a signed value.
     *
     * @param x The unsigned value to be decoded.
     * @return The decoded floating value, NaN for codes 128 to 225.
     */
    public static float decodeTemperature(final int x) {
        // Codes 0 to 127 are returned unchanged, and codes 226 to 255 wrap negative, e.g. 250
        // gives -6.
        if (x < 128) {
            return x;
        }
        if (x > 225) {
            return x - 256;
        }
        return Float.NaN;
    }

    public static float decodeVoltage(final int tenths) {
        // For example, 125 gives 12.5 and 250 gives 25.0, the largest accepted code.
        return tenths > 250 ? Float.NaN : tenths / 10f;
    }
}
