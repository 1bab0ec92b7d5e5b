package schemes;

import java.util.Arrays;

/**
 * A colour scheme of the skin: design, background image and the colours of backgrounds, buttons
 * and gradients, as the settings screen applies and stores them. Two schemes are equal when all
 * their values are.
 */
public class Scheme {

    public String name;
    public int designId;
    public boolean invertedScheme;
    /** null for no background image */
    public String bgImagePath;
    public int bgFilterColorAdd;
    public int[] backgroundColors = new int[3];
    public int[] buttonFillColors = new int[3];
    public int[] buttonBorderColors = new int[3];
    public int[] buttonTextColors = new int[3];
    public int[] buttonPressedColors = new int[3];
    public int[] buttonDisabledColors = new int[3];
    public int[] gradientColors = new int[6];
    public int fgAlpha;
    public int filterColorAdd;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Scheme)) {
            return false;
        }
        Scheme s = (Scheme) o;
        return designId == s.designId && invertedScheme == s.invertedScheme
                && (bgImagePath == null ? s.bgImagePath == null : bgImagePath.equals(s.bgImagePath))
                && bgFilterColorAdd == s.bgFilterColorAdd && fgAlpha == s.fgAlpha && filterColorAdd == s.filterColorAdd
                && Arrays.equals(backgroundColors, s.backgroundColors)
                && Arrays.equals(buttonFillColors, s.buttonFillColors)
                && Arrays.equals(buttonBorderColors, s.buttonBorderColors)
                && Arrays.equals(buttonTextColors, s.buttonTextColors)
                && Arrays.equals(buttonPressedColors, s.buttonPressedColors)
                && Arrays.equals(buttonDisabledColors, s.buttonDisabledColors)
                && Arrays.equals(gradientColors, s.gradientColors);
    }

    @Override
    public int hashCode() {
        return designId * 31 + Arrays.hashCode(backgroundColors) + Arrays.hashCode(gradientColors);
    }
}
