package app.display;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Static holder for the last measurement. Every field is zeroed by reset() at the start of each
 * measure(), so values are only meaningful after a measure has succeeded.
 */
public final class ScreenMetrics {

 // =======================================
 // #  measured screen and display metrics
 // =======================================
 public static int screenHeight;     // raw pixel height from most accurate available API
 public static int screenWidth;      // raw pixel width from most accurate available API
 public static int longSide;         // the long side in pixels (width or height)
 public static int shortSide;        // the short side in pixels (width or height)
 public static boolean letterboxed;  // true if one of the aspect ratios is outside its target range

 // ======================================================
 // #  values set when the long:short ratio is below 1.6
 // #  (low) or above 16:9 (high)
 // ------------------------------------------------------
 // the insets are the integer offsets that center the
 // content at the target ratio.

 public static int aspectInsetLow;  // offset on the short side when the ratio is below 1.6
 public static int aspectInsetHigh; // offset on the long side when the ratio is above 16:9
 public static float aspectPctLow;  // difference in percent between actual and target short side
 public static float aspectPctHigh; // difference in percent between actual and target long side
 // ======================================================
 // # values set when the short:long ratio is below 0.5333
 // # (low) or above 0.5926 (high)
 public static int ratioInsetHigh; // offset on the short side when the ratio is above 0.5926
 public static int ratioInsetLow;  // offset on the long side when the ratio is below 0.5333
 public static float ratioPctHigh; // difference in percent between actual and target short side
 public static float ratioPctLow;  // difference in percent between actual and target long side
 // ======================================================
 // usable side lengths, computed on first request after a measure
 //
 static float usableShort; // usable length of the short side, insets removed
 static float usableLong;  // usable length of the long side, insets removed
 // ======================================================
 public static float diagonalInches; // the diagonal length of the screen in inches
 public static int sizeClass;    // 0 = large, 1 = medium, 2 = small
 public static boolean hasSystemBars;
 public static int contentHeight; // the short side less the letterbox bars above and below it

 private static int lastLong;
 private static int lastShort;

 private static void saveSize() {

  lastLong = longSide;
  lastShort = shortSide;
 }

 private static boolean sizeChanged() {

  // A measure that failed leaves both sides at 0, so it never reports a change. The first
  // successful measure always does, because lastLong and lastShort start at 0.
  return longSide != 0 && shortSide != 0 && (longSide != lastLong || shortSide != lastShort);
 }

 /*
  * Compares the real display size with the size available to the app.
  * If either the width or the height reported by getRealMetrics() is bigger
  * than the one reported by getMetrics(), system bars take up space.
  */
 static boolean hasNavigationBar(Activity activity) {
  int hw, h;
  WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
  Display display = wm.getDefaultDisplay();

  // API Level 17+
  DisplayMetrics realMetrics = new DisplayMetrics();
  display.getRealMetrics(realMetrics);
  hw = realMetrics.heightPixels;
  int ww = realMetrics.widthPixels;

  // API Level 1
  DisplayMetrics metrics = new DisplayMetrics();
  display.getMetrics(metrics);
  h = metrics.heightPixels;
  int w = metrics.widthPixels;

  return (ww - w) > 0 || (hw - h) > 0;

 }

 /**
  * Exceptions are swallowed here. If hasNavigationBar throws, hasSystemBars keeps its previous
  * value.
  */
 public static void refresh(Activity activity) {

  try {
   measure(activity);
   hasSystemBars = hasNavigationBar(activity);
  } catch (Exception e) { }

 }

 public static float usableLongSide() {

  // The result is cached until reset() clears it. The sessionActive branch taken on the first call
  // after a measure is therefore fixed until the next measure. Each inset is subtracted once per
  // end.
  if (usableLong <= 0) {
   if (AppSettings.sessionActive) {
    if (letterboxed) {
     usableLong = longSide - ratioInsetLow - ratioInsetLow;
    } else {
     usableLong = longSide;
    }
   } else {
    if (letterboxed) {
     usableLong = shortSide - aspectInsetLow - aspectInsetLow;
    } else {
     usableLong = shortSide;
    }
   }
  }
  return usableLong;

 }

 public static float usableShortSide() {

  if (usableShort <= 0) {
   if (AppSettings.sessionActive) {
    if (letterboxed) {
     usableShort = shortSide - ratioInsetHigh - ratioInsetHigh;
    } else {
     usableShort = shortSide;
    }
   } else {
    if (letterboxed) {
     usableShort = longSide - aspectInsetHigh - aspectInsetHigh;
    } else {
     usableShort = longSide;
    }
   }
  }
  return usableShort;

 }

