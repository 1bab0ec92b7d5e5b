package audio.meter;

import app.util.DurationFormat;

/**
 * Display texts for a sample's length and format.
 */
public class TextFormatter {

	/** the length of frames at sampleRate; a rate of 0 (nothing loaded yet) gives no length */
	public static String formatDuration(long frames, int sampleRate) {
		long millis = sampleRate > 0 ? frames * 1000L / sampleRate : 0;
		return DurationFormat.formatDurationWithMs(millis);
	}

	/** e.g. "16bit, 44100Hz, Stereo" */
	public static String formatFormat(int bitDepth, int sampleRate, int channels) {
		return bitDepth + "bit, " + sampleRate + "Hz, " + (channels == 2 ? "Stereo" : "Mono");
	}
}
