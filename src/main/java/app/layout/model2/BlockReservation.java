/*
 * Holds an immutable snapshot of a train's blocks: one control block, a release list and a
 * reserved list, each list ordered outward from control. Every change returns this or a new
 * instance, and of() maps a null control to the shared EMPTY. allBlocks lays the blocks out as one
 * line (release reversed, then control, then reserved), and positionOf, nextBlock and
 * previousBlock walk that same line. compare classifies the step between two snapshots.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;
import app.collect.immutable.ImmutableList;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class BlockReservation {

	public enum ReservationChange {
		EQUAL,
		ADD_HEAD,
		REMOVE_HEAD,
		RESERVATION_CHANGED,
		CONTROL_CHANGED,
		ADD_TAIL,
		REMOVE_TAIL,
		INVERT,
		OTHER
	}

	private static final ImmutableList<Locomotive4> EMPTY_RELEASE = ImmutableList.empty();
	public static final BlockReservation EMPTY = new BlockReservation(null, EMPTY_RELEASE, EMPTY_RELEASE);

	private final Locomotive4 control;
	/**
	 * Index 0 lies next to control; allBlocks reverses this list so its farthest block comes
	 * first.
	 */
	private final ImmutableList<Locomotive4> release;
	private final ImmutableList<Locomotive4> reserved;

    private BlockReservation(Locomotive4 control, ImmutableList<Locomotive4> release,
            ImmutableList<Locomotive4> reserved) {
		this.control = control;
		this.release = release;
		this.reserved = reserved;
	}

	/**
	 * Writes the names as [A, B]; the flag skips the separator before the first name.
	 */
	private static void appendList(Collection<Locomotive4> blocks, StringBuilder sb) {
		sb.append("[");
		boolean first = true;
		for (Locomotive4 block : blocks) {
			if (first)
				first = false;
			else
				sb.append(", ");
			sb.append(block.getName());
		}
		sb.append("]");
	}

	/**
	 * Only a null control collapses to EMPTY, whatever the two lists hold.
	 */
	public static final BlockReservation of(Locomotive4 control, ImmutableList<Locomotive4> release,
            ImmutableList<Locomotive4> reserved) {
		return (control == null) ? EMPTY : new BlockReservation(control, release, reserved);
	}

    /**
     * Steps one block along the line, outward through first and inward through last. With control
     * X, first [A,B] and last [C]: A gives B, B gives null, C gives X and X gives A. A block not
     * held gives null.
     */
    private Locomotive4 neighbour(Locomotive4 block, ImmutableList<Locomotive4> first,
            ImmutableList<Locomotive4> last) {
		if (control == block) {
			return first.isEmpty() ? null : first.getFirst();
		}
		int idx = first.indexOf(block) + 1;
		if (idx > 0) {
			return (idx < first.size()) ? first.get(idx) : null;
		}
		idx = last.indexOf(block);
		if (idx < 0) {
			return null;
		}
		if (idx == 0) {
			return control;
		}
		return last.get(idx - 1);
	}

	/**
	 * Example: release [A,B], control X and reserved [C] give [B,A,X,C].
	 */
	public ImmutableList<Locomotive4> allBlocks() {
		if (control == null) {
			return ImmutableList.empty();
		} else if (release.isEmpty() && reserved.isEmpty()) {
			return ImmutableList.ofSingle(control);
		} else {
			int releaseSize = release.size();
			int reservedSize = reserved.size();
			Locomotive4[] blocks = new Locomotive4[releaseSize + 1 + reservedSize];
			int idx = 0;
			for (int i = 0; i < releaseSize; i++) {
				blocks[idx++] = release.get(releaseSize - 1 - i);
			}
			blocks[idx++] = control;
			for (int i = 0; i < reservedSize; i++) {
				blocks[idx++] = reserved.get(i);
			}
			return ImmutableList.copyOfArray(blocks);
		}
	}

	/**
	 * Control maps to 0, release index i to i+1 and reserved index i to -1-i; a block not held
	 * gives Integer.MIN_VALUE. With release [A,B] and reserved [C], B gives 2 and C gives -1.
	 */
	public int positionOf(Locomotive4 block) {
		if (control == block) {
			return 0;
		}
		int pos = release.indexOf(block);
		if (pos >= 0) {
			return pos + 1;
		}
		pos = reserved.indexOf(block);
		if (pos >= 0) {
			return -1 - pos;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * The reservation after the train changed direction: the tail block becomes control and the
	 * other blocks the train stands in (the old control too) are released behind it, in reversed
	 * order (compare gives INVERT). Blocks reserved ahead now lie behind the train and are left out.
	 */
	public BlockReservation reversed() {
		if (control == null || (release.isEmpty() && reserved.isEmpty())) {
			return this;
		}
		// allBlocks of a copy without reserved lists release farthest first, then control. Control
		// X with release [A,B] gives [B,A,X], so B becomes control with release [A,X]. With
		// release empty, the result is control alone.
		ImmutableList<Locomotive4> blocks = of(control, release, EMPTY_RELEASE).allBlocks();
		return new BlockReservation(blocks.getFirst(), blocks.removeFirst(), EMPTY_RELEASE);
	}

	/**
	 * Only the reserved list is checked for the block; a new block goes at its far end.
	 */
	public BlockReservation addReserved(final Locomotive4 last) {
		return reserved.contains(last) ? this : new BlockReservation(control, release, reserved.append(last));
	}

	public boolean contains(Locomotive4 block) {
		return (control == block) || release.contains(block) || reserved.contains(block);
	}

	/**
	 * Describes the step from other to this. With different controls, the same block line gives
	 * CONTROL_CHANGED, and for two or more blocks a line that endsWithReversed the other gives
	 * INVERT. With the same control and one list equal, a prefix relation in the other list gives
	 * ADD_HEAD or REMOVE_HEAD for reserved, and ADD_TAIL or REMOVE_TAIL for release. For example,
	 * reserved [C] against the other's [C,D] gives REMOVE_HEAD; any other reserved difference
	 * gives RESERVATION_CHANGED.
	 */
	public ReservationChange compare(BlockReservation other) {
		if (this == other) {
			return ReservationChange.EQUAL;
		}
		if (control != other.control) {
			ImmutableList<Locomotive4> myBlocks = allBlocks();
			ImmutableList<Locomotive4> otherBlocks = other.allBlocks();
			int blockCount = myBlocks.size();
			if (blockCount == otherBlocks.size()) {
				if (myBlocks.contentEquals(otherBlocks)) {
					return ReservationChange.CONTROL_CHANGED;
				}
				if (blockCount > 1 && myBlocks.endsWithReversed(otherBlocks)) { // invert
					return ReservationChange.INVERT;
				}
			}
		} else {
			//same control block
			if (release.contentEquals(other.release)) {
				if (reserved.contentEquals(other.reserved)) {
					return ReservationChange.EQUAL;
				} else { // reservation change
					if (other.reserved.startsWith(reserved)) {
						return ReservationChange.REMOVE_HEAD;
					} else if (reserved.startsWith(other.reserved)) {
						return ReservationChange.ADD_HEAD;
					} else {
						return ReservationChange.RESERVATION_CHANGED;
					}
				}
			} else if (reserved.contentEquals(other.reserved)) {
				if (other.release.startsWith(release)) { // removed at end
					return ReservationChange.REMOVE_TAIL;
				} else if (release.startsWith(other.release)) {
					return ReservationChange.ADD_TAIL;
				}
			}
		}
		return ReservationChange.OTHER;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if ((other != null) && (BlockReservation.class == other.getClass())) {
			BlockReservation o = (BlockReservation) other;
			return sameAs(o);
		}
		return false;
	}

	public boolean sameAs(BlockReservation o) {
		return Comparisons.equalObjects(control, o.control) && release.contentEquals(o.release)
				&& reserved.contentEquals(o.reserved);
	}

	/**
	 * Visits control, then release and reserved each from control outward, an order unlike
	 * allBlocks.
	 */
	public void forEachBlock(Consumer<Locomotive4> action) {
		if (control != null)
			action.accept(control);
		release.forEach(action);
		reserved.forEach(action);
	}

	/**
	 * Tries release from control outward, then control, then reserved; an empty reservation gives
	 * null.
	 */
	public Locomotive4 findBlock(Predicate<Locomotive4> tester) {
		if (control == null) {
			return null;
		}
		Locomotive4 hit = release.findFirst(tester);
		if (hit != null) {
			return hit;
		}
		if (tester.test(control)) {
			return control;
		}
		return reserved.findAnyMatch(tester);
	}

	public final Locomotive4 getControl() {
		return control;
	}

	public final Locomotive4 getHead() {
		return release.isEmpty() ? control : release.getLast();
	}

	public final Locomotive4 getTail() {
		return reserved.isEmpty() ? control : reserved.getLast();
	}

	public final ImmutableList<Locomotive4> getRelease() {
		return release;
	}

	public final ImmutableList<Locomotive4> getReserved() {
		return reserved;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((control == null) ? 0 : control.hashCode());
		result = prime * result + release.hashCode();
		result = prime * result + reserved.hashCode();
		return result;
	}

	public boolean isNoBlocks() {
		return (control == null);
	}

	public boolean isSingleBlock() {
		return (control != null) && (release.isEmpty()) && (reserved.isEmpty());
	}

	public boolean hasMultipleBlocks() {
		return (control != null) && (!release.isEmpty() || !reserved.isEmpty());
	}

	public boolean hasRelease() {
		return !release.isEmpty();
	}

	public boolean hasReserved() {
		return !reserved.isEmpty();
	}

	/**
	 * Yields the same control and release as reversed() but keeps reserved. The farthest release
	 * block becomes control and the run behind it turns round: control X with release [A,B,C]
	 * gives control C and release [B,A,X].
	 */
	public BlockReservation advance() {
		if (control == null) {
			return BlockReservation.EMPTY;
		} else if (release.isEmpty()) {
			return this;
		} else {
			int size = release.size();
			if (size == 1) {
				Locomotive4 newControl = release.getFirst();
				ImmutableList<Locomotive4> newRelease = ImmutableList.ofSingle(control);
				return new BlockReservation(newControl, newRelease, reserved);
			} else {
				Locomotive4 newControl = release.getLast();
				Locomotive4[] blocks = new Locomotive4[size];
				int i = 0;
				for (int j = size - 2; j >= 0; j--) {
					blocks[i++] = release.get(j);
				}
				blocks[size - 1] = control;
				ImmutableList<Locomotive4> newRelease = ImmutableList.copyOfArray(blocks);
				return new BlockReservation(newControl, newRelease, reserved);
			}
		}
	}

	/**
	 * On an empty reservation the block becomes control. Otherwise it is appended at the far end
	 * of release unless it is already control or in release; reserved is not checked.
	 */
	public BlockReservation reserve(Locomotive4 block) {
		return (control == null) ? new BlockReservation(block, EMPTY_RELEASE, EMPTY_RELEASE)
				: (control == block || release.contains(block)) ? this
						: new BlockReservation(control, release.append(block), reserved);
	}

	public BlockReservation remove(Locomotive4 block) {
		if (control == null) {
			return BlockReservation.EMPTY;
		}
		// Removing control promotes the release block next to it; with no release left the result
		// is EMPTY, which drops any reserved blocks.
		if (control == block) {
			if (release.isEmpty()) {
				return BlockReservation.EMPTY;
			}
			Locomotive4 newControl = release.getFirst();
			ImmutableList<Locomotive4> newRelease = release.removeFirst();
			return new BlockReservation(newControl, newRelease, reserved);
		} else {
			int idx = release.indexOf(block);
			if (idx >= 0) {
				ImmutableList<Locomotive4> newControl = release.removeAt(idx);
				return new BlockReservation(control, newControl, reserved);
			}
			idx = reserved.indexOf(block);
			if (idx >= 0) {
				ImmutableList<Locomotive4> newControl = reserved.removeAt(idx);
				return new BlockReservation(control, release, newControl);
			}
		}
		return this;
	}

	/**
	 * Example: control X, release [A] and reserved [C,D]; withControl(C) gives control C, release
	 * [X,A] and reserved [D].
	 */
	public BlockReservation withControl(Locomotive4 block) {
		if (control == null) {
			return new BlockReservation(block, EMPTY_RELEASE, EMPTY_RELEASE);
		}
		if (control == block) {
			return this;
		}
		int idx = reserved.indexOf(block);
		ImmutableList<Locomotive4> newReserved = (idx < 0) ? reserved : reserved.removeAt(idx);
		// A block already in release returns this unchanged, so newReserved is discarded.
		if (release.contains(block)) {
			return this;
		}
		ImmutableList<Locomotive4> newRelease = release.prepend(control);
		return new BlockReservation(block, newRelease, newReserved);
	}

	public Locomotive4 nextBlock(Locomotive4 block) {
		return neighbour(block, reserved, release);
	}

	public Locomotive4 previousBlock(Locomotive4 block) {
		return neighbour(block, release, reserved);
	}

	/**
	 * Steps outward only: control gives release's first entry, while the last entry or a block not
	 * in release gives null.
	 */
	public Locomotive4 nextReleaseBlock(Locomotive4 block) {
		int size = release.size();
		if (size == 0) {
			return null;
		}
		if (control == block) {
			return release.getFirst();
		}
		int idx = release.indexOf(block);
		return ((idx < 0) || ((++idx) >= size)) ? null : release.get(idx);
	}

	/**
	 * Same outward walk over reserved.
	 */
	public Locomotive4 nextReservedBlock(Locomotive4 block) {
		int size = reserved.size();
		if (size == 0) {
			return null;
		}
		if (control == block) {
			return reserved.getFirst();
		}
		int idx = reserved.indexOf(block);
		return ((idx < 0) || ((++idx) >= size)) ? null : reserved.get(idx);
	}

	@Override
	public String toString() {
		if (control == null) {
			return "No blocks";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Control=").append(control.getName());
		if (!release.isEmpty()) {
			sb.append(", Release=");
			appendList(release, sb);
		}
		if (!reserved.isEmpty()) {
			sb.append(", Reserved=");
			appendList(reserved, sb);
		}
		return sb.toString();
	}
}
