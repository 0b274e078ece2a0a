/*
 * A single-method contract that returns a LicenseStatus for a product id, a required version and a
 * user name.
 */
package app.license;

public interface LicenseValidator {
    LicenseStatus validate(int productId, int version, String user);
}
