package app.capability;

import app.license.LicenseManager;

import java.io.File;
import java.io.IOException;

/**
 * Class responsible for loading device capabilities data from a file, with the demo
 * capabilities passed as default.
 */
public final class CapabilitiesFileLoader extends LicenseManager<Capabilities> {

  /**
   * Create a capabilities file loader for given file
   *
   * @param file capabilities file
   */
  public CapabilitiesFileLoader(final File file) {
    // The demo capabilities are passed as the default.
    super(44976,4,file,DemoCapabilities.getInstance());
  }

  @Override
  protected Capabilities parseLicense(final byte[] data) {
    // Returns null when the payload cannot be parsed; the IOException is dropped.
    Capabilities capabilities = null;
    try { capabilities = new ParsedCapabilities(data); } 
    catch (final IOException ignore) { }
    return capabilities;
  }

}
