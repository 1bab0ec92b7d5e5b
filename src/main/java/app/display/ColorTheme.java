/*
 * Supplies the theme's fixed colors and color filters. Most getters return one of two packed ARGB
 * values, chosen on each call by SkinLoader.useFilterPreset, so a change to that flag shows on the
 * next call without any reload.
 */
package app.display;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;

/**
 * Holds only static members. The preset flag is read from SkinLoader on every call and is not
 * cached here.
 */
public final class ColorTheme
{
  /**
   * A LightingColorFilter multiplies each RGB channel by the multiply color, adds the add color,
   * and clamps the result to 255. With white for both colors every channel saturates, so a
   * filtered pixel turns white and keeps its alpha.
   */
  public static LightingColorFilter neutralFilter = new LightingColorFilter(0xffffff, 0xffffff);
  
  /**
   * Color filters used unless {@link SkinLoader#useFilterPreset} is set.
   */
  private static final LightingColorFilter[] darkFilters = new LightingColorFilter[] {
      new LightingColorFilter(0xffffff, 0x739CFF),
      new LightingColorFilter(0xffffff, 0x7E94E9),
      new LightingColorFilter(0xffffff, 0x8A8CD2),
      new LightingColorFilter(0xffffff, 0x9684BC),
      new LightingColorFilter(0xffffff, 0xA17CA5),
      new LightingColorFilter(0xffffff, 0xAD748F),
      new LightingColorFilter(0xffffff, 0xB96C79),
      new LightingColorFilter(0xffffff, 0xC46463),
      new LightingColorFilter(0xffffff, 0xD05C4C),
      new LightingColorFilter(0xffffff, 0xDB5436),
      new LightingColorFilter(0xffffff, 0xE74C1F)
  };
  
  /**
   * Color filters used when {@link SkinLoader#useFilterPreset} is set.
   */
  private static final LightingColorFilter[] lightFilters = new LightingColorFilter[] {
      new LightingColorFilter(0xffffff, 0x1A8E6C),
      new LightingColorFilter(0xffffff, 0x2C8272),
      new LightingColorFilter(0xffffff, 0x3E7778),
      new LightingColorFilter(0xffffff, 0x506C7E),
      new LightingColorFilter(0xffffff, 0x626183),
      new LightingColorFilter(0xffffff, 0x745589),
      new LightingColorFilter(0xffffff, 0x854A8F),
      new LightingColorFilter(0xffffff, 0x983F95),
      new LightingColorFilter(0xffffff, 0xA9349A),
      new LightingColorFilter(0xffffff, 0xBB28A0),
      new LightingColorFilter(0xffffff, 0xCD1DA6)
  };
  
  /**
   * Color matrix filter that inverts and rotates the color channels.
   */
  public static final ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(new float[]
  { 0, 0, -0.87f, 0, 221.85f,
    -0.87f, 0, 0, 0, 221.85f,
    0, -0.87f, 0, 0, 221.85f,
    0, 0, 0, 1, 0 });
  
  /**
   * This value is the same under both presets, as is getOverlayColor.
   */
  public static int getAccentColor() { return 0xff494949; }
  
  public static int getTextColor()
  {
    // Both variants share the alpha byte 0x99, so only the RGB part changes with the preset and
    // the translucency stays the same.
    return SkinLoader.useFilterPreset ? 0x99111111 : 0x99eeeeee;
  }
  
  public static int getHintColor()
  { return SkinLoader.useFilterPreset ? (0xff4e921f)
                                      : (0xff48e4a2);
  }
  
  /**
   * Without the preset this is the add color of the first darkFilters entry (0x739CFF), made
   * opaque.
   */
  public static int getBorderColor()
  { return SkinLoader.useFilterPreset ? (0xff007a57) : (0xff739cff); }
  
  public static int getSelectionColor()
  { return SkinLoader.useFilterPreset ? (0x59000000) : (0x59ffffff); }
  
  /**
   * Without the preset this matches the add color of the last darkFilters entry (0xE74C1F), made
   * opaque.
   */
  public static int getDividerColor()
  { return SkinLoader.useFilterPreset ? (0xffc3159c) : (0xffe74c1f); }
  
  public static int getHighlightColor()
  { return SkinLoader.useFilterPreset ? (0x55111111) : (0x55eeeeee); }
  
  /**
   * Both variants share alpha 0x50. Only the RGB part swaps between a light gray and black.
   */
  public static int getTrackColor()
  { return SkinLoader.useFilterPreset ? (0x50dedede) : (0x50000000); }
  
  /**
   * The two variants are each other's inverse under invertColor, which flips RGB and keeps alpha:
   * (~0xff000000 & 0xffffff) | 0xff000000 gives 0xffffffff.
   */
  public static int getIconColor()
  { return SkinLoader.useFilterPreset ? (0xffffffff) : (0xff000000); }
  
  /** Invert the RGB components and keep alpha */
  public static int invertColor(int color) { return (~color & 0xffffff) | (color & 0xff000000); }
  
  public static int getSubtextColor() { return SkinLoader.useFilterPreset ? (0xff7f7f7f) : (0xff676767); }
  
  public static int getPanelColor()
  { return SkinLoader.useFilterPreset ? (0xff111111) : (0xffeeeeee); }
  
  /**
   * Alpha 0x72 is kept in both variants. Black is used with the preset and white without it.
   */
  public static int getShadowColor()
  { return SkinLoader.useFilterPreset ? (0x72000000) : (0x72ffffff); }
  
  /** Get LightingColorFilter array based on {@link SkinLoader#useFilterPreset}. */
  public static LightingColorFilter[] getFilters() { return SkinLoader.useFilterPreset ? lightFilters : darkFilters; }
  
  public static int getOverlayColor() { return 0x44ff0000; }
  
}
