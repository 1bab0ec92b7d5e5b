/*
 * Rescales all synth (PatternGrid) and drum (TrackEditor) track volumes in proportion when one
 * track's volume is moved. balanceVolumes first scans every track to narrow the scale factor so no
 * track passes a bound. It then writes the scaled values as bytes into each track's volume field
 * (27 for synth, 1 for drum) and caches the unrounded floats. Subclasses supply the track arrays,
 * automation lookups and change notifications.
 */
package app.sequencer2;

import app.sequencer.EmulatorCore;
import app.sequencer.PatternGrid;
import app.sequencer.Sequencer;
import app.sequencer.TrackEditor;

import android.content.Context;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;

public abstract class VolumeBalancer {

	/**
	 * Volume of the moved track before the change. At 0, balanceVolumes uses a factor of 1.
	 */
	protected float baseVolume = 0.0f;
	/**
	 * Set after a completed balance; while true, getCurrentVolume may return the cached floats
	 * instead of the byte fields.
	 */
	protected boolean hasBaseline = false;
	
	/**
	 * Unrounded volumes last written by balanceVolumes, indexed like the track arrays, so repeated
	 * scaling starts from the fraction rather than the rounded byte.
	 */
	protected float[] synthVolumes = new float[EmulatorCore.pageSize];	
	protected float[] drumVolumes = new float[EmulatorCore.lineCount];
	

