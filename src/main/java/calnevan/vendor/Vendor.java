/*
 * Enumerates vendor IDs, each with a numeric code, a short label, a description and an optional
 * country. Lookups by code use a map built once from all the constants, and any code not in the
 * map resolves to NONE. The label defaults to the constant's name unless an explicit name is
 * given. describe returns a vendor's description, or a hex form of the code for unknown vendors.
 */
package calnevan.vendor;

import app.collect.immutable.ByteCodec;
import app.collect.immutable.Country;
import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/** Vendor IDs with name, description and country. */
public enum Vendor implements ValueLookup<Vendor> {
    /** Fallback for unknown VIDs. */
    NONE(0, "???", null),
    NCE(11, "NCE Corporation", Country.US),
    /** PD = Public Domain & DIY */
    PD_DIY(13, "PD", "Public Domain & DIY", null),
    AMW(19, "AMW", Country.AT),
    T4T(20, "T4T – Technology for Trains GmbH", Country.DE),
    PASSMANN(27, "Passman", Country.DE),
    HELJAN(28, "Heljan A/S", Country.DK),
    DIGIRAILS(42, "Digirails", Country.NL),
    ZALSARA(44, "ZalsaRa", Country.UK),
    HORNBY(48, "Hornby Hobbies Ltd", Country.UK),
    DCC_SUPLIES(51, "DCC Supplies, Ltd", Country.UK),
    KROIS(52, "Krois-Modell", Country.AT),
    RAUTENHAUS(53, "Rautenhaus Digital Vertrieb", Country.DE),
    QELECTRONICS(55, "QElectronics GmbH", Country.DE),
    BLUECHER(60, "Blücher-Electronic", Country.DE),
    TAMS(62, "Tams Elektronik GmbH", Country.DE),
    DIGITAL_BAHN(64, "Digital Bahn", Country.DE),
    GAUGEMASTER(65, "Gaugemaster", Country.UK),
    MAWE(68, "MAWE Elektronik", Country.CH),
    LS_MODELS(77, "LS", "LS Models Sprl", Country.BE),
    HAG(82, "HAG Modelleisenbahn AG", Country.CH),
    JSS(83, "JSS-Elektronic", Country.DE),
    UHLENBROCK(85, "Uhlenbrock GmbH", Country.DE),
    DH(97, "D&H", "Doehler & Haas", Country.DE),
    LENZ(99, "Lenz Elektronik GmbH", Country.DE),
    BACHMANN(101, "Bachmann Trains", Country.US),
    TRAINTECH(104, "TrainTech", Country.NL),
    VIESSMANN(109, "Viessmann Modellspielwaren GmbH", Country.DE),

    HKE(111, "Haber & König Electronics GmbH", Country.AT),
    LSD(112, "LSdigital", Country.DE),
    DIETZ(115, "Dietz Modellbahntechnik", Country.DE),
    CTE(117, "cT Elektronik", Country.AT),
    MUET(118, "MÜT GmbH", Country.DE),
    GALLAFEN(122, "Gallafen", Country.NL),
    MASSOTH(123, "Massoth Elektronik, GmbH", Country.DE),

    PROFILOK(125, "ProfiLok Modellbahntechnik GmbH", Country.DE),
    ATLAS(127, "Atlas Model Railroad Products", Country.US),
    DIGITRAX(129, "Digitrax", Country.US),
    TRIX(131, "Trix Modelleisenbahn", Country.DE),
    ZTC(132, "ZTC", Country.UK),
    ZIMO(145, "Zimo Elektronik", Country.AT),
    ESU(151, "Electronic Solutions Ulm GmbH", Country.DE),
    FLEISCHMANN(155, "Gebr. Fleischmann GmbH & Co.", Country.DE),
    KUEHN(157, "Kuehn Ing.", Country.DE),
    LGB(159, "LGB", Country.DE),
    ROCO(161, "Modelleisenbahn GmbH (Roco)", Country.AT),
    ARNOLD(173, "Arnold/Rivarossi", Country.DE),
    BRAWA(186, "BRAWA Modellspielwaren GmbH & Co.", Country.DE),
    FICHTELBAHN(251, "FichtelBahn", Country.DE);

    /**
     * Keyed by getValue and built when the class initialises, after every constant exists.
     */
    private static final EnumValueMap<Vendor> BY_VALUE = EnumValueMap.of(Vendor.values());

    private final int value;
    private final String label;
    private final String description;
    private final Country country;

    private Vendor(final int code, final String desc, final Country cs) {
        this(code, null, desc, cs);
    }

    private Vendor(final int val, final String name, final String desc, final Country cs) {
        value = val;
        // With no explicit name the label is the constant's name, so NCE is labelled "NCE", while
        // LS_MODELS uses the explicit "LS".
        label = name == null ? name() : name;
        description = desc;
        country = cs;
    }

    /**
     * Gives the same result as the instance fromValue; this static form needs no constant to call
     * it on.
     */
    public static Vendor fromValue2(final int val) {
        return BY_VALUE.getOr(val, NONE);
    }

    /**
     * Get a short description for the vendor ID code.
     *
     * @param vid The vendor ID to be described.
     * @return Either the defined vendor description, or else if the vendor ID
     *         is not present in the set of defined vendor IDs, a hex string
     *         representation of the code value.
     */
    public static String describe(final int vid) {
        // For example, vid 11 gives "NCE Corporation". Any code that resolves to NONE, including 0
        // itself, gives the hex form rather than NONE's description.
        final Vendor vendor = fromValue2(vid);
        return vendor.isNone() ? ByteCodec.hexString(vid, 1, "VID=#") : vendor.description;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For example, NCE prints as "(11) NCE Corporation".
        return "(" + value + ") " + description;
    }

    public boolean isNone() {
        return this == NONE;
    }

    @Override
    public Vendor fromValue(final int val) {
        return BY_VALUE.getOr(val, NONE);
    }
}
