/*
 * Writes a licence file that does not decrypt, a UTF string followed by a 256-byte block, and
 * checks that the loader reports NO_DATA. It also checks that the loader falls back to the demo
 * capabilities, which are not networked.
 */
package app.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import app.license.LicenseStatus;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A licence file that does not decrypt leaves the demo capabilities, which refuse the networked roles. */
public class CapabilitiesFileLoaderTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void badLicenceFileGivesTheDemoCapabilities() throws Exception {
    File file = folder.newFile("license.dat");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeUTF("someone@example.org");
      out.write(new byte[256]);
    }
    CapabilitiesFileLoader loader = new CapabilitiesFileLoader(file);
    assertEquals(LicenseStatus.NO_DATA, loader.getLicenseStatus());
    // assertSame requires the shared demo instance itself to be returned, not an equal copy.
    assertSame(DemoCapabilities.getInstance(), loader.getCapabilities());
    assertFalse(loader.getCapabilities().isNetworked());
  }
}
