/*
 * Node sequence that also carries a track side; hashCode and matchesKind extend the sequence
 * comparison with that side, so tables differing only in it are not equal.
 */
package c.a.n.e.table;

import app.layout.model2.Section;
import app.layout.model2.TrackSide;
import app.collect.immutable.ImmutableList;

public abstract class ParamTable<T extends Section> extends NodeSequence<T> {

	private final TrackSide keyKind;

	public ParamTable(T tmd, TrackSide keyKind, int size, ImmutableList<TrackNode> subNodes) {
		super(tmd, size, subNodes);
		this.keyKind = keyKind;
	}

	public final TrackSide getKeyKind() {
		return keyKind;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + keyKind.hashCode();
	}

	protected final boolean matchesKind(ParamTable<?> other) {
		return sameSequence(other) && this.keyKind == other.keyKind;
	}

}
