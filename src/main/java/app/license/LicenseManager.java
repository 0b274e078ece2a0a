package app.license;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

/**
 * Reads the licence file once: the licensed user's name (modified UTF-8) followed by the licence
 * block, encrypted with the maker's private key. The block is decrypted with the embedded public
 * key ({@link RsaDecryptor}), parsed by the subclass and validated for the product, the version and
 * the user. Without a file, or with one that does not decrypt, parse or validate, the default
 * (demo) licence applies.
 *
 * @param <L> the licence type
 */
public abstract class LicenseManager<L extends LicenseValidator> {

    private static final Logger LOG = Logger.getLogger(LicenseManager.class.getName());

    private final L license;
    private final LicenseStatus status;
    private final Set<LicenseSource<L>> sources = new CopyOnWriteArraySet<>();

    protected LicenseManager(int productId, int version, File file, L defaultLicense) {
        LicenseStatus result = LicenseStatus.NO_DATA;
        L parsed = null;
        NamedData data = read(file);
        if (data != null) {
            byte[] plain = RsaDecryptor.decrypt(data.getData());
            parsed = (plain != null) ? parseLicense(plain) : null;
            if (parsed != null) {
                result = parsed.validate(productId, version, data.getName());
            }
        }
        status = result;
        license = (result == LicenseStatus.VALID) ? parsed : defaultLicense;
        LOG.config("License " + status);
    }

    private static NamedData read(File file) {
        if ((file == null) || !file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            String user = in.readUTF();
            return new NamedData(user, in.readAllBytes());
        } catch (IOException ex) {
            LOG.warning("Could not read license file " + file + ": " + ex);
            return null;
        }
    }

    /**
     * @return the licence in the decrypted data, or <code>null</code> if it can't be parsed
     */
    protected abstract L parseLicense(byte[] data);

    public final LicenseStatus getLicenseStatus() {
        return status;
    }

    /**
     * @return the validated licence, or the default one
     */
    public final L getCapabilities() {
        return license;
    }

    /**
     * Registers a user of the licence; it is given the licence by its owner.
     */
    public final void attach(LicenseSource<L> source) {
        sources.add(source);
    }

    public final void detach(LicenseSource<L> source) {
        sources.remove(source);
    }

}
