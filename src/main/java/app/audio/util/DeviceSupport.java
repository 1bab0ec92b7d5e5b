/*
 * Answers audio setup capability questions from shared static inputs: a mode value, the platform
 * API level, screen size, launch count and a performance score. Within this class, reset() sets
 * mode to -1, where every mode predicate is false, and useModeThree() sets 3. The sample-rate,
 * buffer, density and streaming answers read mode, so their results depend on which of these ran
 * last. The score-based methods map thresholds of DeviceInfo.getPerformanceScore() to counts,
 * rates or flags.
 */
package app.audio.util;

import android.content.Context;
import android.os.Build;

import app.display.AppSettings;
import app.display.DeviceFeatures;
import app.display.DeviceInfo;
import app.display.ScreenMetrics;
import app.fileio.SfzException;
import app.util.Locales;
import sampler.SampleLoadException;

public final class DeviceSupport {

	public static boolean active;
	/**
	 * Package-visible, so other classes in this package can read or change it directly.
	 */
	static int mode;

	public static boolean isModeZeroOneOrThree() { return mode == 0 || mode == 1 || mode == 3; }
	public static boolean isModeZeroOrThree() { return mode == 0 || mode == 3; }
	public static boolean isModeThree() { return mode == 3; }
	public static boolean isModeZero() { return mode == 0; }
	public static boolean isModeTwo() { return mode == 2; }
	public static boolean isModeOne() { return mode == 1; }
	/**
	 * Large means both sides exceed their limits: long side over 2400 and short side over 1300.
	 */
	private static boolean isLargeScreen() { return (ScreenMetrics.longSide > 2400 && ScreenMetrics.shortSide > 1300); }

	public static void reset() {
		active = false;
		mode = -1;
	}
	public static void useModeThree() { mode = 3; }

	/**
	 * Caps the rate by launch-count tier and turns -1 into that tier's cap. For example,
	 * launchCount 95 with a request of 44100 falls in the under-110 tier and returns 22050. From
	 * 170 launches on, no cap applies and -1 comes back unchanged.
	 */
	private static int clampSampleRate(int requestedRate) {
		int result = requestedRate;
		if (AppSettings.launchCount < 80) {
			if (result > 18000 || result == -1) result = 18000;
		} else if (AppSettings.launchCount < 110) {
			if (result > 22050 || result == -1) result = 22050;
		} else if (AppSettings.launchCount < 140) {
			if (result > 32000 || result == -1) result = 32000;
		} else if (AppSettings.launchCount < 170) {
			if (result > 44100 || result == -1) result = 44100;
		}
		return result;
	}

	public static boolean isAndroid6To7() {
		// Any exception while reading the version falls through to false.
		try {
			return (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 26);
		} catch (Exception e) { }
		return false;
	}

	/**
	 * A pre-23 large screen returns false at once. Any other pre-23 device counts as problematic.
	 * From 23 on, a device is problematic unless its manufacturer and model strings match one of
	 * the excluded combinations, where one of them also requires a large screen. An exception
	 * yields true.
	 */
	public static boolean isProblematicDevice() {
		if (Build.VERSION.SDK_INT < 23 && isLargeScreen()) return false;
		try {
			final String manufacturer = (Build.MANUFACTURER != null) ? Build.MANUFACTURER : "", model = (Build.MODEL != null) ? Build.MODEL : "";
			return (Build.VERSION.SDK_INT >= 23)
					? (("LENOVO".equalsIgnoreCase(manufacturer) || manufacturer.toLowerCase(Locales.ENGLISH).contains("lenovo"))
					? (!"Lenovo K50a40".equalsIgnoreCase(model) && !model.toLowerCase(Locales.ENGLISH).contains("k50a40") && !"Lenovo A7000-a".equalsIgnoreCase(model) && !model.toLowerCase(Locales.ENGLISH).contains("a7000") && !"Lenovo TAB 2 A10-70F".equalsIgnoreCase(model) && !model.toLowerCase(Locales.ENGLISH).contains("a10-70f"))
					: ((("SAMSUNG".equalsIgnoreCase(manufacturer) || manufacturer.toLowerCase(Locales.ENGLISH).contains("samsung")) && model.toLowerCase(Locales.ENGLISH).contains("sm-n910") && isLargeScreen())
					? false
					: ((("UMI".equalsIgnoreCase(manufacturer) || manufacturer.toLowerCase(Locales.ENGLISH).contains("umi")) && ("UMI_SUPER".equalsIgnoreCase(model) || model.toLowerCase(Locales.ENGLISH).contains("umi_super")))
					? false : true)))
					: true;
		} catch (Exception e) { }
		return true;
	}

