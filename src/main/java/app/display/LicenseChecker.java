/*
 * Classifies how the app was installed from the installer package name and records a short status
 * code. verifyInstall lowercases the installer name and matches it against the marker strings.
 * Some markers fail and others pass, while an unknown or missing installer falls back to
 * checkInstallCount, a launch counter kept in the default prefs. The result is cached in
 * cachedResult, and DeviceInfo reads statusCode for its diagnostic string. With checkKeys set, the
 * same checks run against the package named by getKeyPackageName, and each code gets a k prefix.
 */
package app.display;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;

import com.jalvilix.gstompercommon.StringIds;
import app.util.Locales;

public final class LicenseChecker
{

	private static final String keySuffix=new StringBuffer().append('k').append('e').append('y').toString();
	private static final String playStorePackage=new StringBuffer().append('c').append('o').append('m').append('.').append('a').append('n').append('d').append('r').append('o').append('i').append('d').append('.').append('v').append('e').append('n').append('d').append('i').append('n').append('g').toString();
	private static final String feedbackPackage=new StringBuffer().append('c').append('o').append('m').append('.').append('g').append('o').append('o').append('g').append('l').append('e').append('.').append('a').append('n').append('d').append('r').append('o').append('i').append('d').append('.').append('f').append('e').append('e').append('d').append('b').append('a').append('c').append('k').toString();
	private static final String googleMarker=new StringBuffer().append('g').append('o').append('o').append('g').append('l').append('e').toString();
	private static final String amazonMarker=new StringBuffer().append('a').append('m').append('a').append('z').append('o').append('n').toString();
	private static final String slideMeMarker=new StringBuffer().append('s').append('l').append('i').append('d').append('e').append('m').append('e').toString();
	private static final String aptoideMarker=new StringBuffer().append('a').append('p').append('t').append('o').append('i').append('d').append('e').toString();
	private static final String blackmarketMarker=new StringBuffer().append('b').append('l').append('a').append('c').append('k').append('m').append('a').append('r').append('t').toString();
	private static final String utorrentMarker=new StringBuffer().append('u').append('t').append('o').append('r').append('r').append('e').append('n').append('t').toString();
	private static final String countKey=new StringBuffer().append('i').append('p').append('s').append('C').append('o').append('u').append('n').append('t').toString();
	/**
	 * Code from the last classification: an optional k, then two letters. It is "-" before any
	 * check and null when the key package is absent.
	 */
	static String statusCode="-";
	/**
	 * Null means no result has been computed yet; once set, verifyInstall returns it without
	 * checking again.
	 */
	static Boolean cachedResult=null;


	private static String getInstallerPackage(Context c)
	{
		try {return c.getPackageManager().getInstallerPackageName(c.getPackageName());}
		catch(Exception ignored) {return null;}
	}


	public static boolean checkLicense(Context c)
	{
		// Runs the non-key check only to fill statusCode and cachedResult; this method returns
		// true whatever that check found.
		verifyInstall(c,false);
		return true;
	}


