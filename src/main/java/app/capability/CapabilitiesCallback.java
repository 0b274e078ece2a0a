package app.capability;

import app.license.LicenseSource;

/**
 * Callback for {@link Capabilities} objects, delivered to
 * {@link #onCapabilities(Capabilities)}.
 */
public interface CapabilitiesCallback extends LicenseSource<Capabilities> {

  /**
   * Receives the capabilities once they are available.
   */
  void onCapabilities(Capabilities capabilities);

}
