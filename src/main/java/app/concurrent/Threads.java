/*
 * Creates unstarted named threads; the prioritized form needs a non-null priority, since it calls
 * getValue on it.
 */
package app.concurrent;

public final class Threads {

   public static Thread newThread(String name, Runnable r) {
      return new Thread(r, name);
   }

   public static Thread newPrioritizedThread(String name, ThreadPriority priority,
         Runnable r) {
      Thread t = new Thread(r, name);
      t.setPriority(priority.getValue());
      return t;
   }

}
