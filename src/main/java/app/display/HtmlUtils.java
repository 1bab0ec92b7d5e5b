/*
 * Turns HTML into styled text, calling Html.fromHtml with FROM_HTML_MODE_LEGACY on API 24 and
 * later and the one-argument form on older releases.
 */
package app.display;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;

public final class HtmlUtils
{
	private static int sdkLevel=Build.VERSION.SDK_INT;


	@SuppressLint("NewApi")
	public static CharSequence fromHtml(String source)
	{
		return sdkLevel>=Build.VERSION_CODES.N?(Html.fromHtml(source,Html.FROM_HTML_MODE_LEGACY)):(Html.fromHtml(source));
	}

}
