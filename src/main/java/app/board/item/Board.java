package app.board.item;

import app.collect.immutable.ImmutableList;
import app.layout.model2.TrackKey;
import app.layout.model2.TrackSection;

/**
 * The store for Board declarations
 * <p>
 * Thread safety: constant
 *
 * @see BoardItem
 */
public final class Board {

   /**
    * Creates a new Board instance
    * @param title the new title
    * @param width the new width
    * @param height the new height
    * @param items the new items
    * @param markers the new markers
    */
   public Board(String title, int width, int height, ImmutableList<BoardItem> items, ImmutableList<TrackKey> markers) {
      // The lists are stored as given. title must not be null, because sameAs and hashCode call
      // methods on it.
      this.title = title;
      this.width = width;
      this.height = height;
      this.items = items;
      this.markers = markers;
   }

   /**
    * Determine if this board is the same type as that board
    * @param that the other board to compare for match
    * @return true if all the attributes match
    */
   public boolean sameAs (Board that) {
      // The cheap scalar checks come first, so the list comparisons run only when title and
      // dimensions match.
      boolean result = (title.equals(that.title) && (width == that.width) && (height == that.height));
      // Items and markers must both match in content.
      result = result && items.contentEquals(that.items) && markers.contentEquals(that.markers);
      return result;
   }

   /**
    * Find the item that points to the given route
    * @param itemRoute the route to match against
    * @return the item whose source has the given route, null if it not found
    */
   public RouteSource findItemFor (TrackSection itemRoute) {
      // Returns the first match in list order. Items whose source is null are skipped, and the
      // block is matched by identity.
      for (BoardItem item : items) {
         if (item instanceof RouteSource) {
            RouteSource o = (RouteSource) item;
            BlockElement source = o.getSource();
            if (source != null && (source.getBlock() == itemRoute)) {
               return o;
            }
         }
      }
      return null;
   }

   /**
    * The holder for the board elements
    */
   private final ImmutableList<BoardItem> items;

   /**
    * Retrieve the element's items value
    * @return the element's items value
    */
   public ImmutableList<BoardItem> getItems () {
      return items;
   }

   /**
    * The board's height
    */
   private final int height;

   /**
    * Retrieve the element's height value
    * @return the element's height value
    */
   public int getHeight () {
      return height;
   }

   /**
    * The all of the marker elements in the map
    */
   private final ImmutableList<TrackKey> markers;

   /**
    * Retrieve the element's markers value
    * @return the element's markers value
    */
   public ImmutableList<TrackKey> getMarkers () {
      return markers;
   }

   /**
    * The title string
    */
   private final String title;

   /**
    * Retrieve the element's title value
    * @return the element's title value
    */
   public String getTitle () {
      return title;
   }

   /**
    * The board's width
    */
   private final int width;

   /**
    * Retrieve the element's width value
    * @return the element's width value
    */
   public int getWidth () {
      return width;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals (Object o) {
      return (this == o) || (o != null) && (Board.class == o.getClass()) && sameAs((Board) o);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode () {
      // Markers and item content are left out of the hash. Boards that differ only there share a
      // hash but still compare unequal.
      int hash = 31 + title.hashCode();
      hash = hash * 31 + width;
      hash = hash * 31 + height;
      hash = hash * 31 + items.size();
      return (hash);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString () {
      return ("Board title=" + title + ", width=" + width + ", height=" + height);
   }
}
