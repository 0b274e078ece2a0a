/*
 * Callback used by node searches; a null result means the search continues past that node.
 */
package c.a.n.e.table;

@FunctionalInterface
public interface Resolver<N extends TrackNode> {

    N resolve(N key);

}
