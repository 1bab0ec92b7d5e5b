package schemes;

import android.graphics.Color;

import app.display.AppSettings;
import app.display.BackgroundCache;
import app.display.SkinLoader;
import settings.DefaultValues;

/**
 * The colour schemes the settings screen offers, the scheme in use and the preference keys a
 * chosen scheme is stored under (the keys BaseInitActivity reads at start).
 */
public final class SchemeRegistry {

    public static final String[] BACKGROUND_KEYS = DefaultValues.bgColorKeys;
    public static final String[] BUTTON_FILL_KEYS = DefaultValues.buttonKeysA;
    public static final String[] BUTTON_BORDER_KEYS = DefaultValues.buttonKeysB;
    public static final String[] BUTTON_TEXT_KEYS = DefaultValues.buttonKeysC;
    public static final String[] BUTTON_PRESSED_KEYS = DefaultValues.buttonKeysD;
    public static final String[] BUTTON_DISABLED_KEYS = DefaultValues.buttonKeysE;
    public static final String[] GRADIENT_KEYS = DefaultValues.gradientKeys;

    private static Scheme[] schemes;

    private SchemeRegistry() {
    }

    /** The offered schemes: the default one and its inverted variant. */
    public static synchronized Scheme[] all() {
        if (schemes == null) {
            Scheme standard = defaults("Default");
            Scheme inverted = defaults("Inverted");
            inverted.invertedScheme = true;
            // background colours 0 and 1 are the text colours of plain words and frame titles:
            // dark on the inverted (light) art
            inverted.backgroundColors[0] = inverted.backgroundColors[1] = Color.BLACK;
            schemes = new Scheme[] { standard, inverted };
        }
        return schemes;
    }

    /** The scheme the skin shows now. */
    public static Scheme current() {
        Scheme s = new Scheme();
        s.name = "";
        s.designId = SkinLoader.densityTier;
        s.invertedScheme = SkinLoader.useFilterPreset;
        s.bgImagePath = BackgroundCache.backgroundPath;
        s.bgFilterColorAdd = BackgroundCache.colorFilterColor;
        s.backgroundColors = AppSettings.backgroundColors.clone();
        s.buttonFillColors = AppSettings.trackColors.clone();
        s.buttonBorderColors = AppSettings.thumbColors.clone();
        s.buttonTextColors = AppSettings.fillColors.clone();
        s.buttonPressedColors = AppSettings.borderColors.clone();
        s.buttonDisabledColors = AppSettings.textColors.clone();
        s.gradientColors = AppSettings.gradientColors.clone();
        s.fgAlpha = SkinLoader.alpha;
        s.filterColorAdd = SkinLoader.tintColor;
        return s;
    }

    /** Position of an equal scheme in all(), or -1. */
    public static int indexOf(Scheme scheme) {
        Scheme[] list = all();
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(scheme)) {
                return i;
            }
        }
        return -1;
    }

    private static Scheme defaults(String name) {
        Scheme s = new Scheme();
        s.name = name;
        s.designId = DefaultValues.designId;
        s.invertedScheme = DefaultValues.invertedScheme;
        s.bgImagePath = null;
        s.bgFilterColorAdd = DefaultValues.bgFilterColorAdd;
        s.backgroundColors = DefaultValues.bgColorDefaults.clone();
        s.buttonFillColors = DefaultValues.buttonColorDefaultsA.clone();
        s.buttonBorderColors = DefaultValues.buttonColorDefaultsB.clone();
        s.buttonTextColors = DefaultValues.buttonColorDefaultsC.clone();
        s.buttonPressedColors = DefaultValues.buttonColorDefaultsD.clone();
        s.buttonDisabledColors = DefaultValues.buttonColorDefaultsE.clone();
        s.gradientColors = DefaultValues.gradientColorDefaults.clone();
        s.fgAlpha = DefaultValues.fgAlphaDefault;
        s.filterColorAdd = DefaultValues.filterColorAddDefault;
        return s;
    }
}
