/*
 * Collection of track connections that can also collect and test the accessories and locomotives
 * it holds. addFlow and removePath return a PathSet rather than void, and iteratorFor picks the
 * connections to walk for a WaitMode.
 */
package app.pathing;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Accessory;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackConnection;

import java.util.Collection;

public interface PathSet extends Iterable<TrackConnection> {

	public enum WaitMode {
		NONE, WAIT, PASS;
	}

	void collectFlows(Collection<? super Accessory> list);

	boolean containsFlow(Accessory route);

	void collectPaths(Collection<? super Locomotive4> list);

	PathSet removePath(Locomotive4 template);

	boolean containsPath(Locomotive4 template);

	PathSet addFlow(Accessory route);

	ElementType asView();

	boolean isEmpty();

	ImmutableList<TrackConnection> iteratorFor(WaitMode mode);

	int size();
}
