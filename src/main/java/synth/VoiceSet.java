/*
 * Chooses and drives sample playback for one note from a list of key- and velocity-ranged regions.
 * loadRegionParams fills a region from a sample's metadata, falling back to the whole sample with
 * no loop. initialize must run first: it creates the cursor and two sample players and keeps the
 * encoder's output array. noteOn picks a region from the key stored by setPitch and the given
 * velocity, configures the spare player, swaps it into the primary role and starts the cursor on
 * it; render then fills outputs through the cursor. Setters forward to both players so either one
 * carries the same settings when it becomes primary.
 */
package synth;

import app.collections.ObjectList;
import audio.filter.Source;
import audio.filter.WaveformSelector;
import audio.meter.SampleMetadata;
import sampler.AudioEncoder;
import sampler.PitchUtil;
import sampler.SampleBuffer;
import synth.Oscillator.Modulation;

public class VoiceSet {
	public static void loadRegionParams(VoiceSettings target, SampleBuffer sampleBuffer) {
		target.source = sampleBuffer;
		// Last valid frame index, used as the range end when there is no loop; a zero-length
		// buffer gives -1.
		int endIndex = sampleBuffer.length - 1;
		// Metadata params
		SampleMetadata metadata = sampleBuffer.getSampleInfo().metadata;
		if (metadata != null) {
			int attackCode = metadata.baseNote;
			if (attackCode > 0) {
				target.setAttackAndRate((byte) attackCode, metadata.detune);
			}
			if (metadata.hasLoop()) {
				target.setLowCut(metadata.loopStart);
				target.setHighCut(metadata.loopEnd);
				target.targetIndex = metadata.loopMode;
			}
			else {
				// Without a loop the whole sample is the range, and targetIndex -1 marks no loop
				// mode, which selectRegion copies to the player.
				target.lowCut = 0;
				target.highCut = endIndex;
				target.targetIndex = -1;
			}
			// Ranges absent from the metadata leave the region's existing note or velocity codes
			// untouched.
			if (metadata.hasNoteRange()) {
				target.delayCode = metadata.lowNote;
				target.sustainCode = metadata.highNote;
			}
			if (metadata.hasVelocityRange()) {
				target.releaseCode = metadata.lowVelocity;
				target.levelCode = metadata.highVelocity;
			}
		}
		// Default params
		else {
			target.lowCut = 0;
			target.highCut = endIndex;
			target.targetIndex = -1;
		}
	}

	private VoiceCursor envelope;
	public SamplePlayer primaryVoice;
	public SamplePlayer secondaryVoice;
	private float[] buffer;
	
	ObjectList<VoiceSettings> regions;
	
	VoiceSettings currentRegion;
	
	float key;
	
	/**
	 * While the cursor is running with a voice it renders; otherwise each output receives the
	 * first sampleCount values of the encoder's shared output array and false is returned.
	 */
	public boolean render(float[][] outputs, float[] outputSamples, float stereoPhaseL, float stereoPhaseR, int sampleCount) {
		if (!envelope.isStopped() && envelope.voice != null) {
			return envelope.fillBuffers(outputs, outputSamples, stereoPhaseL, stereoPhaseR, sampleCount);
		}
		for (float[] output : outputs) {
			System.arraycopy(buffer, 0, output, 0, sampleCount);
		}
		return false;
	}
	
