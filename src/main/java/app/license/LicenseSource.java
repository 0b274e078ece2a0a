/*
 * A generic interface with no members, bounded by LicenseValidator.
 */
package app.license;

public interface LicenseSource<L extends LicenseValidator> {
}
