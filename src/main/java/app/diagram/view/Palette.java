package app.diagram.view;

import app.draw.Color2;

/**
 * Fixed grey theme. The null and none colours are both null.
 */
public final class Palette extends ColorTheme {


  //
  // private colors
  //

  private static final Color2 TONE_DARK = Color2.gray (80);

  private static final Color2 TONE_BASE = Color2.GRAY;

  private static final Color2 TONE_MID = Color2.gray (112);

  /**
   * The dark shadow is the base grey at alpha 192, so it is translucent.
   */
  private static final Color2 TONE_SHADE = TONE_BASE.withAlpha (192);

  private static final Color2 TONE_PLAIN = Color2.LIGHT_GRAY;

  private static final Color2 TONE_STEEL = Color2.rgb (0x80, 0x80, 0x98);

  private static final Color2 TONE_DIM = Color2.gray (0x30);

  /**
   * The selection fill reuses the light grey of the line colour.
   */
  private static final Color2 TONE_FILL = TONE_PLAIN;

  //
  // variables
  //

  public static final Color2 TONE_BRIGHT = Color2.GRAY_32;

  /**
   * Returned by getAreaFill, so callers receive null.
   */
  public static final Color2 TONE_NONE = null;
  
  /**
   * The accent and the highlight share one colour.
   */
  public static final Color2 TONE_BRIGHT_ALT = TONE_BRIGHT;
  
  /**
   * Returned by getGridFill, so callers receive null.
   */
  public static final Color2 TONE_EMPTY = null;


  //
  // properties
  //

  /**
   * Default background
   */
  @Override
  public Color2 getBackground() {

    return TONE_BASE;
  }

  /**
   * Accent colour
   */
  @Override
  public Color2 getRailColor() {

    return TONE_BRIGHT_ALT;
  }

  /**
   * Shadow colour
   */
  @Override
  public Color2 getInactiveColor() {

    return TONE_MID;
  }

  /**
   * Dark shadow colour
   */
  @Override
  public Color2 getDimmedColor() {

    return TONE_SHADE;
  }

  /**
   * Background colour of selected items
   */
  @Override
  public Color2 getSelectionColor() {

    return TONE_FILL;
  }

  /**
   * Foreground colour for text
   */
  @Override
  public Color2 getForeground() {

    return TONE_DARK;
  }

  /**
   * Default input focus highlight
   */
  @Override
  public Color2 getHighlight() {

    return TONE_BRIGHT;
  }

  /**
   * Default line colour
   */
  @Override
  public Color2 getTrackColor() {

    return TONE_PLAIN;
  }

  /**
   * Tile fill colour
   */
  @Override
  public Color2 getTableBackground() {

    return TONE_STEEL;
  }

  /**
   * Special null turnout colour
   */
  @Override
  public Color2 getGridFill() {

    return TONE_EMPTY;
  }

  /**
   * Special no colour turnout colour
   */
  @Override
  public Color2 getAreaFill() {

    return TONE_NONE;
  }
  
  /**
   * Returns the grid background colour.
   */
  @Override
  public Color2 getGridColor() {
    
    return TONE_DIM;
  }
}
