/*
 * Loads one RSA public key during class initialization and uses it to decrypt data with
 * RSA/ECB/PKCS1Padding. The Base64 key text is hashed with SHA-256, and only if the digest equals
 * a built-in constant is the text decoded into an X.509 key. Otherwise publicKey stays null.
 * decrypt returns null both when there is no key and when the cipher fails, so callers must treat
 * null as failure.
 */
package app.license;

import app.collect.immutable.ByteCodec;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public final class RsaDecryptor {
    private static final Logger logger = Logger.getLogger(RsaDecryptor.class.getName());

    private static PublicKey publicKey = null;

    static {
        System.setProperty("com.ibm.crypto.provider.DoRSATypeChecking", "false");

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            md.update(
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo+dkyD14AGFTOpdIqJPJElqoki09uMJUd1gwZinQ6AmAmOLpftgEbKItHqugefAFM1BIdeP7txOKF7Skr4jtbOyJ7FNvcZ918TXmT96QjJWpVrgznwze/dkDIScJt95EDv8KYVnmexNkY8NE/oOs5DwHz2QH/PeMYu4WO3wwAimzcHKOHwDyvA6coj4K36S4iY9qrN2E3I4R5dXrMtDNPnHHdXS1ayX2YI8kLx3NWoYUzBoY0TUUEGfH8ggtlksawGlOFeg43oVsOy24YMHGsxJpvpwnwev67K8sf/XpOBkr+n28I16uYpoR2uxS6pDqxXi3KgMs3+t9ZrnH1Qz5GwIDAQAB"
                            .getBytes());

            // The digest bytes are read as a signed two's-complement number, which is why the
            // comparison constant can be negative.
            BigInteger bi = new BigInteger(md.digest());

            if (bi.equals(new BigInteger("-304179cfd7aa00a1a04c4dbe3e4b5b69032a8c784857b9aa990b1f6b986eee18", 16))) {
                byte[] key = ByteCodec
                        .decodeBase64("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo+dkyD14AGFTOpdIqJPJElqoki09uMJUd1gwZinQ6AmAmOLpftgEbKItHqugefAFM1BIdeP7txOKF7Skr4jtbOyJ7FNvcZ918TXmT96QjJWpVrgznwze/dkDIScJt95EDv8KYVnmexNkY8NE/oOs5DwHz2QH/PeMYu4WO3wwAimzcHKOHwDyvA6coj4K36S4iY9qrN2E3I4R5dXrMtDNPnHHdXS1ayX2YI8kLx3NWoYUzBoY0TUUEGfH8ggtlksawGlOFeg43oVsOy24YMHGsxJpvpwnwev67K8sf/XpOBkr+n28I16uYpoR2uxS6pDqxXi3KgMs3+t9ZrnH1Qz5GwIDAQAB");

                KeyFactory kf = KeyFactory.getInstance("RSA");

                publicKey = kf.generatePublic(new X509EncodedKeySpec(key));
            } else {
                // On a mismatch no key is built; the computed digest is printed and a severe
                // message is logged.
                System.out.println("SHA-256 (" + md.digest().length + ") : " + bi.toString(16));
                logger.severe("Public key not original anymore");
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException x) {
            // Either exception leaves the writer without a key, so every later decrypt call
            // returns null.
            publicKey = null;
            x.printStackTrace();
        }
    }

    /**
     * Decrypts with the public key, which recovers data encrypted with the matching private key; a
     * new Cipher is created on each call, so calls share no cipher state.
     */
    public static byte[] decrypt(byte[] data) {
        if (publicKey == null) {
            logger.warning("Cannot find public key");
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception x) {
            logger.warning(x.getMessage());
            x.printStackTrace();
        }

        return null;
    }
}
