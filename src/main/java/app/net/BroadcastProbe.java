/*
 * Finds peers by broadcast. search sends a datagram that carries the local BuildInfo header, and
 * turns each reply into a probe that holds the remote BuildInfo and the sender's address. Replies
 * that lack a readable record or fail compatible produce no probe. Probes compare equal by their
 * BuildInfo alone.
 */
package app.net;

import app.archive.Version;
import app.io.BinaryReader;
import app.io.BinaryWriter;
import app.collect.immutable.ImmutableList;
import network.BroadcastScanner;
import network.DiscoveredHost;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public final class BroadcastProbe extends DiscoveredHost {

    private final BuildInfo info;

    public BroadcastProbe(BuildInfo info, InetAddress host) {
        super(host);
        this.info = info;
    }

    public static DatagramPacket toPacket(BuildInfo info) {
        BinaryWriter datagram = new BinaryWriter(256);
        datagram.writeHeader(info);
        byte[] data = datagram.toByteArray();
        return new DatagramPacket(data, data.length);
    }

    public static final ImmutableList<BroadcastProbe> search(
            BuildInfo info, int discoveryPort, int timeoutMs, int broadcasts
    ) throws IOException {
        return new BroadcastScanner<BroadcastProbe>(1, 1024) {
            @Override
            protected DatagramPacket createRequestPacket() {
                return toPacket(info);
            }

            @Override
            protected BroadcastProbe createResult(BinaryReader reader, InetAddress host) {
                BuildInfo remoteInfo = reader.readRecord();
                // A reply with no record, or from an incompatible version, yields null instead of
                // a probe.
                if ((remoteInfo != null) && compatible(remoteInfo, info)) {
                    return new BroadcastProbe(remoteInfo, host);
                }
                return null;
            }
        }.scan(discoveryPort, 0, timeoutMs, broadcasts);
    }

    /**
     * Remote is compatible when it has a version and, if the local version is known,
     * the same major and minor revision.
     */
    public static boolean compatible(BuildInfo remote, BuildInfo local) {
        Version localVersion = local.getVersion();
        Version remoteVersion = remote.getVersion();
        // A remote without a version is never compatible, even when the local version is unknown
        // too.
        if (remoteVersion == null) {
            return false;
        }
        if (localVersion == null) {
            return true;
        }
        // Patch and build are ignored: local 1.2.3 accepts remote 1.2.9-b1 but rejects 1.3.0.
        return (localVersion.getMajor() == remoteVersion.getMajor())
                && (localVersion.getMinor() == remoteVersion.getMinor());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BroadcastProbe that = (BroadcastProbe) obj;
        // The host address is not compared, so the same BuildInfo seen from two addresses counts
        // as one probe.
        return info.isSameAs(that.info);
    }

    @Override
    public int hashCode() {
        // Matches equals, since equal BuildInfo values share a name and BuildInfo hashes only its
        // name.
        return info.hashCode();
    }

    @Override
    public String toString() {
        return info.getName() + "@" + getHostAddress();
    }

}
