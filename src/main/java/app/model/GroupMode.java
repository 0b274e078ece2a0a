/*
 * Formats numbers as dotted, one-based group labels: appendPageLabel writes the number via
 * appendNumber, then a state suffix via appendSuffix. appendNumber strips an outer block of
 * firstGroupSize, and appendGroupedNumber splits the remainder into groupSize chunks. Both
 * constructors are private, so only the shared immutable constants exist.
 */
package app.model;

import app.layout.model2.AccessoryState3;
import app.layout.model2.Address4;

public final class GroupMode {
  public static final GroupMode NO_GROUPS = new GroupMode(0);
  /**
   * Distinct instance equal to NO_GROUPS, so compare modes with equals, not ==.
   */
  public static final GroupMode NO_GROUPS_ALT = new GroupMode(0);

  public static final GroupMode GROUP_2 = new GroupMode(2);

  public static final GroupMode GROUP_4 = new GroupMode(4);

  public static final GroupMode GROUP_6 = new GroupMode(6);

  public static final GroupMode GROUP_8 = new GroupMode(8);

  public static final GroupMode GROUP_10 = new GroupMode(10);
  public static final GroupMode GROUP_16 = new GroupMode(16);
  public static final GroupMode GROUP_32 = new GroupMode(32);
  public static final GroupMode GROUP_64 = new GroupMode(64);
  public static final GroupMode GROUP_128 = new GroupMode(128);
  public static final GroupMode GROUP_2_ALIAS = GROUP_2;
  public static final GroupMode GROUP_4_ALIAS = GROUP_4;
  /**
   * Groups of 8 with .0/.1 suffixes instead of g/r.
   */
  public static final GroupMode BINARY_GROUP_8 = new GroupMode(0, 8, BinaryMode.BINARY);
  public static final GroupMode GROUP_8_ALIAS = GROUP_8;
  public static final GroupMode GROUP_16_ALIAS = GROUP_16;
  public static final GroupMode GROUP_8_ALIAS2 = GROUP_8_ALIAS;

  /**
   * 1234 writes 1.15.10; 500 has block index 0, so it writes only 32.4.
   */
  public static final GroupMode DEFAULT_1000_BY_16 = new GroupMode(1000, 16, BinaryMode.DEFAULT);

  private final int firstGroupSize;
  private final int groupSize;
  private final BinaryMode mode;

  private GroupMode(int groupSize) {
    this(0, groupSize, BinaryMode.DEFAULT);
  }

  private GroupMode(int firstGroupSize, int groupSize, BinaryMode mode) {
    this.firstGroupSize = firstGroupSize;
    this.groupSize = groupSize;
    this.mode = mode;
  }

  /**
   * The one-based shift keeps a group's last number in it: with groupSize 4, 8 gives 2.4 and 9
   * gives 3.1.
   */
  private void appendGroupedNumber(StringBuilder builder, int number) {
    int display = number;
    if (isGrouped()) {
      display--;
      builder.append(display / groupSize + 1);
      builder.append('.');
      display = display % groupSize + 1;
    }
    builder.append(display);
  }

  public void appendNumber(StringBuilder builder, int number) {
    // Zero and negatives print as 0 with no grouping.
    if (number <= 0) {
      builder.append("0");
      return;
    }
    int display = number;
    if (firstGroupSize > 0) {
      display--;
      int firstGroupIndex = display / firstGroupSize;
      // Block 0 gets no prefix.
      if (firstGroupIndex > 0) {
        builder.append(firstGroupIndex);
        builder.append('.');
      }
      display = display % firstGroupSize + 1;
    }
    appendGroupedNumber(builder, display);
  }

  public void appendPageLabel(StringBuilder builder, Address4 address) {
    appendNumber(builder, address.getNumber());
    appendSuffix(builder, address.getDirection());
  }

  /**
   * Green writes .0 or g and red .1 or r, by mode; any other state appends nothing.
   */
  public void appendSuffix(StringBuilder builder, AccessoryState3 state) {
    String suffix;
    if (state.isGreen()) {
      suffix = mode.isBinary() ? ".0" : "g";
    } else if (state.isRed()) {
      suffix = mode.isBinary() ? ".1" : "r";
    } else {
      return;
    }
    builder.append(suffix);
  }

  public boolean isGrouped() {
    return groupSize > 0;
  }

  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null) {
      return false;
    }
    if (GroupMode.class != object.getClass()) {
      return false;
    }
    GroupMode other = (GroupMode) object;
    if (firstGroupSize != other.firstGroupSize) {
      return false;
    }
    if (groupSize != other.groupSize) {
      return false;
    }
    if (mode != other.mode) {
      return false;
    }
    return true;
  }


  /**
   * Ignores mode, so BINARY_GROUP_8 and GROUP_8 share hash 8 though unequal.
   */
  public int hashCode() {
    return firstGroupSize ^ groupSize;
  }


  /**
   * Shows only groupSize, so DEFAULT_1000_BY_16 prints like GROUP_16.
   */
  public String toString() {
    return isGrouped() ? "Grouped by " + groupSize : "Normal";
  }
}
