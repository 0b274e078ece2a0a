package app.license;

/**
 * The outcome of checking a licence; only VALID lets the licence apply.
 */
public enum LicenseStatus {
    VALID,
    NO_DATA,
    INVALID_PRODUCT,
    INVALID_VERSION,
    INVALID_USER,
    INVALID_CLOCK,
    EXPIRED
}
