/*
 * Builds a one-line diagnostic string that extends the base device info with audio and sequencer
 * values. It reads shared static state from the primary encoder, the audio track output and the
 * emulator core.
 */
package app.audio.util;

import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.display.AppSettings;
import app.display.DeviceInfo;
import app.sequencer.EmulatorCore;
import com.jalvilix.audio.AudioTrackOutput;
import sampler.AudioEncoder;

public class AudioStatusInfo extends DeviceInfo {

	@Override
	public String getDeviceInfo() {
		final int inputRate, outputRate, elapsedWriteTime;
		final AudioEncoder encoder = PlaybackSessionBase.primaryEngine;
		if (encoder != null) {
			inputRate = encoder.getOutputRate(); outputRate = encoder.getBufferSize(); elapsedWriteTime = encoder.getElapsedSeconds();
		} else {
			// Without a primary engine, all three encoder values fall back to -1, so the string
			// still builds.
			inputRate = -1; outputRate = -1; elapsedWriteTime = -1;
		}
		final String audioSystem = (AudioTrackOutput.performanceMode == 0) ? "OSL" : ((AudioTrackOutput.performanceMode == 2) ? "ATN" : ((AudioTrackOutput.performanceMode == 3) ? "AAU" : "AT"));
		String result = super.getDeviceInfo() + ", ir: " + inputRate + "Hz, or: " + outputRate + "Hz";
		// This field and the sequencer fields below are appended only when debug mode is off.
		if (!AppSettings.debugMode) result += ", mi: " + PlaybackSession.bufferSize;
		result += ", as: " + audioSystem + ", ll: " + describeSlot(AudioTrackOutput.latencyMode, AudioTrackOutput.performanceMode) + ", lt: " + elapsedWriteTime + "ms";
		if (!AppSettings.debugMode) result += ", dt: " + EmulatorCore.pageSize + ", st: " + EmulatorCore.lineCount + "/" + EmulatorCore.columnCount + ", ps: " + EmulatorCore.threshold;
		return result;
	}

	/**
	 * Performance mode 2 yields "d" whatever the latency mode is. Otherwise 1, -1 and -2 map to
	 * their codes, and any other value yields "m".
	 */
	static String describeSlot(int latencyMode, int outputMode) {
		if (AudioTrackOutput.performanceMode == 2) return "d";
		switch(latencyMode) {
		case 1:		return "h";
		case -1:	return "l";
		case -2:	return "ul";
		default:	return "m";
		}
	}

}
