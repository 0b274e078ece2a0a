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
   * Both null colors are returned as is, so callers of getNoneColor and getNullColor must handle
   * null.
   */
  public static final Color2 NONE_COLOR = null ;

  /**
   * Aliases ACCENT, so getAccent and getHighlight return the same color.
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
  public Color2 getAccent() {
    return ACCENT_ALT ;
  }


  @Override
  public Color2 getShadow() {
    return SHADOW ;
  }


  @Override
  public Color2 getShadowDark() {
    return SHADOW_DARK ;
  }

  @Override
  public Color2 getSelected() {
    return SELECTED ;
  }


  @Override
  public Color2 getText() {
    return TEXT_DEFAULT ;
  }


  @Override
  public Color2 getHighlight() {
    return ACCENT ;
  }


  @Override
  public Color2 getLine() {
    return LINE ;
  }


  @Override
  public Color2 getTileFill() {
    return TILE_FILL ;
  }


  @Override
  public Color2 getNullColor() {
    return NULL_COLOR ;
  }


  @Override
  public Color2 getNoneColor() {
    return NONE_COLOR ;
  }


  @Override
  public Color2 getGrid() {
    return GRID ;
  }

} // end of class DefaultTheme //
