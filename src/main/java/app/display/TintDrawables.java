/*
 * Keeps per-slot color filters for each view state and builds tinted, layered and state-list
 * drawables from SkinLoader images. setFilters and setOverlayFilter fill slots 0 to 2 of the
 * static arrays, and the other methods read those slots later, so filters must be set before
 * drawables are built. The createDefault methods use slot 0.
 */
package app.display;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public final class TintDrawables {

 /**
  * One entry per slot; a null entry leaves that state unfiltered.
  */
 private static LightingColorFilter[] filtersNormal = new LightingColorFilter[3];
 private static LightingColorFilter[] filtersPressed = new LightingColorFilter[3];
 private static LightingColorFilter[] filtersChecked = new LightingColorFilter[3];
 private static LightingColorFilter[] filtersFocused = new LightingColorFilter[3];
 private static LightingColorFilter[] filtersDisabled = new LightingColorFilter[3];

 private static LightingColorFilter[] overlayFilters = new LightingColorFilter[3];

 /**
  * This filter only multiplies; -1 is white, whose multiply changes nothing, so null is stored
  * instead.
  */
 static void setOverlayFilter(int index, int color) {

  if (color != -1) {
   overlayFilters[index] = new LightingColorFilter(color, 0);
  } else {
   overlayFilters[index] = null;
  }

 }

 static void setFilters(int index, int tUp, int tDown, int tChecked, int tFocused, int tDisabled) {

  // Each color is added over the unchanged image; black adds nothing and becomes null.
  LightingColorFilter filter_up = (tUp == Color.BLACK ? null : new LightingColorFilter(0x00FFFFFF, tUp));
  LightingColorFilter filter_down = (tDown == Color.BLACK ? null : new LightingColorFilter(0x00FFFFFF, tDown));
  LightingColorFilter filter_checked = (tChecked == Color.BLACK ? null : new LightingColorFilter(0x00FFFFFF, tChecked));
  LightingColorFilter filter_focused = (tFocused == Color.BLACK ? null : new LightingColorFilter(0x00FFFFFF, tFocused));
  LightingColorFilter filter_disabled = (tDisabled == Color.BLACK ? null : new LightingColorFilter(0x00FFFFFF, tDisabled));

  filtersNormal[index] = filter_up;
  filtersPressed[index] = filter_down;
  filtersChecked[index] = filter_checked;
  filtersFocused[index] = filter_focused;

  filtersDisabled[index] = filter_disabled;

 }

 public static Drawable createLayered(Drawable d1, Drawable d2) {

  if (d2 == null) {
   return d1;
  }

  // Only non-null layers go into the array: either d2 alone, or d1 beneath d2.
  int length = 1;
  if (d1 != null) {
   ++length;
  }

  if (SkinLoader.alpha < 255) {
   d2.setAlpha(255); // otherwise semi transparent
  }

  Drawable[] dA = new Drawable[length];
  
  int so = 0;
  if (d1 != null) {
   dA[so++] = d1;
  }
  dA[so++] = d2;

  return new LayerDrawable(dA);

 }

 public static Drawable createFilteredDrawable(int index, String name, int mode) {

  // The drawable is fetched raw, so it carries no skin tint. A mode outside 0 to 4 or a null slot
  // filter leaves it unfiltered, and an index outside 0 to 2 throws.
  Drawable drawable = SkinLoader.getDrawable(name, true);

  switch (mode) {
   case 0:
    if (filtersNormal[index] != null) {
     drawable.setColorFilter(filtersNormal[index]);
    }
    break;
   case 1:
    if (filtersPressed[index] != null) {
     drawable.setColorFilter(filtersPressed[index]);
    }
    break;
   case 2:
    if (filtersChecked[index] != null) {
     drawable.setColorFilter(filtersChecked[index]);
    }
    break;
   case 3:
    if (filtersFocused[index] != null) {
     drawable.setColorFilter(filtersFocused[index]);
    }
    break;
   case 4:
    if (filtersDisabled[index] != null) {
     drawable.setColorFilter(filtersDisabled[index]);
    }
    break;
  }

  return drawable;

 }

 public static Drawable createDefaultFilteredDrawable(String name, int mode) {

  return createFilteredDrawable(0, name, mode);

 }

 public static int getStrokeWidth() {

  // The stroke is 0.3 percent of the usable short side, at least 1 pixel. Example: 1080 gives
  // 3.24, truncated to 3; 300 gives 0.9, truncated to 0, then raised to 1.
  int stroke = (int) (ScreenMetrics.usableShortSide() * 0.003f);

  if (stroke == 0) {
   stroke = 1;
  }

  return stroke;

 }

 private static final int[] stateSet0 = {
  android.R.attr.state_pressed
 }, stateSet1 = {
  android.R.attr.state_checked
 }, stateSet2 = {
  -android.R.attr.state_enabled
 };

 public static Drawable createStateDrawable(int index, String name, boolean stt) {

  // The image keeps SkinLoader's alpha and tint, and the same instance is registered under all
  // three state sets, so the image never changes with state.
  StateListDrawable stateListDrawable = new TintStateListDrawable(filtersNormal[index], filtersFocused[index], filtersDisabled[index], stt);
  Drawable drawable = SkinLoader.getDrawable(name);

  stateListDrawable.addState(stt ? stateSet1 : stateSet0, drawable);
  stateListDrawable.addState(stateSet2, drawable);
  stateListDrawable.addState(StateSet.WILD_CARD, drawable);

  return stateListDrawable;

 }

 public static Drawable createDefaultStateDrawable(String name, boolean stt) {

  return createStateDrawable(0, name, stt);

 }

 public static Drawable applyOverlay(int index, Drawable drawable) {

  if (drawable != null) {
   // A null overlay slot clears any earlier filter, and alpha is reset to fully opaque.
   drawable.setColorFilter(overlayFilters[index]);
   drawable.setAlpha(255);
  }
  return drawable;

 }

}
