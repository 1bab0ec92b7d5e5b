/*
 * Thin factories for Intents and IntentFilters, each wrapping a single constructor or static call.
 */
package app.display;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

public class IntentUtils
{
	public static Intent createChooser(Intent intent, CharSequence string)
	{
		return Intent.createChooser(intent,string);
	}

	/**
	 * Limiting the intent to this app's own package means only this app's components can receive
	 * it.
	 */
	public static Intent createPackageIntent(String action, Context context)
	{
		Intent intent=new Intent(action);
		intent.setPackage(context.getPackageName());
		return intent;
	}

	public static Intent createExplicitIntent(Context context, Class<?> clazz)
	{
		return new Intent(context, clazz);
	}

	public static Intent createActionIntent(String action)
	{
		return new Intent(action);
	}

	public static Intent createUriIntent(String action, Uri uri)
	{
		return new Intent(action, uri);
	}

	/**
	 * setType clears any data URI on the intent; none is set here, so only the type is carried.
	 */
	public static Intent createTypedIntent(String action, String type)
	{
		return new Intent(action).setType(type);
	}

	public static IntentFilter createIntentFilter(String action)
	{
		return new IntentFilter(action);
	}
}