	// Scales the volumes of all unlocked tracks by the change applied to the current track,
	// limited so that no track leaves the range 1..100.
	boolean balanceVolumes(final VerticalSeekBar volSlider, final Sequencer currentTrack, final int trackIndex, final int fieldIdx, final float volValue) {

		// Requested factor: base 50 moved to 120 gives 2.4. volChange starts from it and is
		// narrowed by the scan.
		final float percentChange;
		
		float zeroVol;

		// Prevent division by zero
		if (baseVolume == 0) {
			percentChange = 1.0f;
		} else {
			percentChange = volValue / baseVolume;
		}

		PatternGrid[] synthVolTabs = getSynthTracks();
		TrackEditor[] drumVolTabs = getDrumTracks();

		float volChange = percentChange;

		int zeroVolCount = 0;
		int automationCount = 0;

		for (int idx = 0; idx < synthVolTabs.length; idx++) {
			final PatternGrid curSequencer = synthVolTabs[idx];

			// The moved track's target is clamped to 1..100, and the clamp ratio replaces the
			// factor only if it is less extreme. For example, base 50 and value 120 give
			// limitPercent 2.0 < 2.4, so volChange becomes 2.0.
			if (curSequencer == currentTrack) {
				zeroVol = baseVolume;

				if (!applyLimit(volSlider, currentTrack, trackIndex, fieldIdx, zeroVol, percentChange)) {
					return false;
				}

				final float target;
				final float limitPercent;

				if (volValue > 100) {
					target = 100;
					limitPercent = 100 / zeroVol;
				} else if (volValue < 1) {
					target = 1;
					limitPercent = 1 / zeroVol;
				} else {
					target = volValue;
					limitPercent = 0;
				}

				if (limitPercent != 0 && ((target < zeroVol && limitPercent > volChange) || (target > zeroVol && limitPercent < volChange))) {
					volChange = limitPercent;
				}
			} else if (!isAutomationLocked() && getAutomationValue(27, curSequencer, idx) != -128) {
				automationCount++;
			} else {
				zeroVol = getCurrentVolume(curSequencer, idx);

				final float percentCur1 = zeroVol * volChange;

				// Zero-volume tracks are only counted. Other tracks narrow the factor as narrowed
				// so far: a track at 80 with factor 2.0 would reach 160, so the factor becomes
				// 100/80 = 1.25.
				if (zeroVol == 0) {
					zeroVolCount++;
				} else {
					// Checked against this other track's volume, so one track at 100 or above
					// while raising, or at 1 or below while lowering, makes the call return false
					// before anything is written.
					if (!applyLimit(volSlider, currentTrack, trackIndex, fieldIdx, zeroVol, percentChange)) {
						return false;
					}

					if (percentCur1 > 100) {
						volChange = 100 / zeroVol;
					} else if (percentCur1 < 1) {
						volChange = 1 / zeroVol;
					}
				}
			}
		}


		for (int idx = 0; idx < drumVolTabs.length; idx++) {
			final Sequencer curSequencer = drumVolTabs[idx];

			if (curSequencer == currentTrack) {
				zeroVol = baseVolume;

				if (!applyLimit(volSlider, currentTrack, trackIndex, fieldIdx, zeroVol, percentChange)) {
					return false;
				}

				final float limitPercent;
				final float target;

				if (volValue > 100) {
					limitPercent = 100 / zeroVol;
					target = 100;
				} else if (volValue < 1) {
					limitPercent = 1 / zeroVol;
					target = 1;
				} else {
					target = volValue;
					limitPercent = 0;
				}

				if (limitPercent != 0 && ((target < zeroVol && limitPercent > volChange) || (target > zeroVol && limitPercent < volChange))) {
					volChange = limitPercent;
				}
			} else if (!isAutomationLocked() && getAutomationValue(1, curSequencer, idx) != -128) {
				automationCount++;
			} else {
				zeroVol = getCurrentVolume(curSequencer, idx);

				final float percentcur2 = zeroVol * volChange;

				if (zeroVol == 0) {
					zeroVolCount++;
				} else {
					if (!applyLimit(volSlider, currentTrack, trackIndex, fieldIdx, zeroVol, percentChange)) {
						return false;
					}

					if (percentcur2 > 100) {
						volChange = 100 / zeroVol;
					} else if (percentcur2 < 1) {
						volChange = 1 / zeroVol;
					}
				}
			}
		}


		// Apply the limited change to all changeable tracks
		for (int idx = 0; idx < synthVolTabs.length; idx++) {
			final Sequencer mixSequencer1 = synthVolTabs[idx];

			if (!isAutomationLocked() && getAutomationValue(27, mixSequencer1, idx) != -128) {
				continue;
			}

			// If nothing narrowed the factor, the moved track's cache takes volValue exactly and
			// its field is not written here. Otherwise it is rescaled from baseVolume like the
			// others.
			if (mixSequencer1 == currentTrack) {
				if (volChange == percentChange) {
					synthVolumes[idx] = volValue;
					continue;
				}

				zeroVol = baseVolume;
			} else {
				zeroVol = getCurrentVolume(mixSequencer1, idx);
			}

			final float changed1 = zeroVol*volChange;

			final byte changedVol1;

			// Rounds half away from zero before the byte cast, e.g. 62.5 becomes 63 and -2.5
			// becomes -3.
			if (changed1 > 0) {
				changedVol1 = (byte)(changed1+0.5f);
			} else if (changed1 < 0) {
				changedVol1 = (byte)(changed1-0.5f);
			} else {
				changedVol1 = 0;
			}

			mixSequencer1.state.setParamValue(27, (byte)changedVol1);
			synthVolumes[idx] = changed1;
		}

		for (int idx = 0; idx < drumVolTabs.length; idx++) {
			final Sequencer mixSequencer2 = drumVolTabs[idx];

			if (!isAutomationLocked() && getAutomationValue(1, mixSequencer2, idx) != -128) {
				continue;
			}

			if (mixSequencer2 == currentTrack) {
				if (volChange == percentChange) {
					drumVolumes[idx] = volValue;
					continue;
				}

				zeroVol = baseVolume;
			} else {
				zeroVol = getCurrentVolume(mixSequencer2, idx);
			}

			final float changed2 = zeroVol*volChange;

			final byte changedVol2;

			if (changed2 > 0) {
				changedVol2 = (byte)(changed2+0.5f);
			} else if (changed2 < 0) {
				changedVol2 = (byte)(changed2-0.5f);
			} else {
				changedVol2 = 0;
			}

			mixSequencer2.state.setParamValue(1, (byte)changedVol2);
			drumVolumes[idx] = changed2;
		}


		// One toast lists both counts; for example, two silent tracks and one automated track give
		// two lines, the first pluralised and the second not.
		if (zeroVolCount + automationCount > 0) {
			final StringBuffer lockBuf = new StringBuffer();
			lockBuf.append("Locked Channels found:");

			if (zeroVolCount > 0) {
				lockBuf.append('\n');
				lockBuf.append(String.valueOf(zeroVolCount));

				final String caption = " Channel" +(zeroVolCount > 1 ? "s" : "") +" with Volume 0 (zero)";
				lockBuf.append(caption);
			}

			if (automationCount > 0) {
				lockBuf.append('\n');
				lockBuf.append(String.valueOf(automationCount));

				final String caption = " Channel" +(automationCount > 1 ? "s" : "") +" with Volume Automation applied";
				lockBuf.append(caption);
			}

			final Context appContext = volSlider.getContext();
			Toast.makeText(appContext, lockBuf.toString(), Toast.LENGTH_SHORT).show();
		}


		hasBaseline = true;

		return true;
	}


