/*
 * Holds a single shared checksum table built once when the class loads.
 */
package calnevan.protocol;

import app.collect.immutable.ChecksumTable;

public final class ProtocolConstants {

    public static final ChecksumTable VERSION =
            ChecksumTable.create(305, 0);
}
