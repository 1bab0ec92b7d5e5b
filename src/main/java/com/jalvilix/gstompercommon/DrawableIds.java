/*
 * Holds constant aliases for drawable resource ids from the generated R class. Some ids appear
 * under more than one name, so two fields can compare equal even though their names differ.
 */
package com.jalvilix.gstompercommon;

// Drawable ids, each the aapt id of its drawable (res/drawable).
public final class DrawableIds
{
  public static final int a = R.drawable.a;
  /**
   * alert and alertIcon resolve to the same alert_icon id, so either name loads the same image;
   * editing one line here does not change the other.
   */
  public static final int alert = R.drawable.alert_icon;
  public static final int alertIcon = R.drawable.alert_icon;
  public static final int appIcon = R.drawable.app_icon;
  /**
   * backgroundA through backgroundG map in order to background_a through background_g; a new entry
   * needs a matching drawable file, or the R.drawable reference will not compile.
   */
  public static final int backgroundA = R.drawable.background_a;
  public static final int backgroundB = R.drawable.background_b;
  public static final int backgroundC = R.drawable.background_c;
  public static final int backgroundD = R.drawable.background_d;
  public static final int backgroundE = R.drawable.background_e;
  public static final int backgroundF = R.drawable.background_f;
  public static final int backgroundG = R.drawable.background_g;
  public static final int dialogIcon = R.drawable.dialog_icon;
  public static final int errorIcon = R.drawable.error_icon;
  public static final int gridCellOverlay = R.drawable.grid_cell_overlay;
  public static final int gridCellShape = R.drawable.grid_cell_shape;
  public static final int hintBackgroundDefault = R.drawable.hint_background_default;
  public static final int hintBackgroundLarge = R.drawable.hint_background_large;
  public static final int hintBackgroundMedium = R.drawable.hint_background_medium;
  public static final int hintBackgroundSession = R.drawable.hint_background_session;
  public static final int horizontalProgressId = R.drawable.horizontal_progress;
  public static final int ic_warning = R.drawable.ic_warning;
  public static final int iconProducer = R.drawable.icon_producer;
  public static final int iconRhythm = R.drawable.icon_rhythm;
  public static final int iconStudio = R.drawable.icon_studio;
  public static final int iconVaBeast = R.drawable.icon_va_beast;
  public static final int resIdW = R.drawable.res_id_w;
  public static final int stepBackground = R.drawable.step_background;
  public static final int stepOverlay = R.drawable.step_overlay;
  public static final int tabBackground = R.drawable.tab_background;
  public static final int verticalProgressId = R.drawable.vertical_progress;
  /**
   * Like ic_warning, both warning and warningIcon hold R.drawable.ic_warning, so the three names
   * can be used interchangeably wherever an id is compared or loaded.
   */
  public static final int warning = R.drawable.ic_warning;
  public static final int warningIcon = R.drawable.ic_warning;
}
