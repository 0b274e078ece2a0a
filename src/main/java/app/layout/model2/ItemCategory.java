/*
 * Item category enum with one constant, OTHER; toString gives its label, translated once when the
 * enum loads.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum ItemCategory {
   OTHER(Messages.translate("item.other"));

   private final String description;

   private ItemCategory(String description) {
      this.description = description;
   }

   public String toString() {
      return this.description;
   }
}