	protected abstract boolean isAutomationLocked();
	
	/**
	 * -128 means the track has no volume automation; any other value excludes it from scaling.
	 */
	protected abstract byte getAutomationValue(final int fieldIndex, final Sequencer eventRecorder, final int channelIndex);

	protected abstract PatternGrid[] getSynthTracks();
	
	protected abstract TrackEditor[] getDrumTracks();

	protected abstract void notifyChannelChanged(final int partId, final int lineId);  // Case: (-1, Index) or (Index, -1)
	

	/**
	 * For example, a cached 50.4 and a field of 50 differ by 0.4, so 50.4 is returned; a field of
	 * 60 returns 60.
	 */
	protected float getCurrentVolume(Sequencer listener, int index) {
		if (hasBaseline) {
			byte stateVol;	// Current volume field value
			float previousVol;	// Last value set by balanceVolumes()

			if (listener instanceof PatternGrid) {
				previousVol = synthVolumes[index];
				stateVol = listener.state.getParamValue(27);
			} else {
				previousVol = drumVolumes[index];
				stateVol = listener.state.getParamValue(1);
			}

			// The field was changed elsewhere: use the field value
		    if ((previousVol > stateVol ? previousVol - stateVol : stateVol - previousVol) > 0.5f) {
				return stateVol;
			}

			return previousVol;
		}

		return (listener instanceof PatternGrid) ? listener.state.getParamValue(27) : listener.state.getParamValue(1);
	}
	

	/**
	 * Whatever rawBase was compared, the restore writes baseVolume, truncated to a byte, into
	 * field parameter of originTrack and shows it on the slider. The notification puts the index
	 * in the synth or drum position per notifyChannelChanged's convention.
	 */
	private boolean applyLimit(VerticalSeekBar sliderControl, Sequencer originTrack, int originIndex, int parameter, float rawBase, float percentFactor) {
		float scaledBase = rawBase;

		// Already at the upper bound and still increasing: restore the base volume
		if ((scaledBase >= 100) && (percentFactor > 1)) {
			byte floor = (byte)baseVolume;
			originTrack.state.setParamValue(parameter, floor);

			if (originTrack instanceof PatternGrid) {
				notifyChannelChanged(originIndex, -1);
			} else {
				notifyChannelChanged(-1, originIndex);
			}

			byte displayVal = (byte)baseVolume;
			sliderControl.setLabel(String.valueOf(displayVal));

			return false;
		}

		// Already at the lower bound and still decreasing: restore the base volume
		if ((scaledBase <= 1) && (percentFactor < 1)) {
			byte floor = (byte)baseVolume;
			originTrack.state.setParamValue(parameter, floor);

			if (originTrack instanceof PatternGrid) {
				notifyChannelChanged(originIndex, -1);
			} else {
				notifyChannelChanged(-1, originIndex);
			}

			byte displayVal = (byte)baseVolume;
			sliderControl.setLabel(String.valueOf(displayVal));

			return false;
		}

		return true;
	}


	/**
	 * reset(false) only clears baseVolume, as resetBase does; reset(true) also clears hasBaseline,
	 * so getCurrentVolume reads the fields directly again.
	 */
	void reset(boolean clearBase) {
		baseVolume = 0.0f;
		
		if (clearBase) {
			hasBaseline = false;
		}
	}
	
	void resetBase() {
		baseVolume = 0.0f;
	}

}
