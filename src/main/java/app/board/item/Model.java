/*
 * The board model: its boards, layout editor, path names, map listeners and a clear operation, on
 * top of BoardObserver.
 */
package app.board.item;

import app.collect.immutable.ImmutableList;
import app.io.PathName;
import app.layout.model2.LayoutEditor;

import java.util.Set;

public interface Model extends BoardObserver {

	void clear();

	LayoutEditor getEditor();

	ImmutableList<Board> getBoards();

	void addListener(MapListener listener);

	void removeListener(MapListener listener);

	Set<PathName> getPathNames();

}
