package app.display;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;

/** Background image path and color filter */
public final class BackgroundCache
{
  /** Common prefix shared by all resource keys */
  public static String keyPrefix = "drawablecache:";
  
  /** Storage key for built-in background image */
  public static final String backgroundKey = keyPrefix + "background.jpg";
  
  /** Color last set through {@link #setColorFilterColor(int)} */
  public static int colorFilterColor;
  
  /** Background path - null if none is set */
  public static String backgroundPath = null;
  
  /** Background path without key prefix */
  private static String cachedKey = null;
  
  /** Filter applied to the background drawable, null for none */
  private static ColorFilter colorFilter = null;

  public static void clear() { backgroundPath = null; cachedKey = null; }
  
  /**
   * A null path, or one without keyPrefix, leaves both fields null, so getBackground returns null.
   * Example: "drawablecache:background.jpg" gives cachedKey "background.jpg".
   */
  public static void setBackgroundPath(String path)
  {
    clear();
    if (path != null)
    {
      backgroundPath = path;
      if (path.startsWith(BackgroundCache.keyPrefix))
      {
        cachedKey = path.substring(BackgroundCache.keyPrefix.length());
      }
      else
        // unknown path!
        clear();
    }
  }
  
  /**
   * The preset grayscale filter wins over any color. Opaque black means no filter. Otherwise RGB
   * is kept (multiply 0xff) and the color's RGB is added, which can only brighten.
   */
  public static void setColorFilterColor(int colorFilterColor)
  {
    BackgroundCache.colorFilterColor = colorFilterColor;
    // determine new color filter
    if (SkinLoader.useFilterPreset)
      colorFilter = ColorTheme.grayscaleFilter;
    else
    // black means no filter
    if (colorFilterColor == (int)0xff000000)
      colorFilter = null;
    else
      colorFilter = new LightingColorFilter(0x00ffffff, colorFilterColor);
  }
  
  /** Compose background drawable */
  public static Drawable getBackground()
  {
    // The filter from the last setColorFilterColor call is applied to each drawable fetched here.
    if (cachedKey != null)
    {
      if (colorFilter != null)
      {
        Drawable overlay = SkinLoader.getDrawable(cachedKey, true);
        overlay.setColorFilter(colorFilter);
        return overlay;
      }
      else
        return SkinLoader.getDrawable(cachedKey, true); // render directly without color filter
    }
    else
    // no image
    return null;
  }
}
