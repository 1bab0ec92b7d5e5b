package settings;

import android.graphics.Color;

/**
 * Colour scheme values used until the user picks a scheme, and the preference keys the picked
 * scheme is stored under. Black is "no tint" for the button and filter colours; white clears a
 * background overlay. Gradient colour 0 is the tint; 1 to 5 fill the empty cells of the note
 * grids (sharp rows 1 and 2, the cells past the step count 3, natural rows 4 and 5), so they stand
 * apart from the black page.
 */
public final class DefaultValues
{
  public static final int designId = 1;

  public static final boolean invertedScheme = false;

  /** "NULL" stands for no background image. */
  public static final String bgImagePath = "NULL";

  public static final int bgFilterColorAdd = Color.BLACK;

  public static final int fgAlphaDefault = 255;

  public static final int filterColorAddDefault = Color.BLACK;

  public static final int[] bgColorDefaults = { Color.WHITE, Color.WHITE, Color.WHITE };

  public static final int[] buttonColorDefaultsA = { Color.BLACK, Color.BLACK, Color.BLACK };
  public static final int[] buttonColorDefaultsB = { Color.BLACK, Color.BLACK, Color.BLACK };
  public static final int[] buttonColorDefaultsC = { Color.BLACK, Color.BLACK, Color.BLACK };
  public static final int[] buttonColorDefaultsD = { Color.BLACK, Color.BLACK, Color.BLACK };
  public static final int[] buttonColorDefaultsE = { Color.BLACK, Color.BLACK, Color.BLACK };

  public static final int[] gradientColorDefaults = { Color.BLACK, 0xFF2C3036, 0xFF353A41, 0xFF1A1C20, 0xFF464C55, 0xFF515862 };

  /** Keys carry the ":5" suffix of the other skin keys, e.g. "bgColor0:5". */
  public static final String[] bgColorKeys = keys("bgColor", 3);

  public static final String[] buttonKeysA = keys("buttonColorA", 3);
  public static final String[] buttonKeysB = keys("buttonColorB", 3);
  public static final String[] buttonKeysC = keys("buttonColorC", 3);
  public static final String[] buttonKeysD = keys("buttonColorD", 3);
  public static final String[] buttonKeysE = keys("buttonColorE", 3);

  public static final String[] gradientKeys = keys("gradientColor", 6);

  private DefaultValues() {}

  private static String[] keys(String name, int count)
  {
    String[] keys = new String[count];
    for (int i = 0; i < count; i++)
      keys[i] = name + i + ":5";
    return keys;
  }
}
