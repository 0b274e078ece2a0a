/*
 * A Resolver that hands each node it resolves, cast to GroupNode, to NodeCollector.collect
 * together with the stored collection, and always returns null.
 */
package app.signal;

import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

import java.util.Collection;

public final class CollectionFeeder implements Resolver {

   public final Collection collection;

   public CollectionFeeder(Collection collection) {
      this.collection = collection;
   }

   @Override
   public final TrackNode resolve(TrackNode node) {
      // A node that is not a GroupNode makes this cast throw ClassCastException.
      NodeCollector.collect(this.collection, (GroupNode) node);
      return null;
   }
}
