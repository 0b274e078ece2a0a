/*
 * Exposes a host and port pair, implemented by Advertisement.
 */
package app.net;

public interface Addressable {

    String getHost();

    int getPort();

}
