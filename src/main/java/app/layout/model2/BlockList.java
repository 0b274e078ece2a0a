/*
 * Holds an immutable list of station blocks, keyed by each block's platform. The constructor
 * builds the key index once, along with a cached flag telling whether any block has a pass.
 * Lookups by platform go through the index, while positional access, iteration and counting go
 * through the list. without returns a new list built through of, so an empty result becomes the
 * shared EMPTY.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyIndex;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

public final class BlockList implements Iterable<StationBlock>, Collectable<Locomotive4> {

    public static BlockList EMPTY = new BlockList(ImmutableList.empty());

    private final ImmutableList<StationBlock> blocks;

    private final KeyIndex<Locomotive4, StationBlock> blockIndex;
    
    private final boolean hasFlagged;

    private BlockList(ImmutableList<StationBlock> bl) {
        this.blocks = bl;
        // The index is built from this same list, so indexOf, find and contains always describe
        // these blocks.
        this.blockIndex = KeyIndex.of(bl, StationBlock::getPlatform);
        // Scanned once here, so isFlagged never rescans the blocks.
        this.hasFlagged = bl.anyMatch(StationBlock::hasPass);
    }

    public static BlockList of(ImmutableList<StationBlock> blocks) {
        if (blocks.isEmpty()) {
            return EMPTY;
        }
        return new BlockList(blocks);
    }

    public int indexOf(Locomotive4 p) {
        return blockIndex.indexOf(p);
    }

    public StationBlock get(int i) {
        return blocks.get(i);
    }

    public StationBlock find(Locomotive4 b) {
        return blockIndex.get(b);
    }

    /**
     * Returns this when b is absent. Otherwise the filter drops blocks whose platform is the same
     * object as b, because it compares by reference, not equals.
     */
    public BlockList without(Locomotive4 b) {
        if (!contains(b)) {
            return this;
        }
        return BlockList.of(blocks.filter((t) -> t.getPlatform() != b));
    }

    public boolean contains(Locomotive4 b) {
        return blockIndex.contains(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (BlockList.class != obj.getClass()) {
            return false;
        }
        BlockList other = (BlockList) obj;
        // Only the block contents are compared; the index and the flag are derived from them.
        return blocks.contentEquals(other.blocks);
    }

    @Override
    public void collectInto(Collection<? super Locomotive4> list) {
        blocks.forEach((pl) -> {
            list.add(pl.getPlatform());
        });
    }

    @Override
    public void forEach(Consumer<? super StationBlock> action) {
        blocks.forEach(action);
    }

    @Override
    public int count() {
        return blocks.size();
    }

    @Override
    public int hashCode() {
        // Depends only on the blocks, matching what equals compares.
        int result = 31 + blocks.hashCode();
        return result;
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    @Override
    public Iterator<StationBlock> iterator() {
        return blocks.iterator();
    }

    /**
     *
     * @return true if any block has a pass
     */
    public boolean isFlagged() {
        return hasFlagged;
    }

    public int size() {
        return blocks.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Station blocks:");
        for (StationBlock b : blocks) {
            sb.append("\nBlock name=");
            sb.append(b.getPlatform().getName());
        }
        return sb.toString();
    }

    public ImmutableList<StationBlock> getBlocks() {
        return blocks;
    }
}
