package app.board.item;

/**
 * The enum class used to tag each element with a value, containing:
 * "track", "road" and "other"
 * 
 * Thread safety: constant
 */
public enum ItemKind {

   /**
    * Each label is the lowercase form of its constant's name.
    */
   TRACK("track"), ROAD("road"), OTHER("other");

   ItemKind (String label) {
      this.label = label;
   }

   /**
    * The label for the item kind
    */
   private final String label;

   /**
    * Retrieve the item kind's label string
    * 
    * @return the item kind's label
    */
   public String getLabel () {
      return label;
   }
}
