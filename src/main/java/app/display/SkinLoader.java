/*
 * Loads skin bitmaps from the user profile's streams and wraps them as plain, nine-patch or
 * state-list drawables that carry the shared alpha and tint filter. init must run first. It stores
 * the Resources and picks the image and nine-patch directories from ScreenMetrics, the launch
 * count or a forced tier. It also sets optional 2x subsampling and preloads each string constant
 * of a given class. Decoded bitmaps stay in one static cache until evictBitmap, clearBitmapCache
 * or release drops them.
 */
package app.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SkinLoader {

 private static final int LARGE_LONGSIDE = 2300;
 private static final int LARGE_LAUNCHCOUNT = 384;
 private static final int HIGH_LAUNCHCOUNT = 255;
 private static final int DEFAULT_LAUNCHCOUNT = 160;
 private static final int HIRES_LAUNCHCOUNT = 200;
 private static final int HIRES_LONGSIDE = 1500;

 /**
  * Set by init from the capped screen size; the fallback pair serves portrait requests while a
  * session is active, and the primary pair serves all other requests.
  */
 private static String primaryPath, fallbackPath;
 private static String primaryNinePatch, fallbackNinePatch;

 private static int portraitScale, landscapeScale;

 public static int tintColor;
 public static int alpha = 255;

 private static String xxhiresDir, xhiresDir, hiresDir, midresDir;
 private static String xxhiresAssetDir, xhiresAssetDir, hiresAssetDir, midresAssetDir;

 private static String assetDir;
 private static String assetNinePatchDir;

 private static String ninePatchXxhiresDir, ninePatchXhiresDir, ninePatchHiresDir, ninePatchMidresDir, ninePatchLoresDir;
 private static String ninePatchXxhiresAssetDir, ninePatchXhiresAssetDir, ninePatchHiresAssetDir, ninePatchMidresAssetDir, ninePatchLoresAssetDir;

 /**
  * Ordinary images are keyed by name, and nine patches by a PORT_ or LAND_ prefixed name, so one
  * nine-patch name can hold two bitmaps. A failed decode stores null, which reads back as missing,
  * so that name is tried again on the next call.
  */
 private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

 public static int densityTier = 1;

 public static boolean useFilterPreset;

 /**
  * Image directory tier chosen by init: 0 xxhires, 1 xhires, 2 hires, 3 midres. It stays unchanged
  * when a skin directory is given.
  */
 public static int dirTier = -1;

 /**
  * When this is not -1, init skips the automatic choice; 3, 2 and 1 map to midres, hires and
  * xhires, and any other value maps to xxhires.
  */
 public static int forcedTier = -1;

 public static int sampleTier = -1;

 private static ColorFilter tintFilter = null;
 private static Resources resources = null;

 public static int sampleMode = -1;
 private static BitmapFactory.Options decodeOptions = null;

 private static int sdkInt = android.os.Build.VERSION.SDK_INT;

 public static void clearBitmapCache() {

  // Any drawable still built on one of these bitmaps must not be drawn after this runs.
  for(Map.Entry<String, Bitmap> entry : bitmapCache.entrySet()) {
   Bitmap bitmap = entry.getValue();
   if (bitmap != null) {
    bitmap.recycle();
   }
  }
  bitmapCache.clear();

 }

 public static void setTintColor(int color) {

  tintColor = color;
  // The preset filter overrides the color. Otherwise the 0x00FFFFFF multiply keeps each RGB
  // channel and adds the color, clamped at 255; black adds nothing, so no filter is kept. For
  // example, 0xFF200000 raises red by 0x20.
  if (useFilterPreset) {
   tintFilter = ColorTheme.grayscaleFilter;
  } else if (color == Color.BLACK) {
   tintFilter = null;
  } else {
   tintFilter = new LightingColorFilter(0x00FFFFFF, color);
  }

 }
 
 public static Bitmap loadBitmap(String name, boolean isPortrait) {

  Bitmap bitmap = null;
  
  // Only the .9.png suffix selects the orientation-keyed cache entry, the nine-patch directories
  // and decoding without sampling options.
  boolean nine = name.endsWith(".9.png");

  String cacheKey = nine ? ((AppSettings.sessionActive && isPortrait ? "PORT_" : "LAND_") + name) : name;
  bitmap = bitmapCache.get(cacheKey);

  if (bitmap == null) {
   
   InputStream inputStream = null;

   try {
    String filepath = nine ? ((AppSettings.sessionActive && isPortrait ? fallbackPath : primaryPath) + name) : (assetDir + name);
    inputStream = AppSettings.userProfile.openStream(filepath);
    bitmap = BitmapFactory.decodeStream(inputStream, null, nine ? null : decodeOptions);
    inputStream.close();
   } catch (Exception e) {
    try {
     if (inputStream != null) {
      inputStream.close();
     }
     // An exception from the first open or decode triggers a retry from the second directory; if
     // that also fails, null is cached.
     String filepath = nine ? ((AppSettings.sessionActive && isPortrait ? fallbackNinePatch : primaryNinePatch) + name) : (assetNinePatchDir + name);
     inputStream = AppSettings.userProfile.openStream(filepath);
     bitmap = BitmapFactory.decodeStream(inputStream, null, nine ? null : decodeOptions);
     inputStream.close();
    } catch (Exception e2) {
     if (inputStream != null) {
      try {
       inputStream.close();
      } catch (IOException e3) { }
     }
    }
   }

   bitmapCache.put(cacheKey, bitmap);
  }

  return bitmap;

 }

 public static int getScale() {

  return AppSettings.sessionActive ? portraitScale : landscapeScale;

 }

 /**
  * Both overloads pass isPortrait true, so while a session is active nine patches come from the
  * fallback directories.
  */
 public static Drawable getDrawable(String resName) {

  return createDrawable(resName, false, true);

 }

 public static Drawable getDrawable(String resName, boolean raw) {

  return createDrawable(resName, raw, true);

 }
 
 public static Drawable createDrawable(String resName, boolean raw, boolean isPortrait) {

  Drawable result;

  Bitmap bitmap = loadBitmap(resName, isPortrait);
  
  // A missing bitmap still yields an empty BitmapDrawable, so callers always get a non-null
  // drawable.
  if (bitmap == null) {

   result = new BitmapDrawable(null, bitmap);

  } else {
   
   byte[] npc = bitmap.getNinePatchChunk();
   // Only a bitmap that carries a nine-patch chunk becomes a NinePatchDrawable; all of them share
   // paddingRect.
   result = NinePatch.isNinePatchChunk(npc) ? new NinePatchDrawable(resources, bitmap, npc, paddingRect, null) : new BitmapDrawable(resources, bitmap);
   
  }

  // A raw drawable skips alpha and tint so the caller can apply its own, as the state-list
  // builders and TintDrawables do.
  if (!raw) {
   result.setAlpha(alpha);
   result.setColorFilter(tintFilter);
  }

  return result;

 }

 @SuppressLint("NewApi")
 public static Drawable getDrawableById(int id) {

  // The two-argument form with a null theme exists from API 21 on. resources is null before init
  // and after release.
  return sdkInt >= 21 ? resources.getDrawable(id, null) : resources.getDrawable(id);

 }

 private static final Rect paddingRect = new Rect();

 /**
  * StateListDrawable uses the first added set that matches; the minus sign requires the state to
  * be absent, so stateSet2 matches a disabled view.
  */
 private static final int[] stateSet0 = {
  android.R.attr.state_pressed
 }, stateSet1 = {
  android.R.attr.state_checked
 }, stateSet2 = {
  -android.R.attr.state_enabled
 };

 /**
  * name0 shows when pressed, or when checked if stt is true; name2 when disabled; name1 otherwise.
  * A disabled view that is also pressed or checked gets name0 because it was added first. The
  * children are raw, so alpha and tint are set once on the list.
  */
 public static Drawable createThreeStateDrawable(String name0, String name1, String name2, boolean stt) {

  StateListDrawable stateListDrawable = new StateListDrawable();
  
  stateListDrawable.addState(stt ? stateSet1 : stateSet0, getDrawable(name0, true));
  stateListDrawable.addState(stateSet2, getDrawable(name2, true));
  stateListDrawable.addState(StateSet.WILD_CARD, getDrawable(name1, true));
  stateListDrawable.setAlpha(alpha);
  stateListDrawable.setColorFilter(tintFilter);

  return stateListDrawable;

 }

 public static Drawable createStateDrawable(String name0, String name1, boolean stt) {

  StateListDrawable stateListDrawable = new StateListDrawable();
  
  stateListDrawable.addState(stt ? stateSet1 : stateSet0, getDrawable(name0, true));
  stateListDrawable.addState(StateSet.WILD_CARD, getDrawable(name1, true));
  stateListDrawable.setAlpha(alpha);
  stateListDrawable.setColorFilter(tintFilter);

  return stateListDrawable;

 }

 public static Drawable createStateDrawableWithTint(String name0, String name1, boolean stt, boolean raw) {

  StateListDrawable stateListDrawable = new StateListDrawable();
  
  stateListDrawable.addState(stt ? stateSet1 : stateSet0, getDrawable(name0, true));
  stateListDrawable.addState(StateSet.WILD_CARD, getDrawable(name1, true));
  if (!raw) {
   stateListDrawable.setAlpha(alpha);
   stateListDrawable.setColorFilter(tintFilter);
  }

  return stateListDrawable;

 }

 static void initPaths(int autoDensity) {

  String path = "assets:skins/" + "default";

  xxhiresDir = path + "/std/xxhires/";
  xhiresDir = path + "/std/xhires/";
  hiresDir = path + "/std/hires/";
  midresDir = path + "/std/midres/";

  xxhiresAssetDir = "assets:skins/default/std/xxhires/";
  xhiresAssetDir = "assets:skins/default/std/xhires/";
  hiresAssetDir = "assets:skins/default/std/hires/";
  midresAssetDir = "assets:skins/default/std/midres/";

  ninePatchXxhiresDir = path + "/9p/xxhires/";
  ninePatchXhiresDir = path + "/9p/xhires/";
  ninePatchHiresDir = path + "/9p/hires/";
  ninePatchMidresDir = path + "/9p/midres/";
  ninePatchLoresDir = path + "/9p/lores/";

  ninePatchXxhiresAssetDir = "assets:skins/default/9p/xxhires/";
  ninePatchXhiresAssetDir = "assets:skins/default/9p/xhires/";
  ninePatchHiresAssetDir = "assets:skins/default/9p/hires/";
  ninePatchMidresAssetDir = "assets:skins/default/9p/midres/";
  ninePatchLoresAssetDir = "assets:skins/default/9p/lores/";

 }
 
 protected static void init(Class<?> drawableClass, String skinDir, Context ctx) {

  resources = ctx.getResources();

  try {

   // A non-blank skin directory changes only assetDir; the method then returns before tiers,
   // sampling, nine-patch paths or preloading are set.
   if (skinDir != null && skinDir.trim().length() > 0) {
    assetDir = skinDir + "/";
    return;
   }

   initPaths(densityTier);

   if (forcedTier != -1) { // a directory tier was forced
    if (forcedTier == 3) {
     assetDir = midresDir;
     assetNinePatchDir = midresAssetDir;
     dirTier = 3;
    } else if (forcedTier == 2) {
     assetDir = hiresDir;
     assetNinePatchDir = hiresAssetDir;
     dirTier = 2;
    } else if (forcedTier == 1) {
     assetDir = xhiresDir;
     assetNinePatchDir = xhiresAssetDir;
     dirTier = 1;
    } else {
     assetDir = xxhiresDir;
     assetNinePatchDir = xxhiresAssetDir;
     dirTier = 0;
    }
    if (sampleMode == 2) {
     decodeOptions = new BitmapFactory.Options();
     decodeOptions.inSampleSize = 2;
    } else {
     decodeOptions = null;
    }
   } else {
    // First match wins. Example: sizeClass 0, long side 2400, launch count 300. 300 > 160 skips
    // midres; sizeClass 0 and 300 >= 200 skip hires; 2400 >= 2300 with 300 > 255 picks xxhires,
    // dirTier 0.
    if (ScreenMetrics.sizeClass == 2 || AppSettings.launchCount <= DEFAULT_LAUNCHCOUNT) {
     assetDir = midresDir;
     assetNinePatchDir = midresAssetDir;
     dirTier = 3;
    } else if ((ScreenMetrics.sizeClass == 1 && ScreenMetrics.longSide < HIRES_LONGSIDE) || AppSettings.launchCount < HIRES_LAUNCHCOUNT) {
     assetDir = hiresDir;
     assetNinePatchDir = hiresAssetDir;
     dirTier = 2;
    } else {
     if (ScreenMetrics.longSide < LARGE_LONGSIDE || AppSettings.launchCount <= HIGH_LAUNCHCOUNT) {
      assetDir = xhiresDir;
      assetNinePatchDir = xhiresAssetDir;
      dirTier = 1;
     } else {
      assetDir = xxhiresDir;
      assetNinePatchDir = xxhiresAssetDir;
      dirTier = 0;
     }
    }
    // inSampleSize 2 decodes ordinary images at half width and height. In the example above,
    // sampleMode -1, 2400 > 2300 and 300 <= 384 turn it on.
    if (sampleMode == 2 || (sampleMode == -1 && ScreenMetrics.longSide > LARGE_LONGSIDE && AppSettings.launchCount <= LARGE_LAUNCHCOUNT)) {
     decodeOptions = new BitmapFactory.Options();
     decodeOptions.inSampleSize = 2;
    } else {
     decodeOptions = null;
    }
   }

   // The long side is capped at the rounded 16:9 length of the short side. Example: 1080 x 2400
   // gives 1920, so xhires nine patches are primary, hires is the fallback, the scales are 2 and
   // 4, and sampleTier is 2.
   int size = ScreenMetrics.longSide;
   if ((int) (ScreenMetrics.shortSide * 1.7777778f + 0.5f) < size) {
    size = (int) (ScreenMetrics.shortSide * 1.7777778f + 0.5f);
   }

   if (size <= 700) {
    portraitScale = landscapeScale = 1;
    fallbackPath = primaryPath = ninePatchLoresDir;
    fallbackNinePatch = primaryNinePatch = ninePatchLoresAssetDir;
    sampleTier = 5;
   } else if (size <= 1024) {
    portraitScale = landscapeScale = 1;
    fallbackPath = ninePatchLoresDir;
    fallbackNinePatch = ninePatchLoresAssetDir;
    primaryPath = ninePatchMidresDir;
    primaryNinePatch = ninePatchMidresAssetDir;
    sampleTier = 4;
   } else if (size < 1500) {
    portraitScale = 1;
    landscapeScale = 2;
    fallbackPath = ninePatchMidresDir;
    fallbackNinePatch = ninePatchMidresAssetDir;
    primaryPath = ninePatchHiresDir;
    primaryNinePatch = ninePatchHiresAssetDir;
    sampleTier = 3;
   } else if (size < 2300) {
    portraitScale = 2;
    landscapeScale = 4;
    fallbackPath = ninePatchHiresDir;
    fallbackNinePatch = ninePatchHiresAssetDir;
    primaryPath = ninePatchXhiresDir;
    primaryNinePatch = ninePatchXhiresAssetDir;
    sampleTier = 2;
   } else {
    portraitScale = 4;
    landscapeScale = 5;
    fallbackPath = ninePatchXhiresDir;
    fallbackNinePatch = ninePatchXhiresAssetDir;
    primaryPath = ninePatchXxhiresDir;
    primaryNinePatch = ninePatchXxhiresAssetDir;
    sampleTier = 1;
   }

   // Preloading uses isPortrait true; any exception in this block ends init quietly, keeping the
   // fields set before it.
   List<String> strings = ConstantReader.readStringConstants(drawableClass);
   for (String name : strings) {
    if (name.startsWith("rinit_")) { // used for resources that should be left out
     continue;
    }
    loadBitmap(name, true);
   }

  } catch (Exception e) { }
 }

 public static boolean hasSampling() {

  return decodeOptions != null;

 }

 public static void evictBitmap(String name) {

  if (name.endsWith(".9.png")) { // nine patches are cached under prefixed keys
   return;
  }

  // The entry is removed before recycling so that loadBitmap never hands out the recycled bitmap.
  Bitmap bitmap = bitmapCache.get(name);
  if (bitmap != null) {
   bitmapCache.remove(name);
   bitmap.recycle();
  }

 }

 /**
  * init must run again before getDrawableById is called, and the forced tier returns to automatic
  * choice.
  */
 public static void release() {

  clearBitmapCache();
  forcedTier = -1;
  resources = null;

 }

}
