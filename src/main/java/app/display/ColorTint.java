/*
 * Holds the app-wide tint colour and the ColorFilter built from it, and setTintColor keeps the two
 * in step.
 */
package app.display;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;

public final class ColorTint
{
	public static int tintColor=0xff660000;
	public static ColorFilter tintFilter;

	public static void setTintColor(int newColor)
	{
		tintColor=newColor;

		if(SkinLoader.useFilterPreset)
		{
			tintFilter=ColorTheme.grayscaleFilter;
		}
		else
		{
			// Passing white gives a null filter, because multiplying by white leaves every pixel
			// unchanged.
			if(newColor!=0xffffffff) tintFilter=new LightingColorFilter(newColor,0);
			else tintFilter=null;
		}
	}

}
