/*
 * Stand-in for the layout server that the Android client talks to (the server role of the desktop
 * program, which is licence-gated and not run here). This file: the wire format, written from the
 * client's reader (app.io.BinaryReader, app.io2.ItemReader): big-endian values, compact ints,
 * tagged strings, and packets framed by a 4-byte length, a category byte and an event-type byte.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes one packet body, or a discovery datagram. */
final class Wire {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream(256);

    /** A packet starts with its category and event-type codes. */
    static Wire packet(int category, int eventType) {
        Wire w = new Wire();
        w.writeByte(category);
        w.writeByte(eventType);
        return w;
    }

    Wire writeByte(int v) {
        out.write(v);
        return this;
    }

    Wire writeBoolean(boolean v) {
        return writeByte(v ? 1 : 0);
    }

    Wire writeInt(int v) {
        writeByte(v >>> 24).writeByte(v >>> 16).writeByte(v >>> 8);
        return writeByte(v);
    }

    Wire writeLong(long v) {
        writeInt((int) (v >>> 32));
        return writeInt((int) v);
    }

    Wire writeFloat(float v) {
        return writeInt(Float.floatToIntBits(v));
    }

    Wire writeDouble(double v) {
        return writeLong(Double.doubleToLongBits(v));
    }

    Wire writeBytes(byte[] data) {
        out.write(data, 0, data.length);
        return this;
    }

    /** 1 byte for -31..127, 2 bytes below 16384, 4 bytes below 2^29, else 0xE0 and 4 bytes. */
    Wire writeCompactInt(int x) {
        if (x >= -31 && x < 128) {
            return writeByte(x);
        }
        if (x >= 0 && x < 16384) {
            return writeByte(0x80 | x >>> 8).writeByte(x);
        }
        if (x >= 0 && x < (1 << 29)) {
            return writeInt(x | (3 << 30));
        }
        return writeByte(0xE0).writeInt(x);
    }

    /** null is 0xFF, "" is 0; up to 127 Latin-1 chars take a length byte; else UTF-16. */
    Wire writeString(String s) {
        if (s == null) {
            return writeByte(0xFF);
        }
        int len = s.length();
        boolean latin = len < 128 && s.chars().allMatch(c -> c <= 0xFF);
        if (latin) {
            writeByte(len);
            for (int i = 0; i < len; i++) {
                writeByte(s.charAt(i));
            }
            return this;
        }
        if (len < 4096) {
            writeByte(0xA0 | len >>> 8).writeByte(len);
        } else {
            writeByte(0xE0 | (len >>> 24) & 0x0F).writeByte(len >>> 16).writeByte(len >>> 8).writeByte(len);
        }
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            writeByte(c >>> 8).writeByte(c);
        }
        return this;
    }

    /** An enum constant: its ordinal byte and its name; a null constant is 0, 0. */
    Wire writeEnum(int ordinal, String name) {
        if (name == null) {
            return writeByte(0).writeByte(0);
        }
        writeByte(ordinal).writeByte(name.length());
        return writeBytes(name.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Build info: name, 0, codename, version, build time, 0, OS and VM (three strings each). */
    Wire writeBuildInfo(String name, String codename, int[] version, long epochSeconds) {
        writeString(name).writeLong(0L).writeString(codename);
        for (int part : version) {
            writeCompactInt(part);
        }
        writeLong(epochSeconds).writeLong(0L);
        writeString(System.getProperty("os.name")).writeString(System.getProperty("os.arch"))
                .writeString(System.getProperty("os.version"));
        return writeString(System.getProperty("java.vm.name")).writeString(System.getProperty("java.vm.version"))
                .writeString(System.getProperty("java.vm.vendor"));
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }

    int size() {
        return out.size();
    }

    /** Writes the packet: its length as 4 bytes, then its bytes. */
    void sendTo(OutputStream stream) throws IOException {
        byte[] data = out.toByteArray();
        stream.write(new Wire().writeInt(data.length).toByteArray());
        stream.write(data);
    }

    /** Reads the packets and fields the client sends. */
    static final class Reader {
        private final DataInputStream in;

        Reader(InputStream in) {
            this.in = new DataInputStream(in);
        }

        /** The next packet's bytes (its 4-byte length is read first). */
        byte[] readPacket() throws IOException {
            int length = in.readInt();
            if (length < 2) {
                throw new IOException("Bad packet length " + length);
            }
            return readN(length);
        }

        int readByte() throws IOException {
            return in.readUnsignedByte();
        }

        boolean readBoolean() throws IOException {
            return (readByte() & 1) != 0;
        }

        float readFloat() throws IOException {
            return in.readFloat();
        }

        int readInt() throws IOException {
            return in.readInt();
        }

        long readLong() throws IOException {
            return in.readLong();
        }

        int readCompactInt() throws IOException {
            int head = readByte();
            if ((head & 0x80) == 0) {
                return head;
            } else if ((head & 0x40) == 0) {
                return ((head & 0x3F) << 8) | readByte();
            } else if ((head & 0x20) == 0) {
                return ((head & 0x1F) << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
            } else if (head == 0xE0) {
                return in.readInt();
            }
            return (byte) head;
        }

        String readString() throws IOException {
            int head = readByte();
            if (head == 0) {
                return "";
            } else if (head == 0xFF) {
                return null;
            } else if ((head & 0x80) == 0) {
                return new String(readN(head), StandardCharsets.ISO_8859_1);
            }
            int length = head & 0x0F;
            if ((head & 0x40) == 0) {
                length = (length << 8) | readByte();
            } else {
                length = (length << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
            }
            switch (head & 0x30) {
                case 0x00:
                    return new String(readN(length), StandardCharsets.UTF_8);
                case 0x10:
                    return new String(readN(length), StandardCharsets.ISO_8859_1);
                case 0x20:
                    return new String(readN(length * 2), StandardCharsets.UTF_16BE);
                default:
                    throw new IOException("Unknown string encoding " + head);
            }
        }

        byte[] readRest() throws IOException {
            return in.readAllBytes();
        }

        int available() throws IOException {
            return in.available();
        }

        private byte[] readN(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }
    }
}