	public boolean selectRegion(int velocity) {
		
		ObjectList<VoiceSettings> regions = this.regions;
		int size = regions.size;
		VoiceSettings[] all = regions.items;
		
		// Determine MIDI note to select region from key
		int keyValue = (int) PitchUtil.frequencyToMidiNote(key);
		
		// Search array for best-matching region
		VoiceSettings foundRegion = null;
		VoiceSettings fallbackRegion = null;
		// Best bounds so far; starting at -1 lets any region whose low note or low velocity is 0
		// or more win, and the strict comparisons keep the earlier region on ties.
		byte minLowNoteFallback = -1;
		byte minLowNote = -1;
		byte minLowVel = -1;
		for (int i = 0; i < size; i++) {
			VoiceSettings region = all[i];
			if (region == null) {
				continue;
			}
			byte minLowNoteForRegion = region.delayCode;
			
			// Skip if this key doesn't match the region's key range
			if (keyValue < minLowNoteForRegion || keyValue > region.sustainCode) continue;
			
			// If velocity does not match region's velocity range, check if it's still a better match than the current fallback
			byte minLowVelForRegion = region.releaseCode;
			// A region matching only the key becomes the fallback when its low note is higher than
			// the current fallback's.
			if (velocity < minLowVelForRegion || velocity > region.levelCode) {
				// check if this is a better fallback option for velocity or only key
				if (minLowNoteForRegion > minLowNoteFallback) {
					minLowNoteFallback = minLowNoteForRegion;
					fallbackRegion = region;
				}
				continue;
			}
			
			// If both key and velocity match the region's range, check if it's a better match than the current best
			if (minLowNoteForRegion > minLowNote || minLowVelForRegion > minLowVel) {
				// Either a higher low note or a higher low velocity replaces the best, so with A
				// (note 40, velocity 0) before B (note 30, velocity 64), B replaces A because 64 >
				// 0.
				foundRegion = region;
				minLowNote = minLowNoteForRegion;
				minLowVel = minLowVelForRegion;
			}
		}
		
		// If no region match was found for both key and velocity, use the best match for only the key (if found)
		if (foundRegion == null) {
			foundRegion = fallbackRegion;
		}
		
		// If no region match was found at all, reset voice and exit
		if (foundRegion == null) {
			// With no match the region is cleared and the cursor reset, so isReleasing, isHeld and
			// noteOff all see no region.
			currentRegion = null;
			envelope.reset();
			return false;
		}
		
		// Initialize new voice
		SamplePlayer selectedVoice = secondaryVoice;
		// The spare player is configured, not the one playing, and it only becomes primary after
		// the swap below.
		selectedVoice.sampleData = foundRegion.source;
		selectedVoice.setPeriodScale(foundRegion.rate);
		selectedVoice.gainLeft = foundRegion.lowScale;
		selectedVoice.gainRight = foundRegion.highScale;
		currentRegion = foundRegion;
		selectedVoice.holdAtEnd = (foundRegion.mode == 3);
		
		// Load playback mode and range
		int targetIndex = foundRegion.targetIndex;
		// Both branches copy the same range; loopMode ends up -1 when the region has no loop.
		if (targetIndex != -1) {
			selectedVoice.loopStart = foundRegion.lowCut;
			selectedVoice.loopEnd = foundRegion.highCut;
			selectedVoice.loopMode = targetIndex;
		}
		else {
			selectedVoice.loopMode = -1;
			selectedVoice.loopStart = foundRegion.lowCut;
			selectedVoice.loopEnd = foundRegion.highCut;
		}
		
		// Swap voice roles and return success
		secondaryVoice = primaryVoice;
		// The old primary becomes the spare that the next selection will configure.
		primaryVoice = selectedVoice;
		return true;
	}
	
	int currentPosition() {
		return primaryVoice.nextStage();
	}
	
	/**
	 * Must run before any other method, since the cursor and both players are created here; the
	 * encoder's output array is kept by reference, not copied.
	 */
	public void initialize(AudioEncoder audioEncoder, ObjectList<VoiceSettings> regions, Source[] sources, Modulation[] modulators, WaveformSelector waveformSelector) {
		buffer = audioEncoder.outputSamples;
		envelope = new VoiceCursor();
		primaryVoice = new SamplePlayer();
		primaryVoice.dirty = true;
		secondaryVoice = new SamplePlayer();
		secondaryVoice.dirty = true;
		primaryVoice.reset(audioEncoder, sources, modulators, waveformSelector);
		secondaryVoice.reset(audioEncoder, sources, modulators, waveformSelector);
		
		this.regions = regions;
	}

	public boolean isReleasing() {
		VoiceSettings currentRegion = this.currentRegion;
		if (currentRegion == null) return false;
		
		int mode = currentRegion.mode;
		switch (mode) {
			case 4:
			case 5:
			return true;
			
			default:
			return false;
		}
	}
	public boolean isHeld() {
		VoiceSettings currentRegion = this.currentRegion;
		if (currentRegion == null) return false;
		
		int mode = currentRegion.mode;
		switch (mode) {
			case 2:
			case 3:
			return true;
			
			default:
			return false;
		}
	}

	public void setStereoGain(float gain1, float gain2) {
		primaryVoice.setPitch(gain1, gain2);
		secondaryVoice.setPitch(gain1, gain2);
	}

	protected void setModulation(int modSetting) {
		primaryVoice.setStage(modSetting);
		secondaryVoice.setStage(modSetting);
	}

	/**
	 * The stored frequency is what selectRegion converts to a MIDI note, so it must be set before
	 * noteOn.
	 */
	public void setPitch(float level) {
		key = level;
		primaryVoice.setLevel(level);
		secondaryVoice.setLevel(level);
	}

	public void setVolume(float gain) {
		primaryVoice.setGain(gain);
		secondaryVoice.setGain(gain);
	}

	public void setHold(boolean hold) {
		primaryVoice.setFilterEnabled(hold);
		secondaryVoice.setFilterEnabled(hold);
	}

	public void noteOn(int velocity) {
		if (selectRegion(velocity)) {
			// Modes 1, 3 and 5 start the cursor at the primary player's loop start; other modes
			// use start.
			switch (currentRegion.mode) {
				case 1:
				case 3:
				case 5:
					envelope.startAt(primaryVoice, primaryVoice.loopStart);
				break;
				
				default:
					envelope.start(primaryVoice);
				break;
			}
		}
	}

	public void noteOff() {
		VoiceSettings currentRegion = this.currentRegion;
		if (currentRegion == null) return;
		
		int mode = currentRegion.mode;
		switch (mode) {
			case 4:
			case 5:
			// Modes 4 and 5 set the primary player's loop mode to -1, the same value used for
			// regions without a loop.
			primaryVoice.loopMode = -1;
			break;
			
			default:
			break;
		}
	}
}