	private static boolean verifyInstall(Context context, boolean checkKeys)
	{
		if(cachedResult==null)
		{
			String tag=null;
			try
			{
				String installerPackage;
				if(checkKeys)
				{
					PackageInfo info=getKeyPackageInfo(context);
					if(info==null)
					{
						statusCode=null;
						// Assigns null and then compares, so this returns false while leaving the
						// cache empty for a later call to retry.
						return (cachedResult=null)!=null;
					}
					installerPackage=getInstallerOfKeyPackage(context);
					tag="k";
					// A key package whose version code is below 7 fails with code fo.
					if(getVersionCodeLong(info)<7)
					{
						statusCode=tag+"fo";
						return setCachedResult(false);
					}
				}
				else
				{
					installerPackage=getInstallerPackage(context);
					tag="";
				}

				if(installerPackage!=null)
				{
					installerPackage=installerPackage.toLowerCase(Locales.ENGLISH);
					// The failing markers are tested before the passing ones, so a name that
					// contains both kinds fails.
					if(installerPackage.indexOf(aptoideMarker)>=0)
					{
						statusCode=tag+"fa";
						return setCachedResult(false);
					}
					else if(installerPackage.indexOf(blackmarketMarker)>=0)
					{
						statusCode=tag+"fb";
						return setCachedResult(false);
					}
					else if(installerPackage.indexOf(utorrentMarker)>=0)
					{
						statusCode=tag+"fu";
						return setCachedResult(false);
					}
					else if(installerPackage.indexOf(playStorePackage)>=0||installerPackage.indexOf(feedbackPackage)>=0||installerPackage.indexOf(googleMarker)>=0)
					{
						statusCode=tag+"vg";
						return setCachedResult(true);
					}
					else if(installerPackage.indexOf(amazonMarker)>=0)
					{
						statusCode=tag+"va";
						return setCachedResult(true);
					}
					else if(installerPackage.indexOf(slideMeMarker)>=0)
					{
						statusCode=tag+"vs";
						return setCachedResult(true);
					}
					// An installer name matching no marker is judged by the launch counter, and so
					// is a null installer under code nl.
					statusCode=tag+"uk";
					return setCachedResult(checkInstallCount(context,checkKeys));
				}
				statusCode=tag+"nl";
				return setCachedResult(checkInstallCount(context,checkKeys));
			}
			catch(Exception ignored)
			{
				// Any exception during the check counts as a pass, with code ve.
				statusCode=tag+"ve";
				return setCachedResult(true);
			}
		}
		else return getCachedResult();
	}


	private static String getInstallerOfKeyPackage(Context context)
	{
		try
		{
			return context.getPackageManager().getInstallerPackageName(getKeyPackageName(context));
		}
		catch(Exception ignored) {return null;}
	}


	public static String getKeyPackageName(Context context)
	{
		return context.getPackageName()+keySuffix;
	}


	private static PackageInfo getKeyPackageInfo(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(getKeyPackageName(context),0);
		}
		catch(Exception ignored) {return null;}
	}


	private static PackageInfo getAppPackageInfo(Context c)
	{
		try {return c.getPackageManager().getPackageInfo(c.getPackageName(),0);}
		catch(Exception ignored) {return null;}
	}


	private static boolean getCachedResult()
	{
		// Unboxes the cache and treats null as false.
		return cachedResult!=null?(boolean)cachedResult:false;
	}


	private static long getVersionCodeLong(PackageInfo packageInfo)
	{
		// Before API 28 only the int versionCode is available; from API 28 on, getLongVersionCode
		// is used.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P) return packageInfo.versionCode;
		else return packageInfo.getLongVersionCode();
	}


	public static String getVersionName(Context context)
	{
		Resources resources=context.getResources();
		try
		{
			// A null PackageInfo throws here and lands in the catch, so both failure paths fall
			// back to the versionName string resource.
			String result=getAppPackageInfo(context).versionName;
			if(result==null) result=resources.getString(StringIds.versionName);
			return result;
		}
		catch(Exception ignored) {return resources.getString(StringIds.versionName);}
	}


	private static boolean setCachedResult(boolean result)
	{
		cachedResult=result;
		return result;
	}


	private static boolean checkInstallCount(Context c, boolean checkKeys)
	{
		try
		{
			String key=checkKeys?("k"+countKey):countKey;
			Prefs.Reader pref=Prefs.getDefaultPrefs(c);
			// A missing key reads as 1. Stored values 1 to 5 pass and store count+1; once 6 is
			// stored, every later check fails without writing.
			int count=pref.getInt(key,1);
			if(count>5) return false;
			else
			{
				Prefs.Reader.Writer editor=pref.edit();
				editor.putInt(key,count+1);
				editor.apply();
			}
		}
		catch(Exception ignored) {}

		// Preference errors are swallowed and count as a pass.
		return true;
	}

}
