package app.diagram.view;

import app.layout.model2.Connection;
import app.layout.model2.RouteElement;

import java.util.List;

public final class ArcRoute 
    extends CellRing {
 
  
  //
  // variables
  //
  
  /**
   * Normalised track segments for the turntable
   */
  private Point[] segments;
  
  
  //
  // constructors
  //

  /**
   * Creates a new element
   */
  public ArcRoute (final TurntableConnection t) {

    super (t);
  }


  //
  // class methods
  //

  /**
   * Returns a newly created item for interpolating turntable connections.
   */
  public static final ArcRoute createFor (final TurntableConnection t) {
    
    //
    // fetch the layout details
    //
    final RouteElement r = t.getTurntable();
    if (r == null) {
      // A connection without a track layout produces no route item, so callers must handle null.
      return null;
    }
    
    //
    // fetch the dimensions
    //
    final int cols = t.getColumnCount();
    final int rows = t.getRowCount();
    
    //
    // fetch the ring options
    //
    app.layout.model2.CellRing opts = r.getOptions();

    //
    // check ring or polygon
    //
    final int size = Math.min (cols, rows);
    // Rejected when the smaller side is 2 or less, or when the perimeter has fewer cells than the
    // ring needs.
    if (size <= 2 || perimeterSize (cols, rows) < opts.count()) {
      return null;
    }
    
    //
    // generate the headings table
    //
    ArcRoute i = new ArcRoute (t);
    i.computeSegments (opts, cols, rows, t.getSpan());

    return i;
  }
  
  
  //
  // private methods
  //
  
  /**
   * Generates headings to the connected lanes.
   */
  private void computeSegments (
      app.layout.model2.CellRing opts, 
      final int                   cols, 
      final int                   rows, 
      final int                   span) {
   
    //
    // calculate the radius
    //
    final double hwidth = cols * 0.5;
    // These are half extents. A 6 by 4 grid gives 3.0 and 2.0.
    final double hheight = rows * 0.5;
    
    //
    // initialise collections
    //
    final List <Connection> cl = opts.getItems();
    final int cycle = opts.capacity();
    final int[] headings = new int [cl.size()];
    final Point[] seq = perimeterCells (cols, rows);
    // Headings are positions counted against last, the length of the perimeter cell sequence.
    final int last = seq.length;
    
    //
    // interpolate each connected point
    //
    int ix = 0;
    for (Connection c : cl) {
      
      // The angle is index times 2π over the cycle, so cycle 8 with index 2 gives π/2.
      int index = span + c.getStep();
      int heading = 0;
      
      //
      // calculate ray tracing on cycle start
      //
      final double rads = (index * 2 * Math.PI) / cycle;
      final double sinRads = Math.sin (rads); 
      final double cosRads = Math.cos (rads); 
      final double slope = sinRads / cosRads;
      
      
      //
      // test east and west entrances
      //
      final double diff = Math.abs (slope) - hwidth / hheight;
      // The slope is compared with the width-to-height ratio. Within ±0.001 of it, the entry
      // counts as a corner.
      if (diff < -0.001) {
          final double yy = hheight * slope;
      
        // east
        if (cosRads > 0) {
          if (yy < hwidth) {
            heading = ((int) (yy + hwidth)) + 1;
          } else {
            heading = cols + 1;
          }
        // west
        } else {

          if (yy > -hwidth) {
            heading = last - 2 - rows - ((int) (-yy + hwidth));
          } else {
            heading = last - 1 - rows;
          }
        }
      
      //
      // test north and south entrances
      //
      } else if (diff > 0.001) {

        final double xx = hwidth / slope;
        
        // south
        if (sinRads > 0) {
          if (xx > -hheight) {
            heading = cols + 2 + ((int) (-xx + hheight));
          } else {
            heading = cols + 1;
          }
        // north
        } else {
          if (xx < hheight) {
            heading = last - 1 - ((int) (xx + hheight));
          } else {
            heading = last - 1 - rows;
          }
        }
      
      //
      // must be a diagonal corner
      //
      } else {
        if (sinRads > 0) { 
          if (cosRads > 0) {
            heading = cols + 1;
          } else {
            heading = cols + 2 + rows;
          }
        } else {
          if (cosRads > 0) {
            // A corner with negative sine and positive cosine maps to heading 0.
            heading = 0;
          } else {
            heading = last - 1 - rows;
          }
        }
      }

      //
      // update headings for output
      //
      headings [ix++] = heading;
    }
    
    //
    // resolve any duplicate entries
    //
    resolveDuplicates (headings, last);
    
    //
    // create the segment table
    //
    this.segments = permuteCells (headings, seq);
  }

  
  //
  // accessors
  //
  
  /**
   * Returns the track segment count.
   */
  public int getSegmentCount() {
    
    // Returns 0 until segments have been computed.
    return segments != null ? segments.length : 0;
  }
  
  
  /**
   * Returns the specified segment of the turntable layout.
   */
  public Point getSegment  (final int index) {
    
    // There is no range check here, so the index must be below getSegmentCount().
    return segments [index];
  }
}
