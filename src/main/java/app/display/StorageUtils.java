/*
 * Chooses the app's storage directory and reports on it. On API 26 and later (isScopedStorageEra)
 * getStorageDir returns the app-specific external files directory; on older releases it returns
 * the external storage root. getAvailableMegabytes and isStorageReady both work on that directory.
 * On API 23 to 25, isStorageReady also requires the external write permission.
 */
package app.display;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.File;

public final class StorageUtils
{
	public final static boolean isScopedStorageEra= Build.VERSION.SDK_INT>=Build.VERSION_CODES.O;

	public static String ringtonesDir=Environment.DIRECTORY_RINGTONES;
	public static String alarmsDir=Environment.DIRECTORY_ALARMS;
	public static String notificationsDir=Environment.DIRECTORY_NOTIFICATIONS;
	public static String musicDir=Environment.DIRECTORY_MUSIC;


	public static Uri getPrimaryStorageUri(String path)
	{
		// A null path gives the root document of primary shared storage in the external-storage
		// documents provider.
		if(path==null) return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents","primary:");
		return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents","primary:"+path);
	}


	public static int getAvailableMegabytes(Context context)
	{
		return availableMegabytes(createStatFs(context));
	}

	private static int availableMegabytes(StatFs statFs)
	{
		// The multiplication is done in long before dividing by 1048576 bytes per MiB: 25600
		// blocks of 4096 bytes give 100.
		int megaBytes=(int)(statFs.getAvailableBlocksLong()*statFs.getBlockSizeLong()/1048576);
		return megaBytes;
	}


	public static File getStorageDir(Context context)
	{
		if(isScopedStorageEra) return getExternalFilesDirectory(context);
		else return getExternalStorageRoot();
	}


	private static StatFs createStatFs(Context context) {return new StatFs(getStorageDir(context).getAbsolutePath());}
	private static File getExternalFilesDirectory(Context context) {return context.getExternalFilesDir(null);}


	public static final File getExternalMediaDir(Context c, String dirName)
	{
		// Uses only the first media directory and creates the named subfolder when it is missing;
		// the File is returned whatever mkdirs reports.
		File externalDir=c.getExternalMediaDirs()[0];
		if(dirName==null) return externalDir;

		File dirSubFolder=new File(externalDir.getAbsolutePath()+"/"+dirName);
		if(!dirSubFolder.exists()) dirSubFolder.mkdirs();

		return dirSubFolder;
	}


	private static final File getExternalStorageRoot() {return Environment.getExternalStorageDirectory();}


	public static boolean isStorageReady(Context context)
	{
		// The permission check runs only from M up to, but not including, O. Earlier releases
		// grant permissions at install, and later ones use the app's own directory.
		if(!isScopedStorageEra)
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
				if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) return false;
		return isMounted(getStorageDir(context));
	}


	private static boolean isMounted(File dir)
	{
		boolean mounted=false;
		boolean writable=false;

		String status=Environment.getExternalStorageState(dir);
		if(Environment.MEDIA_MOUNTED.equals(status))
		{
			mounted=true;
			writable=true;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) mounted=true;

		// Read-only media sets mounted but not writable, so only MEDIA_MOUNTED counts as ready.
		return mounted&&writable;
	}

}
