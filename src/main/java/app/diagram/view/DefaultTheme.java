package app.diagram.view;

import app.draw.Color2;

/**
 * The default color theme, which specifies colors by function.
 *
 */
public final class DefaultTheme extends ColorTheme {

  // Gray scheme

  private static final Color2 TEXT_DEFAULT =
    Color2.WHITE ;

  /**
   * {@summary Gray scheme background.}
   */
  private static final Color2 BACKGROUND = Color2.GRAY ;
  private static final Color2 SHADOW = Color2.gray(160) ;
  /**
   * The background gray at alpha 128.
   */
  private static final Color2 SHADOW_DARK = BACKGROUND.withAlpha(128) ;
  private static final Color2 LINE =
    Color2.DARK_GRAY ;
  private static final Color2 TILE_FILL = Color2.rgb(192, 192, 224) ;
  private static final Color2 GRID = Color2.gray(92) ;

  /**
   * {@summary Use for a selected area.}
   */
  private static final Color2 SELECTED =
    Color2.rgb(160, 192, 224) ;

  public static final Color2 ACCENT = Color2.BLACK ;

  /**
   * Both null colors are returned as is, so callers of getAreaFill and getGridFill must handle
   * null.
   */
  public static final Color2 NONE_COLOR = null ;

  /**
   * Aliases ACCENT, so getRailColor and getHighlight return the same color.
   */
  public static final Color2 ACCENT_ALT = ACCENT ;

  public static final Color2 NULL_COLOR = null ;


  // ==========================================================
  // ACCESSORS


  @Override
  public Color2 getBackground() {
    return BACKGROUND ;
  }


  @Override
  public Color2 getRailColor() {
    return ACCENT_ALT ;
  }


  @Override
  public Color2 getInactiveColor() {
    return SHADOW ;
  }


  @Override
  public Color2 getDimmedColor() {
    return SHADOW_DARK ;
  }

  @Override
  public Color2 getSelectionColor() {
    return SELECTED ;
  }


  @Override
  public Color2 getForeground() {
    return TEXT_DEFAULT ;
  }


  @Override
  public Color2 getHighlight() {
    return ACCENT ;
  }


  @Override
  public Color2 getTrackColor() {
    return LINE ;
  }


  @Override
  public Color2 getTableBackground() {
    return TILE_FILL ;
  }


  @Override
  public Color2 getGridFill() {
    return NULL_COLOR ;
  }


  @Override
  public Color2 getAreaFill() {
    return NONE_COLOR ;
  }


  @Override
  public Color2 getGridColor() {
    return GRID ;
  }

} // end of class DefaultTheme //
