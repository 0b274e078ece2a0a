/*
 * Holds the current list of boards, a look mode and pending update flags in atomic references, and
 * tells registered map listeners when the board list changes. setBoards swaps the list and calls
 * refresh only if the content differs. refresh then asynchronously hands this tracker to every
 * listener through setListener. clear goes through the same path with an empty list. getPathNames
 * scans the items of every current board for image paths.
 */
package app.board.item;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ConcurrentSnapshotSet;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.SortedArraySet;
import app.io.PathName;
import app.layout.model2.LayoutEditor;
import app.signal.ComponentProvider;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class ItemTracker implements Model {

	private final ConcurrentSnapshotSet<MapListener>		observers	= ConcurrentSnapshotSet.create();
	private final ComponentProvider							source;
	private final AtomicReference<ImmutableList<Board>>		selection;
	private final AtomicReference<Look>						mode;
	private final AtomicReference<BitEnumSet<UpdateFlag>>	pending;

	public ItemTracker(ComponentProvider source) {
		ImmutableList<Board> selection = ImmutableList.empty();
		this.source = source;
		this.selection = new AtomicReference<>(selection);
		this.mode = new AtomicReference<>(Look.getDefault());
		this.pending = new AtomicReference<>(BitEnumSet.noneOf(UpdateFlag.class));
	}

	private void attach(final MapListener listener) {
		listener.setListener(this);
	}

	@Override
	public void setBoards(ImmutableList<Board> selection) {
		if (replaceSelection(selection)) {
			refresh();
		}
	}

	/**
	 * getAndSet installs the new list even when it is equal, so the returned flag only decides
	 * whether listeners are told. Example: replacing [a,b] with an equal [a,b] returns false and
	 * no refresh happens.
	 */
	protected final boolean replaceSelection(ImmutableList<Board> active) {
		return !this.selection.getAndSet(active).contentEquals(active);
	}

	@Override
	public final void clear() {
		setBoards(ImmutableList.empty());
	}

	public final void refresh() {
		// Each registered listener is attached to this tracker again, asynchronously; this is the
		// change signal that setBoards relies on.
		this.observers.forEachAsync(this::attach);
	}

	@Override
	public LayoutEditor getEditor() {
		return this.source.getAuxiliary();
	}

	@Override
	public ImmutableList<Board> getBoards() {
		return this.selection.get();
	}

	@Override
	public final void addListener(MapListener listener) {
		this.observers.add(listener);
	}

	@Override
	public final void removeListener(MapListener listener) {
		this.observers.remove(listener);
	}

	@Override
	public final Set<PathName> getPathNames() {
		final SortedArraySet<PathName> files = SortedArraySet.create();
		for (Board layout : getBoards()) {
			for (BoardItem item : layout.getItems()) {
				// Only image items contribute, and empty paths are left out.
				if (item instanceof ImageItem) {
					final PathName name = ((ImageItem) item).getImage();
					if (!name.isEmpty()) {
						files.add(name);
					}
				}
			}
		}
		return files;
	}
}
