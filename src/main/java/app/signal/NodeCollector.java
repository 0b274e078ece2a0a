package app.signal;

import c.a.n.e.table.GroupNode;

import java.util.Collection;

/**
 * Adds the group nodes that stand for an element to a collection, as TrackSearch.collectAll does
 * for every node of a search (CollectionFeeder hands each resolved node here).
 */
final class NodeCollector {

   private NodeCollector() {
   }

   @SuppressWarnings("unchecked")
   static void collect(Collection collection, GroupNode node) {
      if (node.getElement() != null) {
         collection.add(node);
      }
   }
}
