/*
 * Handler contract: an accept test for an object, plus activate and close to start and stop
 * listening.
 */
package app.layout.model2;

public interface MovementHandler {
   boolean accepts(SortableObject object);

   void close();

   void activate();
}
