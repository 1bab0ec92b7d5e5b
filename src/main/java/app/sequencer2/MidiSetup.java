/*
 * Holds the sequencer's MIDI settings as static fields shared by the helpers here. The helpers
 * start and stop the Android MIDI and USB MIDI managers, convert between slider positions and
 * volume values, and build quoted labels naming the drum (T) and synth (VT) tracks a setting
 * covers. They also write the MIDI channel, routing and controller-mapping state of EmulatorCore
 * and MidiParamTables to preferences. getBeatDivision reads resolution and nextIndex reads
 * pageIndex. NoteMap supplies three fixed tables of note and controller numbers, built once into
 * noteLayouts.
 */
package app.sequencer2;

import app.sequencer.EmulatorCore;
import app.audio.util.DeviceSupport;
import app.audio.util.FastMath;
import app.audio.util.PercussionNames;
import app.dialog.DialogUtils;
import app.display.DeviceFeatures;
import app.display.Prefs;
import app.fileio.SampleFileHelper;
import app.midi.MidiParamTables;
import app.midi.NoteKey;
import app.device.MidiDeviceHolder;
import app.device.MidiDeviceManager;
import app.device.StateListener;
import app.device.ValueCallback;
import events.ChangeListener;
import app.midi.ConfigSource;
import events.ErrorListener;
import events.PanelListener;
import usb.midi.UsbAttachListener;
import usb.midi.UsbDetachListener;
import usb.midi.UsbMidiHolder;
import usb.midi.UsbMidiManager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public final class MidiSetup {

	public static boolean midiInEnabled = true;
	public static boolean midiOutEnabled = true;

	public static boolean clockEnabled = true;
	public static boolean controlEnabled = true;
	public static boolean noteEnabled = true;
	public static boolean drumEnabled = false;
	public static boolean synthEnabled = false;
	public static boolean globalEnabled = true;

	public static boolean legacyMode = false;

	/**
	 * Read by getBeatDivision: 6, 12 and 24 each have a case, and any other value falls into the 6
	 * case.
	 */
	public static int resolution = 24;
	public static byte tickOffset = 110;

	public static short portCount = 1;

	public static boolean latencyEnabled = true;
	public static boolean velocityEnabled = true;

	public static int layoutIndex = 1;

	/**
	 * Built in constructor-index order, so noteLayouts[i] holds the table made by NoteMap(i) for i
	 * from 0 to 2.
	 */
	public static final NoteMap[] noteLayouts = {
			new NoteMap(0),
			new NoteMap(1),
			new NoteMap(2)
	};

	public static boolean demoMode = false;

	public static boolean recordingFlag = false;

	public static int pageIndex;
	// The note grid's track button steps to the next track instead of opening the track menu.
	public static boolean cycleTrackOnClick = false;

	public static boolean sessionActive = false;
	public static boolean usbPending = false;
	public static int retryCount = 0;


	// Cycles through the pages 0 -> 1 -> 2 -> 0
	public static int nextIndex() {
		// Only computes the next page and leaves pageIndex unchanged, so the caller must assign
		// the result. For example, pageIndex 2 gives 3, which wraps to 0.
		int nextPage = pageIndex + 1;

		if (nextPage > 2) {
			nextPage = 0;
		}
		return nextPage;
	}


	public static void enableMidi(Context context, Activity activity) {
		// Shuts down the USB MIDI manager unconditionally, and the Android MIDI manager only when
		// DeviceFeatures.hasMidi is true, the same check connectMidiDevices makes before
		// initializing it.
		UsbMidiManager.shutdown(true);

		if (DeviceFeatures.hasMidi(activity)) {
			MidiDeviceManager.shutdown(context, true);
		}
	}


	static final void showMidiError(final Context context, String message, Exception exception) {
		// The DeviceSupport classification is passed as the dialog's last argument, so
		// audio-related exceptions are shown with that flag set.
		boolean isAudioError = DeviceSupport.isAudioException(exception);
		DialogUtils.showErrorDialogWithDefault(context, message, exception, isAudioError);
	}


	// Maps a slider position to a volume value, rounded to a multiple of step
	public static float snapVolume(int vertical, int step) {
		// volumeFromSlider repeats this scale constant and the offset of 20, so both methods must
		// change together.
		final float rangeBase = 9790f;

		float normal = vertical / rangeBase;
		float fadeCurve = FastMath.cube(normal) * rangeBase;

		// The curve value is divided by 10, offset by 20 and then quantized. For example, a curve
		// value of 9790 gives 999; with step 5 that is 199.8 steps, rounded to 200 and returned as
		// 1000.
		float intermediate = (fadeCurve / 10 + 20);
		float stepSize = step;
		float quantized = Math.round(intermediate / stepSize) * stepSize;

		return quantized;
	}


	// Inverse of snapVolume(): maps a volume value back to a slider position
	public static int volumeFromSlider(float sliderValue) {
		// Subtracts the offset snapVolume adds and truncates toward zero, so 999.9 becomes 979,
		// which gives 9790 / 9790 = 1.0 below. Inputs under 20 give a negative base, and only the
		// upper end of the result is capped.
		int baseValue = (int)(sliderValue - 20);

		float normalized = baseValue * 10 / 9790.0f;
		float cubic = FastMath.cbrt(normalized);
		float faded = cubic * 9790.0f;

		// Round to nearest
		faded += 0.5f;

		int result = (int)faded;

		if (result > 9790) {
			result = 9790;
		}

		return result;
	}


	/**
	 * Builds a folder-prefixed label naming the tracks a setting covers. In range mode only the
	 * first and last entries of each index array are used, drums as _T and synths as _VT. Each
	 * kind is included only when its array is non-empty and its DeviceSupport mode check passes.
	 * Outside range mode the arrays only reach EmulatorCore.formatTrackKey, and only when
	 * isSingleTarget is set.
	 */
	public static String describeTarget(String settingPrefix, int baseFolder, boolean isRangeOperation, boolean isSingleTarget, int[] drumIndices, int[] synthIndices) {
		String folderLabel = SampleFileHelper.getFolderDisplayName(baseFolder);
		String finalResult = null;

		if (isRangeOperation) {
			String drumDescriptor = null;

			if ((drumIndices.length > 0) && (DeviceSupport.isModeZeroTwoOrThree())) {
				String startLabel = PercussionNames.formatTwoDigitNumber(drumIndices[0]);
				String endLabel = PercussionNames.formatTwoDigitNumber(drumIndices[drumIndices.length - 1]);

				// Compares formatted labels rather than array length. A multi-entry array whose
				// first and last labels match still takes the single form 'P_TL' instead of
				// 'P_TL-L', while the plural s below still follows the array length.
				if (startLabel.equals(endLabel)) {
					drumDescriptor = "'" + settingPrefix + "_T" + startLabel + "'";
				} else {
					drumDescriptor = "'" + settingPrefix + "_T" + startLabel + "-" + endLabel + "'";
				}
			}

			String synthDescriptor = null;

			if ((synthIndices.length > 0) && (DeviceSupport.isModeZeroOneOrThree())) {
				String startLabel = PercussionNames.formatTwoDigitNumber(synthIndices[0]);
				String endLabel = PercussionNames.formatTwoDigitNumber(synthIndices[synthIndices.length - 1]);

				if (startLabel.equals(endLabel)) {
					synthDescriptor = "'" + settingPrefix + "_VT" + startLabel + "'";
				} else {
					synthDescriptor = "'" + settingPrefix + "_VT" + startLabel + "-" + endLabel + "'";
				}
			}

			// With both kinds present the folder label always takes the plural s. With neither
			// kind present, no branch matches and null is returned.
			if ((drumDescriptor != null) && (synthDescriptor != null)) {
				finalResult = folderLabel + "s " + drumDescriptor + " and " + synthDescriptor;
			} else if (drumDescriptor != null) {
				String verb = (drumIndices.length > 1) ? "s " : " ";
				finalResult = folderLabel + verb + drumDescriptor;
			} else if (synthDescriptor != null) {
				String verb = (synthIndices.length > 1) ? "s " : " ";
				finalResult = folderLabel + verb + synthDescriptor;
			}
		} else {
			if (isSingleTarget) {
				String keyToken = EmulatorCore.formatTrackKey(drumIndices, synthIndices);
				finalResult = folderLabel + " '" + settingPrefix + keyToken + "'";
			} else {
				finalResult = folderLabel + " '" + settingPrefix + "'";
			}
		}

		return finalResult;
	}


	/**
	 * Builds a range label from the first and last of indices, formatted through
	 * PercussionNames.formatPatternLabel with 16 as its second argument. indices must hold at
	 * least one entry, since indices[0] is read unconditionally.
	 */
	public static String describeChannels(String tabPrefix, int frameType, boolean showInternalTrack, int[] indices) {
		String folderName = SampleFileHelper.getFolderDisplayName(frameType);
		String descriptionBody;

		int[] ticks = indices;
		String firstHex = PercussionNames.formatPatternLabel(ticks[0], 16);
		String lastHex = PercussionNames.formatPatternLabel(ticks[ticks.length - 1], 16);

		String trackLabel;
		String trackToken;

		// Equal first and last labels give 'prefix_F', otherwise 'prefix_F-L'. When
		// showInternalTrack is set, the literal _T|VT[..] is added before the closing quote.
		boolean isZoomed = firstHex.equals(lastHex);

		if (isZoomed) {
			trackLabel = "'" + tabPrefix + "_" + firstHex;
			trackToken = showInternalTrack ? "_T|VT[..]'" : "'";
			trackLabel += trackToken;
		} else {
			trackLabel = "'" + tabPrefix + "_" + firstHex + "-" + lastHex;
			trackToken = showInternalTrack ? "_T|VT[..]'" : "'";
			trackLabel += trackToken;
		}

		// The folder label is pluralised when there are several indices, or when the
		// internal-track wildcard is shown even for a single index.
		String grammarVerb = ((indices.length > 1) || showInternalTrack) ? "s " : " ";
		descriptionBody = folderName + grammarVerb + trackLabel;


		return descriptionBody;
	}


	/**
	 * resolution 6 gives 24, 12 gives 6 and 24 gives 12. Any other value reaches the default
	 * label, falls into the 6 case and gives 24, so the initial 12 is always overwritten.
	 */
	public static int getBeatDivision() {
		int division = 12;

		switch (resolution) {
			default:
			case 6:
				division = 24;
				break;

			case 12:
				division = 6;
				break;

			case 24:
				division = 12;
				break;
		}

		return division;
	}



	/**
	 * Stores cachedState in ConfigSource.enabled, then initializes each manager whose feature
	 * check passes. Both may run, so listener can receive attach and detach events from either
	 * source, each reduced to the holder's receiver. Errors open a dialog on activity whose
	 * message names the source.
	 */
	public static void connectMidiDevices(final PanelListener panel, final ChangeListener listener, final Handler handler, final Context context, final Activity activity, final boolean cachedState) {
		ConfigSource.enabled = cachedState;

		if (DeviceFeatures.hasMidi(activity)) {
			MidiDeviceManager.init(context, activity, panel, new ErrorListener() {
				@Override
				public void onError(final Exception caught) {
					// Report on the handler's thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							showMidiError(activity, "M MIDI Device Error", caught);
						}
					});
				}
			}, new ValueCallback() {
				@Override
				public void onValue(MidiDeviceHolder holder) {
					listener.onDeviceAttached(holder.getReceiver());
				}
			}, new StateListener() {
				@Override
				public void onState(MidiDeviceHolder holder) {
					listener.onDeviceDetached(holder.getReceiver());
				}
			});
		}

		if (DeviceFeatures.hasUsbHost(activity)) {
			UsbMidiManager.init(context, activity, panel, new ErrorListener() {
				@Override
				public void onError(final Exception caught) {
					// Report on the handler's thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							showMidiError(activity, "Unable to request permission for USB device", caught);
						}
					});
				}
			}, new UsbAttachListener() {
				@Override
				public void onAttach(UsbMidiHolder holder) {
					listener.onDeviceAttached(holder.getReceiver());
				}
			}, new UsbDetachListener() {
				@Override
				public void onDetach(UsbMidiHolder holder) {
					listener.onDeviceDetached(holder.getReceiver());
				}
			});
		}
	}



	/**
	 * Writes every value through one editor taken from prefs. A channel record's tick goes to a
	 * midiCh key, its channel to midiInCab and its note to midiOutCab. Synth records and mappings
	 * are written only when isModeZeroOneOrThree holds, drum ones only when isModeZeroTwoOrThree
	 * holds, and program change only when isModeZeroPrimary holds.
	 */
	public static void saveMidiPrefs(Prefs.Reader prefs) {
		// MIDI Cabling Channel Data
		Prefs.Reader.Writer editor = prefs.edit();

		editor.putInt("midiInCabDefault", NoteKey.anyValue);
		editor.putInt("midiOutCabDefault", NoteKey.defaultTick);

		if (DeviceSupport.isModeZeroOneOrThree()) {
			editor.putInt("midiChSelSynthTrack", EmulatorCore.sweepChannel.tick);
			editor.putInt("midiInCabSelSynthTrack", EmulatorCore.sweepChannel.channel);
			editor.putInt("midiOutCabSelSynthTrack", EmulatorCore.sweepChannel.note);

			NoteKey[] synthArray = EmulatorCore.pulseChannels;

			final int synthCount = EmulatorCore.lineCount;

			// Per-track keys carry the loop index, e.g. midiChSynthTrack_0. The loop runs
			// EmulatorCore.lineCount times, so pulseChannels must hold at least that many entries;
			// the drum loop below likewise needs pageSize entries in waveChannels.
			for (int idx = 0; idx < synthCount; idx++) {
				editor.putInt("midiChSynthTrack_" + idx, synthArray[idx].tick);
				editor.putInt("midiInCabSynthTrack_" + idx, synthArray[idx].channel);
				editor.putInt("midiOutCabSynthTrack_" + idx, synthArray[idx].note);
			}
		}

		if (DeviceSupport.isModeZeroTwoOrThree()) {
			editor.putInt("midiChSelDrumTrack", EmulatorCore.lengthChannel.tick);
			editor.putInt("midiInCabSelDrumTrack", EmulatorCore.lengthChannel.channel);
			editor.putInt("midiOutCabSelDrumTrack", EmulatorCore.lengthChannel.note);

			NoteKey[] drumArray = EmulatorCore.waveChannels;

			final int drumCount = EmulatorCore.pageSize;

			for (int idx = 0; idx < drumCount; idx++) {
				editor.putInt("midiChDrumTrack_" + idx, drumArray[idx].tick);
				editor.putInt("midiInCabDrumTrack_" + idx, drumArray[idx].channel);
				editor.putInt("midiOutCabDrumTrack_" + idx, drumArray[idx].note);
			}
		}

		editor.putInt("midiChGlobal", EmulatorCore.mixChannel.tick);
		editor.putInt("midiInCabGlobal", EmulatorCore.mixChannel.channel);
		editor.putInt("midiOutCabGlobal", EmulatorCore.mixChannel.note);

		// MIDI Routing Data
		editor.putInt("midiNoteData", EmulatorCore.controlC);
		editor.putInt("midiCtrlData", EmulatorCore.controlA);
		if (DeviceSupport.isModeZeroPrimary()) { editor.putInt("midiPrgChangeData", EmulatorCore.controlB); }
		editor.putInt("midiClockData", EmulatorCore.controlD);
		editor.putInt("midiStartStopContData", EmulatorCore.controlE);
		editor.putBoolean("midiLatencyComp", EmulatorCore.interpolate);

		if (DeviceSupport.isModeZeroTwoOrThree()) {
			editor.putBoolean("processSmpMidiInVelocity", EmulatorCore.stereo);
		}

		if (DeviceSupport.isModeZeroOneOrThree()) {
			editor.putBoolean("processSynMidiInVelocity", EmulatorCore.filtered);
		}

		editor.putInt("midiNoteTranspose", EmulatorCore.mixMode);

		// Controller-Mapping
		editor.putString("globalMidiCcMappings", MidiParamTables.mixerParamMap.serialize());  // always available
		editor.putString("globalMidiKeyMappings", MidiParamTables.triggerParamMap.serialize());  // always available

		if (DeviceSupport.isModeZeroTwoOrThree()) {
			editor.putString("drumMidiCcMappings", MidiParamTables.sampleParamMap.serialize());
		}

		if (DeviceSupport.isModeZeroOneOrThree()) {
			editor.putString("synthMidiCcMappings", MidiParamTables.synthParamMap.serialize());
		}

		// Commit all MIDI-Relevant Prefs
		editor.apply();
	}



	// --------------------------------------------- Inner Classes ---------------------------------------------



	public static class NoteMap {
		/**
		 * Each table holds ten note numbers (firstNote to tenthNote) and twenty-two controller
		 * numbers (controllerA to controllerF, controlStart to controlSixteenth), filled in by the
		 * constructor index.
		 */
		int firstNote;
		int secondNote;
		int thirdNote;
		int fourthNote;
		int fifthNote;
		int sixthNote;
		int seventhNote;
		int eighthNote;
		int ninthNote;
		int tenthNote;
		int controllerA;
		int controllerB;
		int controllerC;
		int controllerD;
		int controllerE;
		int controllerF;
		int controlStart;
		int controlNext;
		int controlThird;
		int controlFourth;
		int controlFifth;
		int controlSixth;
		int controlSeventh;
		int controlEighth;
		int controlNinth;
		int controlTenth;
		int controlEleventh;
		int controlTwelfth;
		int controlThirteenth;
		int controlFourteenth;
		int controlFifteenth;
		int controlSixteenth;

		NoteMap(int index) {
			// Indexes 0 and 1 differ only in the notes and controllerA to controllerF, and share
			// every control value; index 2 has its own values throughout. Any other index matches
			// no case and leaves every field at 0.
			switch (index) {
				case 0: {
					firstNote = 17;
					secondNote = 18;
					thirdNote = 19;
					fourthNote = 20;
					fifthNote = 21;
					sixthNote = 22;
					seventhNote = 23;
					eighthNote = 24;
					ninthNote = 25;
					tenthNote = 26;

					controllerA = 2;
					controllerB = 3;
					controllerC = 4;
					controllerD = 5;
					controllerE = 6;
					controllerF = 13;
					controlStart = 115;
					controlNext = 116;
					controlThird = 117;
					controlFourth = 119;
					controlFifth = 120;
					controlSixth = 121;
					controlSeventh = 124;
					controlEighth = 125;
					controlNinth = 126;
					controlTenth = 127;
					controlEleventh = 113;
					controlTwelfth = 118;
					controlThirteenth = 122;
					controlFourteenth = 114;
					controlFifteenth = 123;
					controlSixteenth = 128;

					break;
				}
				case 1: {
					firstNote = 42;
					secondNote = 43;
					thirdNote = 44;
					fourthNote = 45;
					fifthNote = 46;
					sixthNote = 47;
					seventhNote = 48;
					eighthNote = 49;
					ninthNote = 50;
					tenthNote = 51;

					controllerA = 51;
					controllerB = 52;
					controllerC = 53;
					controllerD = 54;
					controllerE = 55;
					controllerF = 65;
					controlStart = 115;
					controlNext = 116;
					controlThird = 117;
					controlFourth = 119;
					controlFifth = 120;
					controlSixth = 121;
					controlSeventh = 124;
					controlEighth = 125;
					controlNinth = 126;
					controlTenth = 127;
					controlEleventh = 113;
					controlTwelfth = 118;
					controlThirteenth = 122;
					controlFourteenth = 114;
					controlFifteenth = 123;
					controlSixteenth = 128;
					break;
				}
				case 2: {
					firstNote = 2;
					secondNote = 3;
					thirdNote = 4;
					fourthNote = 5;
					fifthNote = 6;
					sixthNote = 7;
					seventhNote = 8;
					eighthNote = 9;
					ninthNote = 10;
					tenthNote = 11;

					controllerA = 2;
					controllerB = 3;
					controllerC = 4;
					controllerD = 5;
					controllerE = 6;
					controllerF = 7;
					controlStart = 58;
					controlNext = 59;
					controlThird = 60;
					controlFourth = 62;
					controlFifth = 63;
					controlSixth = 64;
					controlSeventh = 67;
					controlEighth = 68;
					controlNinth = 69;
					controlTenth = 70;
					controlEleventh = 56;
					controlTwelfth = 61;
					controlThirteenth = 65;
					controlFourteenth = 57;
					controlFifteenth = 66;
					controlSixteenth = 76;
					break;
				}
			}
		}
	}
}