	/**
	 * Matches sample or SFZ load failures, whether thrown directly or wrapped one level deep as
	 * the cause.
	 */
	public static final boolean isAudioException(Exception e) { return (e instanceof SampleLoadException || (e.getCause() instanceof SampleLoadException) || (e instanceof SfzException) || (e.getCause() instanceof SfzException)); }
	public static int getDensityLevel() { return (DeviceInfo.getPerformanceScore() < 3) ? 1 : 0; }
	public static int getApiLevelCode() { return isAndroidNougatOrLater() ? 2 : 1; }
	public static boolean isHighDensityMode() { return (DeviceInfo.getPerformanceScore() >= 2) ? isModeZeroOneOrThree() : false; }
	public static boolean isEnabled() { return true; }
	/**
	 * In modes 0 and 3 the size grows with launch count: 16 below 140, 32 below 170, 48 below 200,
	 * else 64. Other modes get 1.
	 */
	public static int getBufferSize() { return (isModeZeroPrimary() || isModeThreeOnly()) ? ((AppSettings.launchCount < 140) ? 16 : ((AppSettings.launchCount < 170) ? 32 : ((AppSettings.launchCount < 200) ? 48 : 64))) : 1; }
	public static int getDefaultCount() { DeviceInfo.getPerformanceScore(); return 12; }
	/**
	 * Scores of 5.4 and up give 5, 2 up to under 5.4 give 4, and anything lower gives 2.
	 */
	public static int getPolyphonyLimit() { float pScore = DeviceInfo.getPerformanceScore(); return (pScore >= 12f) ? 5 : ((pScore >= 6.3f) ? 5 : ((pScore >= 5.4f) ? 5 : ((pScore >= 4f) ? 4 : ((pScore >= 2f) ? 4 : 2)))); }
	/**
	 * Scores of 6.3 and up give 4, 4 up to under 6.3 give 3, and anything lower gives 2.
	 */
	public static int getPreferredVoices() { float pScore = DeviceInfo.getPerformanceScore(); return (pScore >= 12f) ? 4 : ((pScore >= 6.3f) ? 4 : ((pScore >= 5.4f) ? 3 : ((pScore >= 4f) ? 3 : 2))); }
	public static boolean isDensityAtLeastTwo() { return (DeviceInfo.getPerformanceScore() >= 2); }
	public static boolean isHighDensity() { return (DeviceInfo.getPerformanceScore() >= 4); }
	/**
	 * Example: score 5 in mode 1 with launchCount 120 takes the 4.0 branch, requests 32000, and
	 * the under-140 cap keeps 32000. A score below 2 returns 18000 without clamping. Mode 3 then
	 * lifts any result below 32000, except -1, up to 32000.
	 */
	public static int getSampleRate() { float pScore = DeviceInfo.getPerformanceScore(); int result = (pScore >= 12f) ? clampSampleRate(-1) : ((pScore >= 7.1f) ? clampSampleRate(-1) : ((pScore >= 6.3f) ? clampSampleRate(isModeZeroOneOrThree() ? 44100 : -1) : ((pScore >= 5.4f) ? clampSampleRate(isModeZeroOneOrThree() ? 32000 : -1) : ((pScore >= 4f) ? clampSampleRate(isModeZeroOneOrThree() ? 32000 : 44100) : ((pScore >= 2f) ? clampSampleRate(isModeZeroOneOrThree() ? 22050 : 32000) : 18000))))); if (isModeThree() && result != -1 && result < 32000) { result = 32000; } return result; }
	public static boolean isStreamingEnabled() { return (DeviceInfo.getPerformanceScore() >= 2) ? isModeZeroTwoOrThree() : false; }
	public static boolean supportsDensityTwo() { return (DeviceInfo.getPerformanceScore() >= 2); }
	public static boolean isHighEndDevice() { return ((Build.VERSION.SDK_INT >= 27) && (DeviceInfo.getPerformanceScore() >= 3.95f)); }
	public static boolean isAndroidNougatOrLater() { return (Build.VERSION.SDK_INT >= 24); }

	public static boolean isModeZeroTwoOrThree() { return mode == 0 || mode == 2 || mode == 3; }
	public static boolean isModeZeroOneOrTwo() { return mode == 0 || mode == 1 || mode == 2; }
	public static boolean isModeThreeSet() { return mode == 3; }
	public static boolean isModeOneZeroOrTwo() { return mode == 0 || mode == 1 || mode == 2; }
	/**
	 * Either low-latency support or a score of at least 3.95 is enough.
	 */
	public static boolean isSupportedDevice(Context context) { return (DeviceFeatures.hasLowLatencyAudio(context) || (DeviceInfo.getPerformanceScore() >= 3.95f)); }
	public static boolean isModeZeroPrimary() { return mode == 0; }
	public static boolean isModeThreeOnly() { return mode == 3; }
	public static boolean isModeZeroOrTwo() { return mode == 0 || mode == 2; }

}
