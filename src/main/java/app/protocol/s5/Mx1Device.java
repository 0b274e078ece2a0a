package app.protocol.s5;

/**
 * The device class in the low bits of an MX1 message header: the command station itself, an MX8
 * accessory module or an MX9 feedback module.
 */
public enum Mx1Device {
    MX1, MX8, MX9, UNKNOWN
}
