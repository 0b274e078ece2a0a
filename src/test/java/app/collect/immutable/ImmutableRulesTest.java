package app.collect.immutable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.elvabex.Command;
import app.elvabex.Packet;
import app.io.PrefetchInputStream;
import app.layout.model2.BlockFlag;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import net.talvora.frame.FrameReader;
import net.talvora.frame.FrameWriter;
import org.junit.Test;

/**
 * Rules of the immutable helpers that the wire format and the files rely on.
 */
public class ImmutableRulesTest {

    /** An option set travels as its mask (ItemReader: BitEnumSet.create(readInt(), type)). */
    @Test
    public void bitEnumSetIsItsMask() {
        BitEnumSet<BlockFlag> flags = BitEnumSet.ofVarargs(BlockFlag.SHORT, BlockFlag.RACK);
        assertEquals(0b10010, flags.getMask());
        BitEnumSet<BlockFlag> read = BitEnumSet.create(flags.getMask(), BlockFlag.class);
        assertEquals(flags, read);
    }

    /** Checksum: what Packet writes, FrameReader accepts; a changed byte is dropped. */
    @Test
    public void framesCarryTheirChecksum() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new FrameWriter(wire).write(Packet.create(Command.IDENTIFY));
        byte[] good = wire.toByteArray();
        byte[] bad = good.clone();
        bad[4] ^= 0x01;
        Packet packet = read(good);
        assertNotNull(packet);
        assertEquals(Command.IDENTIFY, packet.getCommand());
        assertNull(read(bad));
    }

    private static Packet read(byte[] bytes) throws IOException {
        PrefetchInputStream input = new PrefetchInputStream(16, 64, "test") {
            {
                append(bytes, 0, bytes.length);
            }
        };
        return new FrameReader<Packet>(input) {
            @Override
            public Packet parseFrame(byte[] buffer, int offset, int length) {
                return Packet.wrap(buffer, offset, length);
            }
        }.read();
    }

    /** A set made from items with repeats holds the distinct items only, and nothing from the unused slots. */
    @Test
    public void setFromRepeatedItemsHoldsOnlyThem() {
        ImmutableSet<String> set = ImmutableSet.copyOf(List.of("a", "b", "a"));
        assertEquals(2, set.size());
        assertFalse(set.contains(null));
    }

    /** difference (ListenerSet drops removed listeners with it) keeps only the members the argument lacks. */
    @Test
    public void differenceKeepsOnlyTheOtherMembers() {
        assertEquals(Set.of("a", "c"), ImmutableSet.of("a", "b", "c").difference(Set.of("b", "x")));
        assertTrue(ImmutableSet.singleton("a").difference(Set.of("a")).isEmpty());
        assertEquals(Set.of("a"), ImmutableSet.singleton("a").difference(Set.of("b")));
    }
}
