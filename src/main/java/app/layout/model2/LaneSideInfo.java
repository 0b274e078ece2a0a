package app.layout.model2;

import c.a.n.e.table.NodeRef;
import c.a.n.e.table.Route;
import c.a.n.e.table.TrackNode;

import java.util.Set;

/**
 * Settings for one side of a lane
 */
public final class LaneSideInfo extends NodeRef {
    /**
     * Default constant
     */
    public final static LaneSideInfo DEFAULT = new LaneSideInfo(
            -30f, -4f, -2.5f, null, false,
            LaneSpeeds.DEFAULT_SPEEDS, Route.NONE);

    /**
     * The DEFAULT constant uses offsets -30, -4 and -2.5, no block, inactive, under Route.NONE.
     */
    private final float offsetA;
    private final float offsetB;
    private final float offsetC;
    private final boolean active;

    private final LaneSpeeds side;
    private final Junction block;

    /**
     * Create layout
     *
     * @param offsetA first offset
     * @param offsetB second offset
     * @param offsetC third offset
     * @param block   block or {@code null}
     * @param active  active flag
     * @param side    lane speeds
     * @param parent  parent element
     */
    public LaneSideInfo(float offsetA, float offsetB, float offsetC, Junction block, boolean active,
                        LaneSpeeds side, TrackNode parent) {
        super(parent);
        this.offsetA = offsetA;
        this.offsetB = offsetB;
        this.offsetC = offsetC;
        this.block = block;
        this.active = active;
        this.side = side;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (LaneSideInfo.class != o.getClass())) return false;

        LaneSideInfo cfg = (LaneSideInfo) o;
        // Offsets are compared with ==, and the block by identity rather than equals.
        return containsRef(cfg) &&
                (offsetA == cfg.offsetA) &&
                (offsetB == cfg.offsetB) &&
                (offsetC == cfg.offsetC) &&
                (active == cfg.active) &&
                (block == cfg.block) &&
                side.equals(cfg.side);
    }

    /**
     * Add the block if set
     *
     * @param blocks result
     */
    public final void addBlock(Set<Junction> blocks) {
        // Append known block
        if (null != block) blocks.add(block);

    }

    @Override
    public final int hashCode() {
        // The active flag is left out of the hash; equal objects still hash alike because equality
        // also covers it.
        int r = ((Float.floatToIntBits(offsetA) + 31) * 31 + Float.floatToIntBits(offsetB)) * 31
                + Float.floatToIntBits(offsetC);

        r = r * 31 + (null == block ? 0 : block.hashCode());

        return (r * 31 + side.hashCode()) * 31 + super.hashCode();
    }

    /**
     * Check if the side uses the block
     *
     * @param blk block to test
     * @return same block true
     */
    public final boolean hasBlock(Junction blk) {
        // Identity check; hasBlock(null) is true when no block is set.
        return block == blk;
    }

    /**
     * Get first offset
     *
     * @return offset
     */
    public final float getOffsetA() {
        return offsetA;
    }

    /**
     * Get lane speeds
     *
     * @return lane speeds
     */
    public final LaneSpeeds getSide() {
        return side;
    }

    /**
     * Get second offset
     *
     * @return offset
     */
    public final float getOffsetB() {
        return offsetB;
    }

    /**
     * Get third offset
     *
     * @return offset
     */
    public final float getOffsetC() {
        return offsetC;
    }

    /**
     * Get block
     *
     * @return associated block or {@code null} for none
     */
    public final Junction getBlock() {
        return block;
    }

    /**
     * Check if side is active
     *
     * @return active flag
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * Check if block is set
     *
     * @return true for set block
     */
    public final boolean isBlockSet() {
        return isOccupied(block);
    }

    /**
     * Create copy with removed block
     *
     * @param block block
     * @return element
     */
    public final LaneSideInfo withoutBlock(Junction block) {
        // A side not using this block is returned unchanged.
        if (!hasBlock(block))
            return this;

        // Past the check above this.block equals block, so the copy never has a block;
        // withoutBlock(null) on a blockless side still builds an equal copy.
        final Junction b = this.block != block ? this.block : null;
        // All other fields and the parent node carry over.
        return new LaneSideInfo(offsetA, offsetB, offsetC, b, active, side, getNode());
    }

    @Override
    public final String toString() {
        return "Lane side info";
    }
}
