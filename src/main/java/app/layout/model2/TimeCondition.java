/*
 * Condition that fires at a set time on a layout clock. createAction gives a TimeListener that,
 * after activate, registers for minute updates on the clock. Whenever the clock's weekday, hour
 * and minute match the time, it calls the target's onChange with a null object, and close
 * unregisters it. When the time is unset, isEnabled is false, so activate and close do nothing.
 */
package app.layout.model2;

import app.collect.immutable.Weekday;
import app.event.listener.ViewChangeListener;

public final class TimeCondition extends ActionSource {
   private final LayoutClock source;
   private final Timestamp time;

   public TimeCondition(LayoutClock source, Timestamp time) {
      this.source = source;
      this.time = time;
   }

   @Override
   public MovementHandler createAction(StateListener target) {
      return new TimeListener(target);
   }

   @Override
   public ComponentType getKind() {
      return ComponentType.TIME;
   }

   @Override
   public boolean isEnabled() {
      return !this.time.isUnset();
   }

   public Timestamp getTime() {
      return this.time;
   }

   public LayoutClock getSource() {
      return this.source;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && TimeCondition.class == o.getClass()) {
         TimeCondition that = (TimeCondition) o;
         // Only the time is compared; the clock is ignored, so conditions on different clocks with
         // the same time are equal. hashCode matches this by using the time alone.
         return this.time.sameAs(that.time);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return this.time.hashCode();
   }

   @Override
   public String toString() {
      return "Time=" + this.time.format();
   }

   final class TimeListener implements ViewChangeListener, MovementHandler {
      private final StateListener context;

      public TimeListener(StateListener context) {
         this.context = context;
      }

      @Override
      public boolean accepts(SortableObject object) {
         // The object is ignored; the result depends only on whether the clock currently matches
         // the time.
         return TimeCondition.this.getSource().matches(TimeCondition.this.getTime());
      }

      @Override
      public void onPausedChanged(boolean paused) {
      }

      @Override
      public void onViewChanged(Weekday weekday, int hours, int minutes) {
         if (TimeCondition.this.getTime().matches(weekday, hours, minutes)) {
            // No object is passed on, since the trigger is the time itself.
            this.context.onChange(TimeListener.this, null);
         }

      }

      @Override
      public void close() {
         // Mirrors activate, so a listener never registered for an unset time is not removed
         // either.
         if (TimeCondition.this.isEnabled()) {
            TimeCondition.this.getSource().removeMinuteListener(this);
         }

      }

      @Override
      public void activate() {
         if (TimeCondition.this.isEnabled()) {
            TimeCondition.this.getSource().addMinuteListener(this);
         }

      }
   }
}
