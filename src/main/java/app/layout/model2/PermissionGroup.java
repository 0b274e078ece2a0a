/*
 * Base for permissions tied to a track section group and a side. Equality needs the same runtime
 * class, the identical group and the same side, and the hash combines group and side. Ordering
 * uses only the group, through SortOrder.NAME, so the side plays no part in sorting.
 */
package app.layout.model2;

public abstract class PermissionGroup<G extends TrackSection, P extends PermissionGroup<G, P>> implements Comparable<P> {
   protected final G group;
   protected final TrackSide side;

   protected PermissionGroup(G group, TrackSide side) {
      this.group = group;
      this.side = side;
   }

   public final TrackSide getSide() {
      return this.side;
   }

   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         PermissionGroup<?, ?> that = (PermissionGroup<?, ?>)o;
         // The group is compared by identity, not equals.
         return this.group == that.group && this.side == that.side;
      } else {
         return false;
      }
   }

   public final int hashCode() {
      int result = this.group.hashCode() + 31;
      result = 31 * result + this.side.hashCode();
      return result;
   }

   public final int compareTo(P o) {
      // Compares by group alone; the side is ignored.
      return SortOrder.NAME.compare(this.group, o.group);
   }

   public final G getGroup() {
      return this.group;
   }

   public String toString() {
      return "Permissions group=" + this.group.getName() + ", side=" + this.side;
   }
}
