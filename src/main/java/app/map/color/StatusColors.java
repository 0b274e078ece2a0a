package app.map.color;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import app.layout.model2.Locomotive4;
import app.pathing.RouteState;

public final class StatusColors {
  /**
   * SRC_IN filters keep a drawable's alpha and replace its colour, so icons are drawn as solid
   * accent or highlight shapes.
   */
  public static final int accentColor = Color.rgb(16, 128, 255);
  public static final int highlightColor = Color.rgb(255, 224, 128);
  public static final ColorFilter accentFilter = new PorterDuffColorFilter(
      accentColor, PorterDuff.Mode.SRC_IN);
  public static final ColorFilter highlightFilter = new PorterDuffColorFilter(
      highlightColor, PorterDuff.Mode.SRC_IN);
  public static final int finishingColor = Color.rgb(128, 0, 128);

  /**
   * Order of checks: ALARM is red, OFF is gray. Otherwise offline (status unknown) is gray, online but not
   * electrified is dark gray, and only the remaining case keeps the given colour.
   */
  public static int alarmTint(Locomotive4 locomotive, int original) {
    switch (locomotive.getStatus()) {
      case ALARM: return Color.RED;
      case OFF: return Color.GRAY;
      default: return !locomotive.getStatus().isKnown() ? Color.GRAY : locomotive.isElectrified() ? original : Color.DKGRAY;
    }
  }

  /**
   * Only ACTIVE and FINISHING routes change the colour.
   */
  public static int statusTint(RouteState status, int original) {
    switch (status) {
      case ACTIVE: return Color.RED;
      case FINISHING: return finishingColor;
      default: return original;
    }
  }
}