 public static boolean measure(Activity activity) {

  // The previous size must be saved before reset() zeroes longSide and shortSide, or sizeChanged()
  // would compare against 0.
  saveSize();
  reset();

  try {
   int w = 0, h = 0;
   WindowManager wm = activity.getWindowManager();
   Display display = wm.getDefaultDisplay();
   boolean getSize = true;

   // get the real width and height if not in multi-window mode
   if (Build.VERSION.SDK_INT >= 24) {
    // In multi-window mode the real metrics describe the whole display, not the window. Skipping
    // them makes the getMetrics() fallback below supply the size.
    getSize = !activity.isInMultiWindowMode();
   }

   if (getSize) {
    DisplayMetrics metrics = new DisplayMetrics();
    display.getRealMetrics(metrics);
    h = metrics.heightPixels;
    w = metrics.widthPixels;
    float width = w / metrics.xdpi;
    float height = h / metrics.ydpi;

    diagonalInches = (float) Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));

   }

   // This fallback also covers real metrics that reported a zero side.
   if (h == 0 || w == 0) {
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    h = screenHeight = metrics.heightPixels;
    w = screenWidth = metrics.widthPixels;

    float width = w / metrics.xdpi;
    float height = h / metrics.ydpi;

    diagonalInches = (float) Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));

   }

   screenHeight = h;
   screenWidth = w;

   // in multi-window mode the sides follow the session orientation
   if (!getSize) {
    if (AppSettings.sessionActive) {
     shortSide = screenWidth;
     longSide = screenHeight;
    } else {
     shortSide = screenHeight;
     longSide = screenWidth;
    }
   } else {
    if (screenHeight < screenWidth) {
     shortSide = screenHeight;
     longSide = screenWidth;
    } else {
     shortSide = screenWidth;
     longSide = screenHeight;
    }
   }

   // Either condition alone is enough. For example, a 5.5 inch screen with a 1280 px long side is
   // class 1 because the diagonal is under 6.
   if ((diagonalInches < 4) == true || (longSide < 850) == true) {
    sizeClass = 2;
   } else if ((diagonalInches < 6) == true || (longSide < 1100) == true) {
    sizeClass = 1;
   } else {
    sizeClass = 0;
   }

   // Calculate the low and high aspect ratio values
   float ratio = (float) longSide / shortSide;

   if (ratio < 1.6f) {
    // Example for 1600x1080 (ratio 1.48): the target is 1000, the inset is (1080 - 1000) / 2 = 40,
    // and the difference is 8%.
    float new_long_side = (float) longSide / 1.6f;

    // Adding 0.5 before the int cast rounds half up for non-negative values.
    aspectInsetLow = (int) ((shortSide - (float) new_long_side) / 2f + 0.5f);
    aspectPctLow = 100f * (shortSide - new_long_side) / new_long_side;
    letterboxed = true;
   } else if (ratio > 1.7777778f) {
    // Example for 2400x1080 (ratio 2.22): the target is 1920, the inset is 240, and the difference
    // is 25%.
    float new_short_side = (float) shortSide * 1.7777778f;

    aspectInsetHigh = (int) (((float) longSide - new_short_side) / 2f + 0.5f);
    aspectPctHigh = 100f * ((float) longSide - new_short_side) / new_short_side;
    letterboxed = true;
   }

   // This band is checked independently of the one above. Either band alone sets letterboxed.
   float shortsideRatio = (float) shortSide / longSide;

   if (shortsideRatio < 0.53333336f) {
    // Example for 2400x1080 (0.45): the target is 2025, and the inset is 187.5 + 0.5, which
    // becomes 188.
    float new_long_side = (float) shortSide / 0.53333336f;

    ratioInsetLow = (int) (((float) longSide - new_long_side) / 2f + 0.5f);
    ratioPctLow = 100f * ((float) longSide - new_long_side) / new_long_side;
    letterboxed = true;
   } else if (shortsideRatio > 0.5925926f) {
    // Example for 1600x1080 (0.675): the target is about 948, and the inset is about 66.
    float new_short_side = (float) longSide * 0.5925926f;

    ratioInsetHigh = (int) (((float) shortSide - new_short_side) / 2f + 0.5f);
    ratioPctHigh = 100f * ((float) shortSide - new_short_side) / new_short_side;
    letterboxed = true;
   }

   contentHeight = shortSide - 2 * aspectInsetLow;

  } catch (Exception e) { }

  return sizeChanged();

 }

 /**
  * This also clears the usable side caches, so the next usable*Side() call recomputes them.
  */
 static void reset() {

  screenHeight = 0;
  screenWidth = 0;
  longSide = 0;
  shortSide = 0;
  diagonalInches = 0f;
  sizeClass = 0;
  letterboxed = false;
  aspectInsetLow = 0;
  aspectInsetHigh = 0;
  aspectPctLow = 0f;
  aspectPctHigh = 0f;
  ratioInsetHigh = 0;
  ratioInsetLow = 0;
  ratioPctHigh = 0f;
  ratioPctLow = 0f;
  usableShort = 0f;
  usableLong = 0f;
  contentHeight = 0;

 }

}
