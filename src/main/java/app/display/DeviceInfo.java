/*
 * Gathers device and app facts into a compact diagnostic string. buildDeviceInfo joins the OS,
 * device, CPU, screen, rendering, skin and install-status fields. Its CPU figures come from
 * getCpuMaxGhz, which reads the sysfs maximum frequency, and from getPerformanceScore, which
 * derives a score from that frequency. Both keep their first result in static fields, so later
 * calls return the cached values.
 */
package app.display;

import android.annotation.SuppressLint;
import android.os.Build;

import app.util.RoundingUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceInfo
{
	/**
	 * Starts at 1.0 GHz and keeps that value if the sysfs read fails.
	 */
	static float cpuGhz=1.0f;
	/**
	 * Null means the file has not been read yet; an empty string marks a failed read, so a failure
	 * is not retried.
	 */
	static String cpuFreqCache;
	static boolean scoreComputed;
	static float performanceScore;

	public static String getAppVersion()
	{
		return AppSettings.languageCode+" "+AppSettings.appVersion;
	}


	static String buildDeviceInfo()
	{
		String gpuMode="";
		if(AppSettings.isSessionActive()) gpuMode="(l)";
		else if(AppSettings.getThemeMode()!=0) gpuMode="(m)";
		// The part after gc depends on SkinLoader.forcedTier: when it is -1 the gm and is fields
		// are appended (is holds LicenseChecker.statusCode), otherwise only (m) is appended.
		return new StringBuilder().append("os: ").append(Build.VERSION.RELEASE).append(", dv: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(", cp: ").append(Runtime.getRuntime().availableProcessors()).append("x").append(RoundingUtils.roundFloat(getCpuMaxGhz(), 2)).append(", cl: ").append(getPerformanceScore()).append(", mc: ").append(AppSettings.launchCount).append("MB, sc: ").append(RoundingUtils.roundFloat(ScreenMetrics.diagonalInches, 2)).append("\"-").append(ScreenMetrics.screenWidth).append("x").append(ScreenMetrics.screenHeight).append(", gp: ").append(AppSettings.isHardwareAccelerated() ? "f" : "m").append(gpuMode).append(", gc: ").append(SkinLoader.dirTier).append(SkinLoader.forcedTier==-1?new StringBuilder().append(", gm: ").append(SkinLoader.hasSampling()?"e":"n").append(SkinLoader.sampleMode!=-1?"(m)":"").append(", is: ").append(LicenseChecker.statusCode).toString():"(m)").toString();
	}


	public static float getCpuMaxGhz()
	{
		if(cpuFreqCache==null)
		{
			try
			{
				Process process=Runtime.getRuntime().exec("cat /sys/devices/system/cpu/"+"cpu"+"0/cpufreq/" +"cpuinfo_max_freq");
				cpuFreqCache=readStreamText(process.getInputStream());
				int freqValue=Integer.parseInt(cpuFreqCache.trim());
				// The file reports kHz, so dividing by 1000 twice gives GHz: 2400000 becomes 2.4.
				cpuGhz=(((float)freqValue)/1000f)/1000f;
			}
			catch(Exception ignored)
			{
				cpuFreqCache="";
				cpuGhz = 1.0f;

			}
		}
		return cpuGhz;
	}


	@SuppressLint("NewApi")
	public static float getPerformanceScore()
	{
		if(!scoreComputed)
		{
			boolean is64Bit=false;
			try
			{
				String primaryAbi = null;
				String[] supportedAbis = Build.SUPPORTED_ABIS;
				if(supportedAbis.length > 0) primaryAbi = supportedAbis[0];

				String[] supported64Abis = Build.SUPPORTED_64_BIT_ABIS;
				// The device counts as 64-bit only when the first 64-bit ABI is also the primary
				// ABI; if anything throws, is64Bit stays false.
				if(supported64Abis.length > 0) is64Bit = supported64Abis[0].equals(primaryAbi);
			}
			catch(Exception ignored)
			{}

			int cpuCount=Runtime.getRuntime().availableProcessors();
			if(cpuCount>4) cpuCount=4;
			float ghz=getCpuMaxGhz();

			// Clocks below 1 GHz count as 1 and at most four cores are used. For example, 8 cores
			// at 2.0 GHz on a 64-bit ABI give 2.0*4*2 = 16.0.
			float score=(ghz<1?1:ghz)*cpuCount;

			if(is64Bit) score=score*2f;
			performanceScore=RoundingUtils.roundFloat(score,2);
			scoreComputed=true;
		}
		return performanceScore;
	}


	private static String readStreamText(InputStream stream)
	{
		StringBuilder builder=new StringBuilder();
		BufferedReader reader=new BufferedReader(new InputStreamReader(stream));
		try
		{
			String line;
			while((line=reader.readLine())!=null)
			{
				builder.append(line);
				builder.append("\n");
			}
			// Removes the newline that the loop appends after the last line.
			builder.deleteCharAt(builder.length()-1);
		}
		catch(IOException ignored) {}
		finally
		{
			try
			{
				reader.close();
			}
			catch(IOException ignored) {}
		}
		return builder.toString();
	}


	public String getDeviceInfo()
	{
		return buildDeviceInfo();
	}
}
