/*
 * Holds an immutable set of track connections that carries blocks only, never flows: the flow
 * queries report nothing, and addFlow hands back the same set. The factory of() picks the
 * representation by size: the shared EMPTY for zero entries, a SingleBlockSet for one, and a
 * BlockSet otherwise. removePath goes back through of(), so a set that shrinks to one entry
 * becomes a SingleBlockSet. Paths are identified by each connection's sensor state, compared by
 * reference.
 */
package app.pathing;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Accessory;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackConnection;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

public final class BlockSet implements PathSet {
	/**
	 * This is the shared instance that of() returns for an empty list.
	 */
	public static final BlockSet EMPTY = new BlockSet(ImmutableList.empty());
	private final ImmutableList<TrackConnection> blocks;

	private BlockSet(final ImmutableList<TrackConnection> value) {
		this.blocks = value;
	}

	/**
	 * Example: a two-entry list yields a new BlockSet, while a one-entry list yields a
	 * SingleBlockSet wrapping its only connection.
	 */
	public static PathSet of(final ImmutableList<TrackConnection> value) {
		final int size = value.size();
		if (size == 0) {
			return EMPTY;
		} else if (size == 1) {
			return new SingleBlockSet(value.getFirst());
		} else {
			return new BlockSet(value);
		}
	}
	
	@Override
	public void collectFlows(final Collection<? super Accessory> flows) {
		// does not contain
	}
	
	@Override
	public boolean containsFlow(final Accessory func) {
		return false;
	}

	@Override
	public void collectPaths(final Collection<? super Locomotive4> pts) {
		this.blocks.forEach(b -> pts.add(b.getSensorState()));
	}

	@Override
	public PathSet removePath(final Locomotive4 pt) {
		// The filter keeps every connection whose sensor state is a different object from pt.
		final ImmutableList<TrackConnection> updated = this.blocks.filter(
				b -> b.getSensorState() != pt);
		// When filter hands back the very same list instance, nothing matched, and this set is
		// returned as it is.
		if (updated == this.blocks) {
			return this;
		} else if (updated.isEmpty()) {
			// Removing the last remaining path gives null rather than EMPTY, so callers must check
			// for null.
			return null;
		} else {
			// Example: three blocks minus one leaves two, which gives a new BlockSet, and two
			// minus one gives a SingleBlockSet.
			return of(updated);
		}
	}

	@Override
	public boolean containsPath(final Locomotive4 pt) {
		return blocks.anyMatch(b -> b.getSensorState() == pt);
	}

	@Override
	public PathSet addFlow(final Accessory flow) {
		// ignore addition
		return this;
	}

	@Override
	public ElementType asView() {
		return ElementType.BLOCKS;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final BlockSet other = (BlockSet) obj;
			// Equal when both wrap lists with the same contents.
			return blocks.equals(other.blocks);
		}
	}

	@Override
	public void forEach(final Consumer<? super TrackConnection> block) {
		blocks.forEach(block);
	}

	public ImmutableList<TrackConnection> getBlocks() {
		return this.blocks;
	}

	@Override
	public int hashCode() {
		return blocks.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return this.blocks.isEmpty();
	}

	@Override
	public Iterator<TrackConnection> iterator() {
		return this.blocks.iterator();
	}

	/**
	 * The waiting mode plays no part in the result: the stored list is returned in its own order.
	 */
	@Override
	public ImmutableList<TrackConnection> iteratorFor(final WaitMode waiting) {
		return this.blocks;
	}

	@Override
	public int size() {
		return this.blocks.size();
	}

	@Override
	public String toString() {
		// Presizes the builder for about eight characters per name plus the prefix; for example,
		// three blocks give 34. The builder still grows if the names are longer.
		final StringBuilder buf = new StringBuilder(blocks.size() * 8 + 10);
		buf.append("Blocks ");
		boolean first = true;
		for (final TrackConnection block : this.blocks) {
			if (!first) {
				buf.append(", ");
			} else {
				first = false;
			}
			buf.append(block.getSensorState().getName());
		}
		return buf.toString();
	}
}
