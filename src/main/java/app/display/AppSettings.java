package app.display;

import android.graphics.Color;
import android.graphics.Typeface;
import android.content.Context;
import android.view.View;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;

import app.util.DialogController;

import java.io.File;

/**
 * App-wide static configuration settings and app status.
 */
public final class AppSettings
{
  /**
   * Requested hardware acceleration, see {@link #isHardwareAccelerated()}.
   */
  private static boolean hardwareAccelerated = true;
  
  public static File filesDir;
  
  public static File cacheDir;
  
  /** Opens app assets and files; BaseApplication sets it. */
  public static DialogController userProfile;
  
  public static int screenDensity;
  
  /** Disables hardware acceleration while set, see {@link #isHardwareAccelerated()} */
  public static boolean sessionActive;
  
  public static boolean updateAvailable;
  
  public static String languageCode;
  
  public static String buildTag;
  
  /** Version name of the app, "x.x" after reset */
  public static String appVersion;
  
  /** -1 after reset */
  public static int launchCount;
  
  public static DeviceInfo currentSession;
  
  public static boolean debugMode;
  
  public static Typeface typefaceRegular, typefaceBold, typefaceLight;
  
  /**
   * Color arrays are indexed by state 0 to 2, matching newColorArray(3); gradientColors holds 6
   * entries.
   */
  public static int[] trackColors = newColorArray(3);
  
  public static int[] thumbColors = newColorArray(3);
  
  public static int[] fillColors = newColorArray(3);
  
  public static int[] borderColors = newColorArray(3);
  
  public static int[] textColors = newColorArray(3);
  
  public static int[] backgroundColors = newColorArray(3);
  
  public static int[] gradientColors = newColorArray(6);
  
  public static int footerColor, headerColor;
  
  public static int highlightColor;
  
  /** Layout and orientation choices; all false until set. */
  public static boolean isTablet, isLandscape, landscape, reverseLandscape, useSensorLandscape, compactLayout, wideDialogs;
  
  /** While set, the clear and select dialogs only show a notice. */
  public static boolean locked, restricted;
  
  /** Typefaces with their styles for titles, the note grid and overlays; null is the default typeface. */
  public static Typeface titleTypeface, gridTypeface, overlayTypeface;
  
  public static int titleTypefaceStyle, gridTypefaceStyle;
  
  public static int exportResolution, exportOptions;
  
  
  /**
   * Set the layer type of the view to hardware unless hardware acceleration is in effect.
   */
  public static void enableHardwareLayer(View v) { if (!AppSettings.isHardwareAccelerated()) v.setLayerType(View.LAYER_TYPE_HARDWARE, null); }
  
  /** Initialize color array with black for every entry */
  static int[] newColorArray(int size) { int[] color = new int[size]; for (int i=0; i<size; i++) color[i] = Color.BLACK; return color; }
  
  /**
   * state must be 0 to 2, the size of backgroundColors; any other value throws
   * ArrayIndexOutOfBoundsException before the filter is set.
   */
  public static void setBackgroundColor(int state, int color)
  {
    backgroundColors[state] = color;
    TintDrawables.setOverlayFilter(state, color);
    if (state == 0)
    {
      // set common default text color
      DynamicTextView.defaultTextColor = color;
    }
  }
  
  /** Store button colors for the given state */
  public static void setButtonColors(int state, int trackColor, int thumbColor, int fillColor, int borderColor, int textColor)
  {
    trackColors[state] = trackColor;
    thumbColors[state] = thumbColor;
    fillColors[state] = fillColor;
    borderColors[state] = borderColor;
    textColors[state] = textColor;
    TintDrawables.setFilters(state, trackColor, thumbColor, fillColor, borderColor, textColor);
    if (state == 0)
    {
      // set common default colors used by all buttons
      CustomToggleButton.defaultNormalTextColor = borderColor;
      // The disabled color comes from textColor and the pressed color from trackColor, not from
      // parameters of matching names.
      CustomToggleButton.defaultDisabledTextColor = textColor;
      CustomToggleButton.defaultPressedTextColor = trackColor;
      CustomButton.defaultNormalTextColor = borderColor;
      CustomButton.defaultDisabledTextColor = textColor;
      CustomButton.defaultPressedTextColor = trackColor;
    }
  }
  
  /**
   * index must be 0 to 5. Only index 0 changes the shared tint color.
   */
  public static void setGradientColor(int index, int color)
  {
    gradientColors[index] = color;
    if (index == 0)
      // set common tint color
      ColorTint.setTintColor(color);
  }
  
  public static void setHeaderColors(int header, int footer, int highlight)
  {
    headerColor = header;
    footerColor = footer;
    highlightColor = highlight;
  }
  
  private static int themeMode;
  
  /**
   * Update theme mode and hardware acceleration.
   * @param mode 1 = hardware acceleration on, 2 = hardware acceleration off, any other value = use nativeHA
   * @param nativeHA hardware acceleration setting used for modes other than 1 and 2
   */
  public static void setThemeMode(int mode, boolean nativeHA)
  {
    themeMode = mode;
    switch (mode)
    {
    case 2:
      setHardwareAccelerated(false);
      break;
    case 1:
      setHardwareAccelerated(true);
      break;
    default:
      setHardwareAccelerated(nativeHA);
      break;
    }
  }
  
  /** Theme mode last set through {@link #setThemeMode(int, boolean)} */
  public static int getThemeMode() { return themeMode; }
  
  /**
   * Get an identification String for the device.
   */
  public static String getCurrentSessionId() { return (currentSession != null) ? currentSession.getDeviceInfo() : DeviceInfo.buildDeviceInfo(); }
  
  /**
   * Initialize the skin loader for the given screen
   */
  public static void openScreen(Context context, Class<?> cls, String screenId)
  {
    SkinLoader.init(cls, screenId, context);
  }
  
  /**
   * Store launch count and read the app version name
   */
  public static void setLaunchCount(Context context, int launchCount)
  {
    AppSettings.launchCount = launchCount;
    AppSettings.appVersion = LicenseChecker.getVersionName(context);
  }
  
  /**
   * Is hardware acceleration requested and no session active?
   */
  public static boolean isHardwareAccelerated()
  {
    return hardwareAccelerated && (!isSessionActive());
  }
  
  
  public static boolean isSessionActive()
  {
    return sessionActive;
  }
  
  
  /**
   * Restores the static defaults. The color arrays are replaced by new arrays, so references held
   * elsewhere keep the old values. hardwareAccelerated, themeMode, filesDir, cacheDir,
   * userProfile, screenDensity, languageCode and buildTag are left unchanged.
   */
  public static void reset()
  {
    typefaceRegular = typefaceBold = typefaceLight = null;
    backgroundColors = newColorArray(3);
    trackColors = newColorArray(3);
    thumbColors = newColorArray(3);
    fillColors = newColorArray(3);
    borderColors = newColorArray(3);
    textColors = newColorArray(3);
    gradientColors = newColorArray(6);
    // Black matches the initial value that newColorArray gives every entry.
    headerColor = footerColor = highlightColor = Color.BLACK;
    sessionActive = false;
    updateAvailable = false;
    // "x.x" and -1 stay in place until setLaunchCount stores real values.
    appVersion = "x.x";
    launchCount = -1;
    currentSession = null;
    debugMode = false;
    SkinLoader.release();
  }
  
  public static void setHardwareAccelerated(boolean enable) { AppSettings.hardwareAccelerated = enable; }
}
