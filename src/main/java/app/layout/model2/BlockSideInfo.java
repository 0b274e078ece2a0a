/*
 * Holds one block side: three feedback slots (first, second and the third, used as the stop
 * feedback), four signal slots, a locked flag, offset, length, weight, angle, a platform mode,
 * speeds and a set of allowed block states, all tied to a track node through the superclass. The
 * shown code never changes a field after construction; withoutFeedback and withoutSignal copy
 * instead. Each returns this when nothing matches, else a new instance with every matching slot
 * nulled. The collect methods add the non-null slots to a set the caller supplies. EMPTY has all
 * slots null, zero numbers and no allowed states.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import c.a.n.e.table.NodeRef;
import c.a.n.e.table.SignalGroup;
import c.a.n.e.table.TrackNode;

import java.util.Set;

public final class BlockSideInfo extends NodeRef {
    /**
     * Empty state set, also passed to EMPTY as its allowed-state set.
     */
    public static final BitEnumSet<BlockState> typeToken;
    public static final BlockSideInfo EMPTY;
    private final Signal3 first;
    private final Signal3 second;
    private final Signal3 third;
    private final boolean locked;
    private final float offset;
    private final float length;
    private final Junction upper;
    private final Junction lower;
    private final Junction left;
    private final Junction right;
    private final float weight;
    private final float angle;
    private final Platform mode;
    private final BlockSpeeds kind;
    private BitEnumSet<BlockState> valueType;

    public BlockSideInfo(Signal3 first, Signal3 second, Signal3 third, boolean locked, float offset, float length, Junction upper, Junction lower, Junction left, Junction right, float weight, float angle, Platform mode, BlockSpeeds kind, BitEnumSet<BlockState> valueType, TrackNode node) {
        super(node);
        this.first = first;
        this.second = second;
        this.third = third;
        this.locked = locked;
        this.offset = offset;
        this.length = length;
        this.upper = upper;
        this.lower = lower;
        this.left = left;
        this.right = right;
        this.weight = weight;
        this.angle = angle;
        this.mode = mode;
        this.kind = kind;
        this.valueType = valueType;
    }

    public float getLength() {
        return this.length;
    }

    public Junction getUpper() {
        return this.upper;
    }

    /**
     * A single bit test on the allowed-state set; EMPTY allows no state.
     */
    public boolean allowsValue(BlockState state) {
        return this.valueType.containsBit(state);
    }

    /**
     * NaN and zero both count as no angle: 0.0 gives false, NaN gives false, 15.0 gives true; -0.0
     * also gives false because it compares equal to 0.0F.
     */
    public boolean hasNonZeroAngle() {
        return !Float.isNaN(this.angle) && this.angle != 0.0F;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Only the left and lower signal slots are checked; a link in upper or right never makes this
     * true.
     */
    public boolean isFlagged() {
        return NodeRef.isOccupied(this.left) || NodeRef.isOccupied(this.lower);
    }

    public boolean isAngleDefined() {
        return !Float.isNaN(this.angle);
    }

    /**
     * Slots are matched by identity, so a feedback held in several slots is cleared from all of
     * them. For example, first == third == side yields a copy with both first and third null and
     * second kept.
     */
    public BlockSideInfo withoutFeedback(Signal3 side) {
        if (!this.hasSide(side)) {
            return this;
        } else {
            Signal3 newFirst = this.first == side ? null : this.first;
            Signal3 newSecond = this.second == side ? null : this.second;
            Signal3 newThird = this.third == side ? null : this.third;
            return new BlockSideInfo(newFirst, newSecond, newThird, this.locked, this.offset, this.length, this.upper, this.lower, this.left, this.right, this.weight, this.angle, this.mode, this.kind, this.valueType, this.getNode());
        }
    }

    /**
     * Same pattern as withoutFeedback: unchanged links give back this, and all slots holding the link
     * are cleared.
     */
    public BlockSideInfo withoutSignal(Junction link) {
        if (!this.containsSignal(link)) {
            return this;
        } else {
            Junction newUpper = this.upper == link ? null : this.upper;
            Junction newLower = this.lower == link ? null : this.lower;
            Junction newLeft = this.left == link ? null : this.left;
            Junction newRight = this.right == link ? null : this.right;
            // Everything except the four signal slots, including the node from getNode, carries
            // over unchanged.
            return new BlockSideInfo(this.first, this.second, this.third, this.locked, this.offset, this.length, newUpper, newLower, newLeft, newRight, this.weight, this.angle, this.mode, this.kind, this.valueType, this.getNode());
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else {
            if (o != null) {
                Class<?> type = o.getClass();
                // The exact class must match, not a subclass, which keeps equals symmetric.
                if (BlockSideInfo.class == type) {
                    BlockSideInfo that = (BlockSideInfo)o;
                    // Feedbacks and signals are compared by identity, and offset and length with
                    // ==. Weight and angle are compared by bit pattern, so two NaN angles count as
                    // equal. Mode, speeds and the state set use equals, and containsRef covers the
                    // superclass part.
                    result = this.containsRef(that) && this.first == that.first && this.second == that.second && this.third == that.third && this.locked == that.locked && this.offset == that.offset && this.length == that.length && this.upper == that.upper && this.lower == that.lower && this.left == that.left && this.right == that.right && Float.floatToIntBits(this.weight) == Float.floatToIntBits(that.weight) && Float.floatToIntBits(this.angle) == Float.floatToIntBits(that.angle) && this.mode.equals(that.mode) && this.kind.equals(that.kind) && this.valueType.equals(that.valueType);
                    return result;
                }
            }

            result = false;
        }

        return result;
    }

    /**
     * Only non-null feedbacks are added; a feedback held in two slots lands once because the
     * target is a Set.
     */
    public void collectSides(Set<Signal3> sides) {
        if (this.first != null) {
            sides.add(this.first);
        }

        if (this.second != null) {
            sides.add(this.second);
        }

        if (this.third != null) {
            sides.add(this.third);
        }

    }

    @Override
    public int hashCode() {
        // The seed is 31 plus the first feedback's hash, then each field is folded in with a
        // factor of 31. Null slots add 0, and the allowed-state set does not enter the hash.
        int result = (this.first == null ? 0 : this.first.hashCode()) + 31;
        result = result * 31 + (this.second == null ? 0 : this.second.hashCode());
        result = result * 31 + (this.third == null ? 0 : this.third.hashCode());
        result = result * 31 + Boolean.valueOf(this.locked).hashCode();
        result = result * 31 + Float.floatToIntBits(this.offset);
        result = result * 31 + Float.floatToIntBits(this.length);
        result = result * 31 + (this.upper == null ? 0 : this.upper.hashCode());
        result = result * 31 + (this.lower == null ? 0 : this.lower.hashCode());
        result = result * 31 + (this.left == null ? 0 : this.left.hashCode());
        result = result * 31 + (this.right == null ? 0 : this.right.hashCode());
        result = result * 31 + super.hashCode();
        result = result * 31 + Float.floatToIntBits(this.weight);
        result = result * 31 + Float.floatToIntBits(this.angle);
        result = result * 31 + this.mode.hashCode();
        result = result * 31 + this.kind.hashCode();
        return result;
    }

    /**
     * Same pattern as collectSides, for the four signal slots.
     */
    public void collectSignals(Set<Junction> links) {
        if (this.upper != null) {
            links.add(this.upper);
        }

        if (this.lower != null) {
            links.add(this.lower);
        }

        if (this.left != null) {
            links.add(this.left);
        }

        if (this.right != null) {
            links.add(this.right);
        }

    }

    /**
     * True when the angle is not NaN, a second feedback exists, the offset is non-zero, or first
     * and third differ. For example, first = A with third = null gives true. First == third == A
     * with no second, zero offset and a NaN angle gives false.
     */
    public boolean hasExtraState() {
        return this.isAngleDefined() || this.second != null || this.offset != 0.0F || this.first != this.third;
    }

    /**
     * Whether the side has one feedback only: no second one, and the stop feedback (if any) is
     * the first one.
     */
    public boolean isSingleFeedback() {
        return this.second == null && (this.third == null || this.third == this.first);
    }

    /**
     * Whether the side holds no feedback and no signal.
     */
    public boolean isEmpty() {
        return this.first == null && this.second == null && this.third == null && this.upper == null && this.lower == null && this.left == null && this.right == null;
    }

    public boolean hasThirdSideOrAngle() {
        return this.isAngleDefined() || this.third != null;
    }

    /**
     * The comparison is by identity, so passing null is true whenever any feedback slot is empty.
     */
    public boolean hasSide(Signal3 side) {
        return this.first == side || this.second == side || this.third == side;
    }

    /**
     * Identity comparison as in hasSide; a null argument matches any empty signal slot.
     */
    public boolean containsSignal(Junction link) {
        return this.left == link || this.lower == link || this.upper == link || this.right == link;
    }

    public Signal3 getSecondFeedback() {
        return this.second;
    }

    public float getWeight() {
        return this.weight;
    }

    public float getOffset() {
        return this.offset;
    }

    public Signal3 getFirstFeedback() {
        return this.first;
    }

    /**
     * Returns null when the referenced element is not a Locomotive4.
     */
    public Locomotive4 getOwnerBlock() {
        TrackSection element = super.getElement();
        return element instanceof Locomotive4 ? (Locomotive4)element : null;
    }

    public Junction getLeft() {
        return this.left;
    }

    public BitEnumSet<BlockState> getValueType() {
        return this.valueType;
    }

    @Override
    public String toString() {
        return "Block side info";
    }

    public Platform getMode() {
        return this.mode;
    }

    public Junction getLower() {
        return this.lower;
    }

    public Junction getRight() {
        return this.right;
    }

    public BlockSpeeds getSpeeds() {
        return this.kind;
    }

    /**
     * The third slot is the stop feedback that isSingleFeedback refers to.
     */
    public Signal3 getStopFeedback() {
        return this.third;
    }

    public float getAngle() {
        return this.angle;
    }

    static {
        // typeToken must be set before EMPTY is built, since EMPTY's constructor receives it; in
        // the reverse order EMPTY would get null and allowsValue would fail.
        typeToken = BitEnumSet.noneOf(BlockState.class);
        EMPTY = new BlockSideInfo(null, null, null, false, 0.0F, 0.0F, null, null, null, null, 0.0F, 0.0F, Platform.EMPTY, BlockSpeeds.ZERO, typeToken, SignalGroup.NONE);
    }
}
