/*
 * Factory helpers for scheduled executors whose threads come from NamedThreadFactory, plus an
 * orderly shutdown helper. The multi-thread pools get daemon threads numbered from 1, named
 * name-1, name-2 and so on. The single-thread pools get non-daemon threads that are all named
 * exactly name. A null priority leaves each thread at the priority it inherits.
 */
package app.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

   public static ScheduledExecutorService newNamedPool(int count,
         String name) {
      return Executors.newScheduledThreadPool(count,
            NamedThreadFactory.createDaemonFactory(name, null));
   }

   public static ScheduledExecutorService newPrioritizedPool(int count,
         String name, ThreadPriority priority) {
      return Executors.newScheduledThreadPool(count,
            NamedThreadFactory.createDaemonFactory(name, priority));
   }

   /**
    * The timeout is in milliseconds. On interrupt, the method cancels running tasks with
    * shutdownNow and restores the interrupt flag so the caller's thread still sees it. If the
    * timeout simply elapses, the method returns without further action.
    */
   public static void shutdownAndAwait(ExecutorService exec, int timeout) {
      exec.shutdown();
      try {
         exec.awaitTermination(timeout, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         exec.shutdownNow();
         Thread.currentThread().interrupt();
      }
   }

   public static ScheduledExecutorService newNamedSingleThreadPool(String name) {
      return Executors.newSingleThreadScheduledExecutor(
            NamedThreadFactory.createFactory(name, null));
   }

   public static ScheduledExecutorService newPrioritizedSingleThreadPool(
         String name, ThreadPriority priority) {
      return Executors.newSingleThreadScheduledExecutor(
            NamedThreadFactory.createFactory(name, priority));
   }

   public static class NamedThreadFactory implements ThreadFactory {

      private final String prefix;
      private final boolean daemon;
      private final ThreadPriority priority;
      private final AtomicInteger counter;

      NamedThreadFactory(String prefix, boolean numbered, boolean daemon,
            ThreadPriority priority) {
         this.prefix = prefix;
         this.daemon = daemon;
         this.priority = priority;
         // A null counter means the threads are unnumbered, so every thread gets the bare prefix
         // as its name.
         this.counter = (numbered) ? new AtomicInteger(1) : null;
      }

      public static NamedThreadFactory createDaemonFactory(String prefix,
            ThreadPriority priority) {
         return new NamedThreadFactory(prefix, true, true, priority);
      }

      public static NamedThreadFactory createFactory(String prefix,
            ThreadPriority priority) {
         return new NamedThreadFactory(prefix, false, false, priority);
      }

      @Override
      public Thread newThread(Runnable r) {
         String tName = (this.counter != null) ? (this.prefix + "-"
               + this.counter.getAndIncrement()) : this.prefix;
         Thread t = new Thread(r, tName);
         // A new Thread inherits its daemon status from the thread that creates it, so the status
         // is set explicitly to match this factory.
         if (t.isDaemon() != this.daemon) {
            t.setDaemon(this.daemon);
         }
         // Thread.setPriority lowers any value above the thread group's maximum down to that
         // maximum.
         if (this.priority != null) {
            t.setPriority(this.priority.getValue());
         }
         return t;
      }

      @Override
      public String toString() {
         return "ThreadFactory: " + this.prefix + ", daemon=" + this.daemon
               + ", priority=" + this.priority;
      }

   }

}
