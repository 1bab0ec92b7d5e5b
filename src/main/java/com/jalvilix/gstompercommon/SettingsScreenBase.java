/*
 * Builds and drives a tabbed settings dialog, along with several MIDI routing and mapping dialogs,
 * for an Android screen. showSettingsDialog inflates the layout and registers eight tabs when the
 * dialog shows. Each tab's controls are bound only the first time that tab is selected, and every
 * control handler writes a static runtime field, a preference through a Prefs writer, or both. The
 * route, channel-list, sound-list and sound dialogs are each guarded by a field that stays set
 * while that dialog is open. MIDI learning is passed to abstract subclass hooks, which report back
 * through MidiRouteHandler or SlotHandler; on dismiss, the dialog either checks for a needed
 * restart or calls applyScreenOn.
 */
package com.jalvilix.gstompercommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.AbsHorizontalSeekBar;
import com.jalvilix.android.common.seekbar.AbsVerticalSeekBar;
import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.android.common.xypad.AbsXyPad;
import com.jalvilix.audio.AudioTrackOutput;

import app.device.LocationPermissionHelper;
import app.device.MidiDeviceManager;
import app.ui.ConfirmCallback;
import app.display.AppSettings;
import app.display.BackgroundCache;
import app.display.BluetoothUtils;
import app.display.DeviceFeatures;
import app.display.DeviceInfo;
import app.display.MainHandler;
import app.display.Prefs;
import app.display.ProgressDialogHelper;
import app.display.ScreenMetrics;
import app.display.SkinLoader;
import app.display.StorageUtils;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.filebrowser.FileBrowserDialog;
import app.fileio.SampleFileHelper;
import ui.list.LabelViews;
import app.util.RoundingUtils;
import midi.DeviceEntry;
import midi.FeatureFlags;
import app.midi.ChannelMap;
import app.midi.MidiParamTables;
import app.midi.NoteKey;
import sampler.PitchUtil;
import prefs.PreferenceChecker;
import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import schemes.Scheme;
import schemes.SchemeRegistry;
import app.touch.BaseScreen;
import app.sequencer.EmulatorCore;
import app.sequencer.FixedPoint;
import timing.ClickThrottle;
import timer.RepeatTimer;
import timer.TimerCallback;
import app.sequencer2.MidiSetup;
import usb.midi.UsbMidiManager;
import app.audio.util.DeviceSupport;
import app.audio.util.NumberFormats;
import app.audio.SynthSource;
import app.audio.SynthAudioSource;
import listener.SeekBarListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses supply the abstract hooks at the end of the class. They start or stop live visual
 * feedback, begin MIDI or sound learning, and update routing state. Everything else here reads and
 * writes shared static fields and the default preferences.
 */
public abstract class SettingsScreenBase extends BaseCommonScreen {

    // last selected tab of the settings dialog
    static String currentTab;

    /**
     * Label arrays for spinners, built lazily. Each getter fills its array on the first call and
     * returns the same array afterwards, so counts read at that moment stay fixed for this
     * object's lifetime.
     */
    String[] midiChannelItems;
    String[] midiInCabItems;
    String[] synthSlotItems;
    String[] midiOutCabItems;
    String[] drumChannelItems;
    String[] sequencerTrackItems;
    String[] synthTrackItems;

    // ignores the selection event caused by the initial spinner setup
    boolean skipSpinnerEvent = false;
    Scheme initialScheme = null;  // color scheme set when entering settings dialog
    // dialogs
    Dialog settingsDialog = null;
    /**
     * Each dialog field here is non-null while its dialog is open. The matching show method
     * returns at once when the field is set, so a second call cannot open another copy; a dismiss
     * or cancel listener clears it.
     */
    Dialog routeDialog = null;
    Dialog channelDialog = null;
    Dialog soundDialog = null;
    Dialog soundListDialog = null;
    /**
     * Timer that rebuilds the MIDI device rows about once a second. startLayoutRefresh replaces it
     * and cancelLayoutTimer stops it.
     */
    RepeatTimer layoutRefreshTimer = null;
    /**
     * Row count from the last rebuildTrackRows pass. The value -1 means no rows are known, which
     * forces the next pass to inflate rows from scratch.
     */
    int lastTrackCount = -1;
    /**
     * The Bluetooth panel, kept so setProgressVisible can reach its search button and progress
     * view. It is cleared when the settings dialog is dismissed.
     */
    View progressRoot = null;
    /**
     * Created on the first Bluetooth search click, and stopped and released when the settings
     * dialog is dismissed. Permission and activity-result callbacks are forwarded to it while it
     * exists.
     */
    LocationPermissionHelper permissionHelper = null;
    /**
     * Timer that repaints the elapsed-seconds label on the audio tab; see startLabelRefresh.
     */
    RepeatTimer labelRefreshTimer = null;

    /**
     * Passes null as the second argument of the BaseCommonScreen constructor and keeps the given
     * progress helper in the inherited progressDrawer field.
     */
    public SettingsScreenBase(BaseActivity activity, ProgressDialogHelper progressDrawer) {
        super(activity, null);
        this.progressDrawer = progressDrawer;
    }

    /**
     * Fills the info tab with device facts and wires the two click targets that reveal the
     * processing and graphics spinners. The three option arrays here are handed to those listeners
     * and are also used to render the current state.
     */
    private void fillDeviceInfo(final View rootView, final Prefs.Reader prefs) {
        // Options for the processing choice: index 0 is automatic, index 1 the hardware label,
        // index 2 the software label.
        final String[] values = new String[3];

        values[0] = "Automatic (recommended)";

        final Resources resources = this.getResources();

        // Quality options are ordered so that a tier value t sits at index t + 1, with -1 meaning
        // automatic; the tier lookup further down relies on this.
        final String[] qvalues = new String[] {"Automatic (recommended)", "0 : x-high", "1 : high", "2 : medium", "3 : low"};

        String cacheMode = "normal";

        final String[] cvalues = new String[] {"Automatic (recommended)", "normal", "eco"};

        final int hardwareLabel = StringIds.U2;

        values[1] = resources.getString(hardwareLabel);

        final int softwareLabel = StringIds.E5;

        values[2] = resources.getString(softwareLabel);

        final View userProcessing = rootView.findViewById(ViewIds.vx);

        userProcessing.setOnClickListener(new SpinnerRevealClickListener(this, rootView, values, prefs, userProcessing));

        final View userQuality = rootView.findViewById(ViewIds.uk);

        userQuality.setVisibility(View.VISIBLE);

        userQuality.setOnClickListener(new GraphicsSpinnerRevealClickListener(this, rootView, qvalues, prefs, cvalues, userQuality));

        ((TextView)rootView.findViewById(ViewIds.vt)).setText(Build.MANUFACTURER + " " + Build.MODEL);
        ((TextView)rootView.findViewById(ViewIds.pt)).setText(String.valueOf(Runtime.getRuntime().availableProcessors()));
        ((TextView)rootView.findViewById(ViewIds.qt)).setText(String.valueOf((int)(DeviceInfo.getCpuMaxGhz() * 1000f + 0.5f)) + "Mhz");
        ((TextView)rootView.findViewById(ViewIds.rt)).setText(String.valueOf(DeviceInfo.getPerformanceScore()));
        ((TextView)rootView.findViewById(ViewIds.gt)).setText(Build.VERSION.RELEASE);
        ((TextView)rootView.findViewById(ViewIds.Tu)).setText(String.valueOf(AppSettings.launchCount) + "\u200AMB (max per app)");
        ((TextView)rootView.findViewById(ViewIds.Ow)).setText(String.valueOf(RoundingUtils.roundFloat(ScreenMetrics.diagonalInches, 2)) + "\"");
        ((TextView)rootView.findViewById(ViewIds.Nw)).setText(String.valueOf(ScreenMetrics.screenWidth) + "x" + String.valueOf(ScreenMetrics.screenHeight));

        TextView val = (TextView)rootView.findViewById(ViewIds.vu);

        // Shows the software label when hardware acceleration is off and the hardware label
        // otherwise.
        String doff = resources.getString(!AppSettings.isHardwareAccelerated() ? softwareLabel : hardwareLabel);

        // An active session takes precedence: the label is marked locked even when a theme
        // override is also set.
        if(AppSettings.isSessionActive()) {
            doff = doff + " (locked)";
        } else if(AppSettings.getThemeMode() != 0) {
            doff = doff + " (manual override)";
        }

        val.setText(doff);

        TextView val2 = (TextView)rootView.findViewById(ViewIds.xu);

        // Maps the tier to its label by offset. For example, dirTier 2 gives index 3, the "2 :
        // medium" entry, and -1 gives the automatic entry.
        String doff2 = qvalues[SkinLoader.dirTier + 1];

        // A forcedTier of -1 means no override is stored, so the suffix appears only for a forced
        // tier.
        val2.setText(SkinLoader.forcedTier != -1 ? doff2 + " (manual override)" : doff2);

        TextView val3 = (TextView)rootView.findViewById(ViewIds.wu);

        // The shown cache mode is derived rather than read: eco when SkinLoader reports sampling,
        // normal otherwise. The automatic entry of cvalues is not shown here.
        if(SkinLoader.hasSampling()) {
            cacheMode = "eco";
        }

        // Same override convention as the tier: sampleMode -1 means automatic, and any other value
        // is marked as a manual choice.
        val3.setText(SkinLoader.sampleMode != -1 ? cacheMode + " (manual override)" : cacheMode);
    }

    /**
     * Binds a pair of radio buttons to MidiSetup.globalEnabled, where the first means true and the
     * second false. Each click updates the flag before persisting it, so the running app and the
     * stored preference agree.
     */
    private void bindTouchMoveOptions(final View rootView, final Prefs.Reader prefs) {
        final boolean ts_drp = MidiSetup.globalEnabled;

        RadioButton tr_tsdrp = (RadioButton)rootView.findViewById(ViewIds.hn);
        RadioButton tr_tmdrp = (RadioButton)rootView.findViewById(ViewIds.Wm);

        // The two buttons get opposite states from the current flag, so exactly one is checked
        // when the tab opens.
        tr_tsdrp.setChecked(ts_drp);
        tr_tmdrp.setChecked(!ts_drp);

        tr_tsdrp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MidiSetup.globalEnabled = true;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("tonalGridSingleNoteTouchMoveDrp", MidiSetup.globalEnabled);

                writer.apply();
            }
        });

        tr_tmdrp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MidiSetup.globalEnabled = false;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("tonalGridSingleNoteTouchMoveDrp", MidiSetup.globalEnabled);

                writer.apply();
            }
        });
    }

    /**
     * Binds two checkboxes whose handlers change live static flags at once and persist them, with
     * no restart needed.
     */
    private void bindFaderOptions(final View rootView, final Prefs.Reader prefs) {
        // fader options
        CompoundButton enable1 = (CheckBox)rootView.findViewById(ViewIds.Qe);

        enable1.setChecked(AbsVerticalSeekBar.invertedTouch);

        enable1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One preference drives three flags together, so vertical seek bars, horizontal
                // seek bars and the XY pad switch as a group. Changing only one of them would
                // leave it out of step with the stored value.
                AbsVerticalSeekBar.invertedTouch = isChecked;
                AbsHorizontalSeekBar.invertedTouch = isChecked;
                AbsXyPad.swapAxes = isChecked;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("fadersRelativeTouchPos", isChecked);

                writer.apply();
            }
        });

        CompoundButton enable2 = (CheckBox)rootView.findViewById(ViewIds.Me);

        // Reflects MidiSetup.drumEnabled and stores it under clickTrkPdModeNavi when toggled.
        enable2.setChecked(MidiSetup.drumEnabled);

        enable2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MidiSetup.drumEnabled = isChecked;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("clickTrkPdModeNavi", isChecked);

                writer.apply();
            }
        });
    }

    /**
     * Nulling the field after cancel makes a second call a no-op and lets startLabelRefresh
     * replace the timer safely.
     */
    private void cancelLabelTimer() {
        if(labelRefreshTimer != null) {
            labelRefreshTimer.cancel();

            labelRefreshTimer = null;
        }
    }

    /**
     * Same pattern as cancelLabelTimer, for the device-row timer.
     */
    private void cancelLayoutTimer() {
        if(layoutRefreshTimer != null) {
            layoutRefreshTimer.cancel();

            layoutRefreshTimer = null;
        }
    }

    /**
     * Builds the slider label from a percentage; for example, 25 gives "From 25% to 100% (max)
     * output level".
     */
    static String formatOutputLevelLabel(int percent) {
        return "From " + String.valueOf(percent) + "% to 100% (max) output level";
    }

    /**
     * Builds 18 labels once: indices 0 and 1 are two fixed strings, and indices 2 to 17 describe
     * values 0 to 15. toMidiInCabIndex and spinnerToMidiInCab map stored values onto this layout
     * (-2 to 0, -1 to 1, n to n + 2), so value 3 shows at index 5.
     */
    private String[] getMidiInCabItems() {
        if(midiInCabItems == null) {
            midiInCabItems = new String[] {
                    this.getResources().getString(StringIds.Z5),
                    this.getResources().getString(StringIds.W),
                    getDescription(0),
                    getDescription(1),
                    getDescription(2),
                    getDescription(3),
                    getDescription(4),
                    getDescription(5),
                    getDescription(6),
                    getDescription(7),
                    getDescription(8),
                    getDescription(9),
                    getDescription(10),
                    getDescription(11),
                    getDescription(12),
                    getDescription(13),
                    getDescription(14),
                    getDescription(15)
            };
        }

        return midiInCabItems;
    }

    /**
     * Like getMidiInCabItems but with only one fixed entry, giving 17 labels in all.
     * toMidiOutCabIndex maps -2 to 0 and n to n + 1, so value 3 shows at index 4; a stored -1 also
     * lands on index 0 through the n + 1 rule.
     */
    private String[] getMidiOutCabItems() {
        if(midiOutCabItems == null) {
            midiOutCabItems = new String[] {
                    this.getResources().getString(StringIds.Z5),
                    getDescription(0),
                    getDescription(1),
                    getDescription(2),
                    getDescription(3),
                    getDescription(4),
                    getDescription(5),
                    getDescription(6),
                    getDescription(7),
                    getDescription(8),
                    getDescription(9),
                    getDescription(10),
                    getDescription(11),
                    getDescription(12),
                    getDescription(13),
                    getDescription(14),
                    getDescription(15)
            };
        }

        return midiOutCabItems;
    }

    /**
     * One entry per sequencer track, plus a leading entry at index 0. Index i > 0 holds
     * getCaption(i - 1), so list positions map to track indices by subtracting one. Position 0
     * gives -1, which getRoute and getRouteName treat as the selected-track route.
     */
    private String[] getSequencerTrackItems() {
        if(sequencerTrackItems == null) {
            final Resources resources = getResources();
            // Read once, when the array is first built; a later change to EmulatorCore.pageSize
            // does not resize the cached array.
            final int nrOfTracks = EmulatorCore.pageSize;

            sequencerTrackItems = new String[nrOfTracks + 1];

            sequencerTrackItems[0] = resources.getString(StringIds.H8);

            for(int i = 1; i < sequencerTrackItems.length; i++) {
                sequencerTrackItems[i] = getCaption(i-1);
            }
        }

        return sequencerTrackItems;
    }

    /**
     * Same 18-entry layout as the in-cab list, used by the route dialog's first spinner.
     * toChannelIndex and spinnerToChannel convert between it and stored values.
     */
    private String[] getMidiChannelItems() {
        if(midiChannelItems == null) {
            midiChannelItems = new String[] {
                    this.getResources().getString(StringIds.Z5),
                    this.getResources().getString(StringIds.W),

                    getDescription(0),
                    getDescription(1),
                    getDescription(2),
                    getDescription(3),
                    getDescription(4),
                    getDescription(5),
                    getDescription(6),
                    getDescription(7),
                    getDescription(8),
                    getDescription(9),
                    getDescription(10),
                    getDescription(11),
                    getDescription(12),
                    getDescription(13),
                    getDescription(14),
                    getDescription(15)
            };
        }

        return midiChannelItems;
    }

    /**
     * Formats a slot number as a three-digit string inside a resource string; a negative slot
     * returns a fixed string instead. Channel types 1 and 4 also get a note name: slot 60 gives
     * "060" plus PitchUtil.midiToNoteName(60).
     */
    static String formatSlotLabel(int slotIndex, int channelType, Resources resources) {
        if(slotIndex < 0) {
            return resources.getString(StringIds.D5);
        }

        String val;

        // Manual zero padding: 7 becomes "007", 42 becomes "042", and values of 100 or more are
        // used as they are.
        if(slotIndex < 10) {
            val = "00" + String.valueOf(slotIndex);
        } else if(slotIndex < 100) {
            val = "0" + String.valueOf(slotIndex);
        } else {
            val = String.valueOf(slotIndex);
        }

        if(channelType == 1 || channelType == 4) {
            return resources.getString(StringIds.R4, val, PitchUtil.midiToNoteName(slotIndex));
        }

        return resources.getString(StringIds.C0, val);
    }

    /**
     * Builds 19 labels: index 0 is rebuilt on every call, indices 1 and 2 are fixed strings, and
     * indices 3 to 18 describe values 0 to 15. toDrumIndex and spinnerToDrumIndex use this layout:
     * -3 to 0, -2 to 1, -1 to 2, n to n + 3.
     */
    private String[] getSynthSlotItems() {
        if(synthSlotItems == null) {
            synthSlotItems = new String[] {
                    null,
                    this.getResources().getString(StringIds.Z5),
                    this.getResources().getString(StringIds.W),

                    getDescription(0),
                    getDescription(1),
                    getDescription(2),
                    getDescription(3),
                    getDescription(4),
                    getDescription(5),
                    getDescription(6),
                    getDescription(7),
                    getDescription(8),
                    getDescription(9),
                    getDescription(10),
                    getDescription(11),
                    getDescription(12),
                    getDescription(13),
                    getDescription(14),
                    getDescription(15)
            };
        }

        // Refreshed on every call, even when the array is cached, so the entry for -3 names the
        // current in-cab default from NoteKey.anyValue. A default changed on the MIDI tab
        // therefore shows up the next time a route dialog opens.
        synthSlotItems[0] = this.getResources().getString(
                StringIds.Q9,
                getMidiInCabItems()[toMidiInCabIndex(NoteKey.anyValue)]
        );

        return synthSlotItems;
    }

    /**
     * Selects the parameter map for channel types 0 to 4; any other type gives null.
     * setRouteNames, showSoundPicker and showSoundDialog use the result directly, so callers pass
     * only these types.
     */
    static ChannelMap getSoundList(int channelType) {
        switch (channelType) {
            case 0:
                return MidiParamTables.mixerParamMap;

            case 1:
                return MidiParamTables.triggerParamMap;

            case 2:
                return MidiParamTables.sampleParamMap;

            case 3:
                return MidiParamTables.synthParamMap;

            case 4:
                return MidiParamTables.drumParamMap;
        }

        return null;
    }

    /**
     * Shows a MIDI device in a list row. The first line is its name in bold. The second line is
     * one of four strings, chosen by whether the device has output ports, a receiver, both or
     * neither.
     */
    private void bindTrackRow(DeviceEntry track, TextView line1, TextView line2) {
        line1.setText(track.getName());

        final Typeface tf = line1.getTypeface();

        // getTypeface can return null; setTypeface(null, BOLD) then selects the default family in
        // bold.
        if(tf == null) {
            line1.setTypeface(null, Typeface.BOLD);
        } else {
            // Skips the call when the face is already bold, which matters because the refresh
            // timer rebinds these rows about once a second.
            if(!tf.isBold()) {
                line1.setTypeface(tf, Typeface.BOLD);
            }
        }

        final boolean omni_in = track.hasOutputPorts();
        final boolean omni_out = track.hasReceiver();

        if(omni_in && omni_out) {
            line2.setText(getResources().getString(StringIds.f2));
        } else if(omni_in) {
            line2.setText(getResources().getString(StringIds.e2));
        } else if(omni_out) {
            line2.setText(getResources().getString(StringIds.g2));
        } else {
            line2.setText(getResources().getString(StringIds.Z5));
        }
    }

    /**
     * Channel types 1 and 4 share one set of strings throughout this class, matching the note-name
     * branch of formatSlotLabel; all other types use the second set.
     */
    static int trackTitleRes(int channelType) {
        if(channelType == 1 || channelType == 4) {
            return StringIds.S4;
        }

        return StringIds.D0;
    }

    /**
     * Labels one slot of the sound dialog's spinner: the padded slot text, followed by " - " and
     * the linked sound's name when map.getNote finds one. An index of -1 returns only the fixed
     * text from formatSlotLabel's negative branch.
     */
    static String formatSoundItem(int index, ChannelMap map, int channelType, Resources resources) {
        final String slot_txt = formatSlotLabel(index, channelType, resources);

        if(index == -1) {
            return slot_txt;
        }

        // getNote returns -1 when nothing is linked to this slot, which leaves only the slot text.
        final int sei = map.getNote(index);

        if(sei != -1) {
            return slot_txt + " - " + map.getName(sei);
        }

        return slot_txt;
    }

    static int soundDialogTitleRes(int channelType) {
        if(channelType == 1 || channelType == 4) {
            return StringIds.T4;
        }

        return StringIds.E0;
    }

    static int soundDialogHintRes(int channelType) {
        if(channelType == 1 || channelType == 4) {
            return StringIds.U4;
        }

        return StringIds.F0;
    }

    /**
     * Title for the sound picker per channel type. Other types get 0, which is not a string id, so
     * showSoundPicker is called only with types 0 to 4.
     */
    static int midiSectionTitleRes(int channelType) {
        switch (channelType) {
            case 0:
                return StringIds.a3;

            case 1:
                return StringIds.b3;

            case 2:
                return StringIds.S8;

            case 3:
                return StringIds.r9;

            case 4:
                return StringIds.d3;
        }

        return 0;
    }

    /**
     * Builds 18 labels: index 0 is rebuilt on each call, index 1 is a fixed string, and indices 2
     * to 17 describe values 0 to 15. toSynthIndex and spinnerToSynthIndex use this layout: -3 to
     * 0, -2 to 1, n to n + 2.
     */
    private String[] getDrumChannelItems() {
        if(drumChannelItems == null) {
            drumChannelItems = new String[] {
                    null,
                    this.getResources().getString(StringIds.Z5),

                    getDescription(0),
                    getDescription(1),
                    getDescription(2),
                    getDescription(3),
                    getDescription(4),
                    getDescription(5),
                    getDescription(6),
                    getDescription(7),
                    getDescription(8),
                    getDescription(9),
                    getDescription(10),
                    getDescription(11),
                    getDescription(12),
                    getDescription(13),
                    getDescription(14),
                    getDescription(15)
            };
        }

        // Rebuilt on every call so the entry for -3 names the current out-cab default held in
        // NoteKey.defaultTick.
        drumChannelItems[0] = this.getResources().getString(
                StringIds.Q9,
                getMidiOutCabItems()[toMidiOutCabIndex(NoteKey.defaultTick)]
        );

        return drumChannelItems;
    }

    /**
     * Mirror of getSequencerTrackItems for synth tracks, sized from EmulatorCore.lineCount and
     * labelled by getLabelText, again with index 0 standing for track index -1.
     */
    private String[] getSynthTrackItems() {
        if(synthTrackItems == null) {
            final Resources resources = getResources();
            final int nrOfTracks = EmulatorCore.lineCount;

            synthTrackItems = new String[nrOfTracks + 1];

            synthTrackItems[0] = resources.getString(StringIds.I8);

            for(int i = 1; i < synthTrackItems.length; i++) {
                synthTrackItems[i] = getLabelText(i-1);
            }
        }

        return synthTrackItems;
    }

    /**
     * Fills the latency spinner with a list that depends on the stored audio system and the device
     * score, and converts between list positions and stored levels -2 to 1. It runs again after
     * the audio system changes, so it rebuilds the adapter each time.
     */
    private void bindLatencySpinner(final View rootView, final Prefs.Reader prefs) {
        final Resources resources = this.getResources();

        final int audio_system = prefs.getInt("audioSystem", AudioTrackOutput.performanceMode);

        // Systems 0 and 3 allow the lower levels, and a performance score of at least 9 adds the
        // lowest one. System 2 gets only a single fixed entry.
        final boolean android881 = (audio_system == 0 || audio_system == 3);
        final boolean android882 = android881 && DeviceInfo.getPerformanceScore() >= 9f;

        final boolean direct_mode = (audio_system != 2);

        final int storedLatency = prefs.getInt("audioLatencyLevel", AudioTrackOutput.latencyMode);

        if(direct_mode) {
            final String[] list;

            // Four, three or two entries. The selection handler and the initial selection below
            // must use this same order, so the top entry of each list maps to the lowest level
            // that list allows.
            if(android882) {
                list = new String[] {
                        resources.getString(StringIds.B4),
                        resources.getString(StringIds.M3),
                        resources.getString(StringIds.P3),
                        resources.getString(StringIds.G3)
                };
            } else if(android881) {
                list = new String[] {
                        resources.getString(StringIds.M3),
                        resources.getString(StringIds.P3),
                        resources.getString(StringIds.G3)
                };
            } else {
                list = new String[] {
                        resources.getString(StringIds.P3),
                        resources.getString(StringIds.G3)
                };
            }

            final Spinner chSpinner = (Spinner)rootView.findViewById(ViewIds.ir);

            // Re-enabled because an earlier pass through the system-2 branch may have disabled the
            // spinner.
            chSpinner.setEnabled(true);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            chSpinner.setAdapter(adapter);

            chSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                    final int latencyLevel;

                    // Position to level: with four entries, positions 0 to 3 give -2, -1, 0, 1;
                    // with three, positions 0 to 2 give -1, 0, 1; with two, positions 0 and 1 give
                    // 0 and 1. Unknown positions fall back to 0.
                    if(android882) {
                        switch(position) {
                            case 0:
                                latencyLevel = -2;
                                break;

                            case 1:
                                latencyLevel = -1;
                                break;

                            case 3:
                                latencyLevel = 1;
                                break;

                            case 2:
                            default:
                                latencyLevel = 0;

                                break;
                        }
                    } else if(android881) {
                        switch(position) {
                            case 0:
                                latencyLevel = -1;
                                break;

                            case 2:
                                latencyLevel = 1;
                                break;

                            case 1:
                            default:
                                latencyLevel = 0;

                                break;
                        }
                    } else {
                        switch(position) {
                            case 1:
                                latencyLevel = 1;
                                break;

                            case 0:
                            default:
                                latencyLevel = 0;

                                break;
                        }
                    }

                    // Reads the stored level fresh, so a write happens only on a real change; the
                    // captured storedLatency is just the fallback when the key is absent.
                    final int storedNow = prefs.getInt("audioLatencyLevel", storedLatency);

                    if(latencyLevel != storedNow) {
                        final Prefs.Reader.Writer writer = prefs.edit();

                        writer.putInt("audioLatencyLevel", latencyLevel);

                        writer.apply();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Level to position, the inverse of the handler. A stored level missing from the
            // current list falls to the middle default: for example, -2 on a three-entry list
            // selects position 1, and the handler then maps that position to level 0 and stores
            // it.
            if(android882) {
                switch(storedLatency) {
                    case -2:
                        chSpinner.setSelection(0);
                        break;

                    case -1:
                        chSpinner.setSelection(1);
                        break;

                    case 1:
                        chSpinner.setSelection(3);
                        break;

                    case 0:
                    default:
                        chSpinner.setSelection(2);

                        break;
                }
            } else if(android881) {
                switch(storedLatency) {
                    case -1:
                        chSpinner.setSelection(0);
                        break;

                    case 1:
                        chSpinner.setSelection(2);
                        break;

                    case 0:
                    default:
                        chSpinner.setSelection(1);

                        break;
                }
            } else {
                switch(storedLatency) {
                    case 1:
                        chSpinner.setSelection(1);
                        break;

                    case 0:
                    default:
                        chSpinner.setSelection(0);

                        break;
                }
            }
        } else {
            final String[] list = new String[] { resources.getString(StringIds.A3) };

            final Spinner chSpinner = (Spinner)rootView.findViewById(ViewIds.ir);

            // Removes the previous listener before swapping in the single-entry adapter. Otherwise
            // a stale handler could map position 0 through the old list, which with four entries
            // would write -2.
            chSpinner.setOnItemSelectedListener(null);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            chSpinner.setAdapter(adapter);

            chSpinner.setSelection(0);

            chSpinner.setEnabled(false);

            // System 2 offers only level 0, so any other stored level is reset to 0.
            final int storedNow = prefs.getInt("audioLatencyLevel", storedLatency);

            if(storedNow != 0) {
                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("audioLatencyLevel", 0);

                writer.apply();
            }
        }
    }

    /**
     * Binds the audio tab: latency list, sample-rate list, output-system list, modulation interval
     * list and the latency compensation slider, then starts the elapsed-seconds label refresh.
     * Each handler writes its preference only when the choice differs from what is stored.
     */
    private void bindAudioSettings(final View rootView, final Prefs.Reader prefs) {
        final Resources resources = this.getResources();

        bindLatencySpinner(rootView, prefs);

        // The two lowest rates are offered only when DeviceSupport.isModeThree() is false, giving
        // 8 entries instead of 6.
        final boolean white_noise = !DeviceSupport.isModeThree();

        final int storedRate = prefs.getInt("initSampleRate", AudioTrackOutput.outputSampleRate);
        final int ksr_native = PlaybackSessionBase.primaryEngine.getOutputRate();

        final String[] list = new String[white_noise ? 8 : 6];

        int i = 0;

        // Each label starts with the rate followed by "Hz", and the engine's current output rate
        // is tagged " (native)".
        list[i] = "96000Hz"; if(ksr_native == 96000) { list[i] += " (native)"; }; i++;
        list[i] = "88200Hz"; if(ksr_native == 88200) { list[i] += " (native)"; }; i++;
        list[i] = "64000Hz"; if(ksr_native == 64000) { list[i] += " (native)"; }; i++;
        list[i] = "48000Hz"; if(ksr_native == 48000) { list[i] += " (native)"; }; i++;
        list[i] = "44100Hz"; if(ksr_native == 44100) { list[i] += " (native)"; }; i++;
        list[i] = "32000Hz"; if(ksr_native == 32000) { list[i] += " (native)"; }; i++;

        if(white_noise) {
            list[i] = "22050Hz"; if(ksr_native == 22050) { list[i] += " (native)"; }; i++;
            list[i] = "18000Hz"; if(ksr_native == 18000) { list[i] += " (native)"; }; i++;
        }

        final Spinner chSpinner = (Spinner)rootView.findViewById(ViewIds.Hr);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        chSpinner.setAdapter(adapter);

        chSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                final String sr_proposal = list[position];
                // Parses the number before "Hz", which drops any suffix: "48000Hz (native)" gives
                // 48000.
                final int sr = Integer.parseInt(sr_proposal.substring(0, sr_proposal.indexOf("Hz")));

                final int storedNow = prefs.getInt("initSampleRate", storedRate);

                if(sr != storedNow) {
                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putInt("initSampleRate", sr);

                    writer.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Rate to position follows the list order. A stored rate not in the list, or one of the
        // low rates while they are hidden, leaves the selection untouched.
        if(storedRate == 96000) {
            chSpinner.setSelection(0);
        } else if(storedRate == 88200) {
            chSpinner.setSelection(1);
        } else if(storedRate == 64000) {
            chSpinner.setSelection(2);
        } else if(storedRate == 48000) {
            chSpinner.setSelection(3);
        } else if(storedRate == 44100) {
            chSpinner.setSelection(4);
        } else if(storedRate == 32000) {
            chSpinner.setSelection(5);
        } else if(storedRate == 22050 && white_noise) {
            chSpinner.setSelection(6);
        } else if(storedRate == 18000 && white_noise) {
            chSpinner.setSelection(7);
        }

        refreshLatencyControl(rootView);

        final SeekBar compensation = (SeekBar)rootView.findViewById(ViewIds.cp);
        final TextView lb_compLevel = (TextView)rootView.findViewById(ViewIds.Su);

        // The output-system list holds up to four entries in a fixed order: exclusive, deep
        // buffer, the always-present normal entry, then low latency. toSystemIndex and
        // toChannelPosition recompute the same slots from the same three flags.
        final boolean deep_allowed = AudioTrackOutput.deepBufferEnabled;
        final boolean exclusive_allowed = AudioTrackOutput.exclusiveMode;
        final boolean lowLatency_allowed = AudioTrackOutput.lowLatencyEnabled;

        // Counts entries as 1 for normal plus one per allowed option. With all three options
        // allowed there are 4 entries, and positions 0 to 3 hold exclusive, deep, normal and low
        // latency.
        int availableOutputs = deep_allowed ? 2 : 1;

        if(exclusive_allowed) {
            ++availableOutputs;
        }

        if(lowLatency_allowed) {
            ++availableOutputs;
        }

        final String[] entries = new String[availableOutputs];

        int k = 0;

        if(exclusive_allowed) {
            entries[k++] = resources.getString(StringIds.e0);
        }

        if(deep_allowed) {
            entries[k++] = resources.getString(StringIds.c0);
        }

        entries[k++] = resources.getString(StringIds.d0);

        if(lowLatency_allowed) {
            // No increment is needed here: low latency is the last slot, so k already points at
            // it.
            entries[k] = resources.getString(StringIds.g0);
        }

        // With only the normal entry there is nothing to choose, so the whole group is hidden.
        final boolean visible = availableOutputs > 1;

        rootView.findViewById(ViewIds.oh).setVisibility(visible ? View.VISIBLE : View.GONE);

        final int storedSystem = prefs.getInt("audioSystem", AudioTrackOutput.performanceMode);

        final Spinner systemSpinner = (Spinner) rootView.findViewById(ViewIds.jr);
        final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        systemSpinner.setAdapter(adapter2);
        systemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                final int audio_system = toSystemIndex(position);

                final int storedNow = prefs.getInt("audioSystem", storedSystem);

                if(audio_system != storedNow) {
                    // Systems 0, 2 and 3 are grouped. Moving to one of them from stored system 1
                    // also resets the latency compensation to 0 and updates its slider and label.
                    // Both branches rebind the latency list, because its options depend on the
                    // system.
                    final boolean level_compatibility = (audio_system == 0 || audio_system == 2 || audio_system == 3);

                    if(level_compatibility) {
                        final Prefs.Reader.Writer writer = prefs.edit();

                        writer.putInt("audioSystem", audio_system);

                        writer.apply();

                        bindLatencySpinner(rootView, prefs);

                        if(storedNow == 1) {
                            saveLatencyComp(0);

                            compensation.setProgress(0);

                            lb_compLevel.setText(NumberFormats.formatSigned(0) + "ms");
                        }
                    } else {
                        final Prefs.Reader.Writer writer = prefs.edit();

                        writer.putInt("audioSystem", audio_system);

                        writer.apply();

                        bindLatencySpinner(rootView, prefs);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // toChannelPosition turns the stored system number into a list position using the same
        // slot layout.
        systemSpinner.setSelection(toChannelPosition(storedSystem));

        // Interval positions 0 to 4 stand for the divisors 1, 4, 8, 16 and 32 of the sample rate.
        // A stored value outside these gets no initial selection and serves as the handler's
        // fallback.
        final int storedInterval = prefs.getInt("modApplyIntvLen", PlaybackSession.bufferSize);

        final String[] list2 = new String[] { "Highest (at Sample Rate)", "High (1/4 Sample Rate)", "Medium (1/8 Sample Rate)", "Low (1/16 Sample Rate)", "Lowest (1/32 Sample Rate)" };

        final Spinner intervalSpinner = (Spinner)rootView.findViewById(ViewIds.Ar);

        final ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list2);

        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        intervalSpinner.setAdapter(adapter3);

        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                int length;

                switch(position) {
                    case 0:
                        length = 1;
                        break;

                    case 1:
                        length = 4;
                        break;

                    case 2:
                        length = 8;
                        break;

                    case 3:
                        length = 16;
                        break;

                    case 4:
                        length = 32;
                        break;

                    // Keeps the stored value for any position outside the five listed, so nothing
                    // is written.
                    default:
                        length = storedInterval;

                        break;
                }

                final int storedNow = prefs.getInt("modApplyIntvLen", storedInterval);

                if(length != storedNow) {
                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putInt("modApplyIntvLen", length);

                    writer.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if(storedInterval == 1) {
            intervalSpinner.setSelection(0);
        } else if(storedInterval == 4) {
            intervalSpinner.setSelection(1);
        } else if(storedInterval == 8) {
            intervalSpinner.setSelection(2);
        } else if(storedInterval == 16) {
            intervalSpinner.setSelection(3);
        } else if(storedInterval == 32) {
            intervalSpinner.setSelection(4);
        }

        final TextView lb_latency = (TextView)rootView.findViewById(ViewIds.Eu);

        // Initial text for the elapsed-seconds label; startLabelRefresh then repaints it about
        // once a second while the dialog is open.
        lb_latency.setText(resources.getString(StringIds.H5, Integer.valueOf(PlaybackSessionBase.primaryEngine.getElapsedSeconds())));

        startLabelRefresh(lb_latency);

        ((TextView)rootView.findViewById(ViewIds.Du)).setText(String.valueOf(PlaybackSessionBase.primaryEngine.getPrecision()) + "bit, " + String.valueOf(PlaybackSessionBase.primaryEngine.getOutputRate()) + "Hz, " + ((PlaybackSessionBase.primaryEngine.getChannels() == 2) ? "Stereo" : "Mono"));
        ((TextView)rootView.findViewById(ViewIds.Dv)).setText(String.valueOf(PlaybackSessionBase.primaryEngine.getByteCount()) + "bit, " + String.valueOf(PlaybackSessionBase.primaryEngine.getOutputRate()) + "Hz, " + ((PlaybackSessionBase.primaryEngine.getChannels() == 2) ? "Stereo" : "Mono"));
    }

    /**
     * Two radio buttons for FileBrowserDialog.smallItemSize, the first meaning false and the
     * second true. Each click sets the field and persists it.
     */
    private void bindFileBrowserOptions(final View rootView, final Prefs.Reader prefs) {
        final boolean smallIcons = FileBrowserDialog.smallItemSize;

        RadioButton fb_mode1 = (RadioButton)rootView.findViewById(ViewIds.dn);
        RadioButton fb_mode2 = (RadioButton)rootView.findViewById(ViewIds.in);

        fb_mode1.setChecked(!smallIcons);
        fb_mode2.setChecked(smallIcons);

        fb_mode1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileBrowserDialog.smallItemSize = false;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("fileBrowserSmallItemSize", FileBrowserDialog.smallItemSize);

                writer.apply();
            }
        });

        fb_mode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileBrowserDialog.smallItemSize = true;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("fileBrowserSmallItemSize", FileBrowserDialog.smallItemSize);

                writer.apply();
            }
        });
    }

    /**
     * Binds the backup checkboxes. The second one is bound only outside the scoped-storage case,
     * matching bindBackupPanel, which hides its panel there.
     */
    private void bindBackupOptions(final View rootView, final Prefs.Reader prefs) {
        CompoundButton keepBackups = (CheckBox)rootView.findViewById(ViewIds.Ie);

        keepBackups.setChecked(SampleFileHelper.keepBackups);

        keepBackups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SampleFileHelper.keepBackups = isChecked;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("autoBackupFiles", isChecked);

                writer.apply();
            }
        });

        if(!StorageUtils.isScopedStorageEra) {
            // Toggles SampleFileHelper.verbose and stores it under allowNavOutOfUserFolders.
            CompoundButton verboseOperations = (CheckBox)rootView.findViewById(ViewIds.ze);

            verboseOperations.setChecked(SampleFileHelper.verbose);

            verboseOperations.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SampleFileHelper.verbose = isChecked;

                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putBoolean("allowNavOutOfUserFolders", isChecked);

                    writer.apply();
                }
            });
        }
    }

    // refresh latency value about once a second
    private void startLabelRefresh(final TextView label) {
        // Resources are captured once for the repaint runnable, which reads the elapsed seconds
        // fresh on each run.
        final Resources resources = this.getResources();

        final Runnable repaint = new Runnable() {
            @Override
            public void run() {
                label.setText(resources.getString(StringIds.H5, Integer.valueOf(PlaybackSessionBase.primaryEngine.getElapsedSeconds())));
            }
        };

        // Any earlier timer is stopped first, so rebinding does not leave two timers painting the
        // same label.
        cancelLabelTimer();

        labelRefreshTimer = new RepeatTimer(1000, 1, new TimerCallback() {
            int tc = 0;

            @Override
            public void onTimer() {
                // tc counts only ticks after settingsDialog is cleared, because of the
                // short-circuit. With the dialog gone, ticks 1 to 3 still repaint and the fourth
                // cancels the timer.
                if(settingsDialog == null && ++tc > 3) {
                    cancelLabelTimer();
                } else {
                    // View.post queues the repaint on the UI thread, so the text is set there
                    // whatever thread runs the timer callback.
                    label.post(repaint);
                }
            }
        }, true);
    }

    /**
     * Lists every registered color scheme and applies a selected scheme in full. Each of the
     * scheme's values goes to its live static holder and to the preferences in one writer,
     * committed by a single apply.
     */
    private void bindSchemeSpinner(final View rootView, final Prefs.Reader prefs) {
        final Spinner chSpinner = (Spinner)rootView.findViewById(ViewIds.tr);

        final Scheme[] schemes = SchemeRegistry.all();

        final String[] entries = new String[schemes.length];

        for(int i = 0; i < schemes.length; i++) {
            entries[i] = schemes[i].name;
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        chSpinner.setAdapter(adapter);

        chSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                // The first selection event after binding comes from the initial setSelection
                // below. Skipping it stops the act of opening the tab from rewriting every scheme
                // preference.
                if(skipSpinnerEvent) {
                    skipSpinnerEvent = false;

                    return;
                }

                final Scheme cs = schemes[position];

                final Prefs.Reader.Writer writer = prefs.edit();

                // The assignment inside the call updates SkinLoader.densityTier, which
                // isSchemeChanged compares against the scheme captured when the dialog opened.
                writer.putInt("designId:5", SkinLoader.densityTier = cs.designId);

                writer.putBoolean("invertedScheme:5", SkinLoader.useFilterPreset = cs.invertedScheme);

                if(cs.bgImagePath != null) {
                    BackgroundCache.setBackgroundPath(cs.bgImagePath);
                    writer.putString("bgImagePath:5", cs.bgImagePath);
                } else {
                    BackgroundCache.clear();
                    // A scheme without an image clears the cache and stores the literal "NULL"
                    // string rather than removing the key.
                    writer.putString("bgImagePath:5", "NULL");
                }

                BackgroundCache.setColorFilterColor(cs.bgFilterColorAdd);
                writer.putInt("bgFilterColorAdd:5", cs.bgFilterColorAdd);

                // The key arrays in SchemeRegistry are indexed in step with the scheme's color
                // arrays: 3 background colors, 3 sets of five button colors and 6 gradient colors.
                for(int i = 0; i < 3; i++) {
                    AppSettings.setBackgroundColor(i, cs.backgroundColors[i]);
                    writer.putInt(SchemeRegistry.BACKGROUND_KEYS[i], cs.backgroundColors[i]);
                }

                for(int i = 0; i < 3; i++) {
                    AppSettings.setButtonColors(
                            i,
                            cs.buttonFillColors[i],
                            cs.buttonBorderColors[i],
                            cs.buttonTextColors[i],
                            cs.buttonPressedColors[i],
                            cs.buttonDisabledColors[i]
                    );

                    writer.putInt(SchemeRegistry.BUTTON_FILL_KEYS[i], cs.buttonFillColors[i]);
                    writer.putInt(SchemeRegistry.BUTTON_BORDER_KEYS[i], cs.buttonBorderColors[i]);
                    writer.putInt(SchemeRegistry.BUTTON_TEXT_KEYS[i], cs.buttonTextColors[i]);
                    writer.putInt(SchemeRegistry.BUTTON_PRESSED_KEYS[i], cs.buttonPressedColors[i]);
                    writer.putInt(SchemeRegistry.BUTTON_DISABLED_KEYS[i], cs.buttonDisabledColors[i]);
                }

                for(int i = 0; i < 6; i++) {
                    AppSettings.setGradientColor(i, cs.gradientColors[i]);
                    writer.putInt(SchemeRegistry.GRADIENT_KEYS[i], cs.gradientColors[i]);
                }

                // The same alpha value is shared by the skin loader and the vertical seek bars.
                final int alpha = cs.fgAlpha;

                SkinLoader.alpha = alpha;
                AbsVerticalSeekBar.enabledAlpha = alpha;

                writer.putInt("fgAlpha:5", alpha);

                SkinLoader.setTintColor(cs.filterColorAdd);

                writer.putInt("filterColorAdd:5", cs.filterColorAdd);

                writer.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Set before setSelection so the resulting event is skipped. If initialScheme is not
        // found, the flag stays set and the spinner's first reported selection is skipped instead.
        skipSpinnerEvent = true;

        final int index = SchemeRegistry.indexOf(initialScheme);

        if(index != -1) {
            chSpinner.setSelection(index);
        }

        rootView.findViewById(ViewIds.fa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting position 0 goes through the normal handler, so the first registered
                // scheme is applied and stored like any user choice.
                chSpinner.setSelection(0);
            }
        });
    }

    /**
     * Binds the MIDI tab: the device list and its refresh timer, optional virtual-device and
     * Bluetooth controls, five MIDI-data spinners, velocity and latency checkboxes, transpose
     * buttons, default cable spinners, and the buttons that open the routing dialogs.
     */
    final void bindMidiSection(final View rootView, final Prefs.Reader prefs) {
        final Resources resources = this.getResources();

        // connected devices list
        final LinearLayout panel = (LinearLayout)rootView.findViewById(ViewIds.mi);

        // Reset to -1 so the first rebuild inflates fresh rows for this root view instead of
        // reusing children from a previous one.
        lastTrackCount = -1;

        rebuildTrackRows(panel);

        startLayoutRefresh(panel);

        if(DeviceFeatures.hasMidi(activity)) {
            CheckBox enable1 = (CheckBox)rootView.findViewById(ViewIds.Be);

            enable1.setChecked(FeatureFlags.virtualDevicesEnabled);

            enable1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assigns the static flag and stores it in one step, using the checkbox state
                    // after the click.
                    final boolean checked = FeatureFlags.virtualDevicesEnabled = ((CompoundButton)v).isChecked();

                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putBoolean("allowVirtualMidiDevices", checked);

                    writer.apply();
                }
            });
        }

        if(DeviceFeatures.hasMidi(activity) && BluetoothUtils.isBluetoothAvailable(activity)) {
            // Kept for setProgressVisible, which disables the search button while a search runs.
            progressRoot = rootView.findViewById(ViewIds.rh);

            // bluetooth support
            final Button searchBT = (Button)rootView.findViewById(ViewIds.I0);

            searchBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(permissionHelper == null) {
                        // Created once per dialog. Its location callback toggles the search
                        // progress, and the dismiss listener stops and drops it.
                        permissionHelper = new LocationPermissionHelper(activity) {
                            @Override
                            protected void onLocationResult(boolean searching) {
                                setProgressVisible(searching);
                            }
                        };
                    }

                    permissionHelper.checkAndStart();
                }
            });
        }

        rootView.findViewById(ViewIds.j5).setOnClickListener(new ActionClickListener(this, rootView, prefs));

        rootView.findViewById(ViewIds.xa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });

        // The five MIDI-data spinners share one encoding: stored bytes 0, 16, 1 and 17 sit at
        // positions 0, 1, 2 and 3, via byteToSpinnerIndex and spinnerToMidiData. Any other byte is
        // shown at position 0.
        byte val = EmulatorCore.controlC;

        String[] entries = getMidiDataOptions(true);

        Spinner chSpinner = (Spinner)rootView.findViewById(ViewIds.xr);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        chSpinner.setAdapter(adapter);

        chSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                final byte midiData = spinnerToMidiData(position);

                // Values without bit 0x10, namely 0 and 1, call updateMidiDataFlag before the new
                // value is stored. For example, position 2 yields 1, and 1 & 0x10 is 0, so the
                // hook runs.
                if((midiData & 0x10) != 0x10) {
                    updateMidiDataFlag();
                }

                EmulatorCore.controlC = midiData;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("midiNoteData", midiData);

                writer.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        chSpinner.setSelection(byteToSpinnerIndex(val));

        val = EmulatorCore.controlA;

        entries = getMidiDataOptions(true);

        Spinner ctrlSpinner = (Spinner)rootView.findViewById(ViewIds.vr);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);

        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ctrlSpinner.setAdapter(adapter2);

        ctrlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                final byte midiData = EmulatorCore.controlA = spinnerToMidiData(position);

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("midiCtrlData", midiData);

                writer.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ctrlSpinner.setSelection(byteToSpinnerIndex(val));

        if(DeviceSupport.isModeZeroPrimary() || DeviceSupport.isModeThreeOnly()) {
            rootView.findViewById(ViewIds.si).setVisibility(View.VISIBLE);

            val = EmulatorCore.controlB;

            entries = getMidiDataOptions(true);

            Spinner programChangeSpinner = (Spinner)rootView.findViewById(ViewIds.yr);

            ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);

            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            programChangeSpinner.setAdapter(adapter3);

            programChangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                    final byte midiData = EmulatorCore.controlB = spinnerToMidiData(position);

                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putInt("midiPrgChangeData", midiData);

                    writer.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            programChangeSpinner.setSelection(byteToSpinnerIndex(val));
        }

        val = EmulatorCore.controlD;

        // These two spinners are built without the fourth entry, so they offer positions 0 to 2
        // only.
        entries = getMidiDataOptions(false);

        Spinner chSpinner4 = (Spinner)rootView.findViewById(ViewIds.ur);

        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);

        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        chSpinner4.setAdapter(adapter4);

        chSpinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                final byte midiData = EmulatorCore.controlD = spinnerToMidiData(position);

                // The clock setting goes into EmulatorCore first; then the subclass is told, so it
                // can react and refresh routing before the preference is written.
                onClockChanged();
                refreshMidiRouting();

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("midiClockData", midiData);

                writer.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        chSpinner4.setSelection(byteToSpinnerIndex(val));

        val = EmulatorCore.controlE;

        entries = getMidiDataOptions(false);

        Spinner chSpinner5 = (Spinner)rootView.findViewById(ViewIds.zr);

        ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);

        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        chSpinner5.setAdapter(adapter5);

        chSpinner5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                final byte midiData = EmulatorCore.controlE = spinnerToMidiData(position);

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("midiStartStopContData", midiData);

                writer.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        chSpinner5.setSelection(byteToSpinnerIndex(val));

        // latency compensation switch
        CheckBox latencyComp = (CheckBox)rootView.findViewById(ViewIds.tf);

        latencyComp.setChecked(EmulatorCore.interpolate);

        latencyComp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean checked = EmulatorCore.interpolate = ((CompoundButton)v).isChecked();

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("midiLatencyComp", checked);

                writer.apply();
            }
        });

        // The velocity checkboxes appear only in the device modes that have the matching section;
        // bindMidiPanel frames the same panels under the same conditions.
        if(DeviceSupport.isModeZeroTwoOrThree()) {
            rootView.findViewById(ViewIds.ij).setVisibility(View.VISIBLE);

            CheckBox smpVelocityControl = (CheckBox)rootView.findViewById(ViewIds.Mf);

            smpVelocityControl.setChecked(EmulatorCore.stereo);

            smpVelocityControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean checked = EmulatorCore.stereo = ((CompoundButton)v).isChecked();

                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putBoolean("processSmpMidiInVelocity", checked);

                    writer.apply();
                }
            });
        }

        if(DeviceSupport.isModeZeroOneOrThree()) {
            rootView.findViewById(ViewIds.nj).setVisibility(View.VISIBLE);

            CheckBox synVelocityControl = (CheckBox)rootView.findViewById(ViewIds.Nf);

            synVelocityControl.setChecked(EmulatorCore.filtered);

            synVelocityControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean checked = EmulatorCore.filtered = ((CompoundButton)v).isChecked();

                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putBoolean("processSynMidiInVelocity", checked);

                    writer.apply();
                }
            });
        }

        final TextView txt = (TextView)rootView.findViewById(ViewIds.Xu);

        // The transpose value is kept in EmulatorCore.mixMode within -6 to 6. The three buttons
        // below step it down, step it up and reset it, and each one persists the value and updates
        // the label.
        txt.setText(resources.getString(StringIds.C5, NumberFormats.formatSigned(EmulatorCore.mixMode)));

        (rootView.findViewById(ViewIds.G5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int v2 = EmulatorCore.mixMode - 1;

                // Clamped at -6: at the limit the value stays -6 but is still written and shown
                // again.
                if(v2 < -6) {
                    v2 = -6;
                }

                EmulatorCore.mixMode = v2;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("midiNoteTranspose", v2);

                writer.apply();

                txt.setText(resources.getString(StringIds.C5, NumberFormats.formatSigned(v2)));
            }
        });

        (rootView.findViewById(ViewIds.I5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int v2 = EmulatorCore.mixMode + 1;

                // Clamped at +6, mirroring the decrement.
                if(v2 > 6) {
                    v2 = 6;
                }

                EmulatorCore.mixMode = v2;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("midiNoteTranspose", v2);

                writer.apply();

                txt.setText(resources.getString(StringIds.C5, NumberFormats.formatSigned(v2)));
            }
        });

        (rootView.findViewById(ViewIds.H5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmulatorCore.mixMode = 0;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("midiNoteTranspose", 0);

                writer.apply();

                txt.setText(resources.getString(StringIds.C5, NumberFormats.formatSigned(0)));
            }
        });

        final Spinner chSpinner7 = (Spinner)rootView.findViewById(ViewIds.nr);

        ArrayAdapter<String> adapter7 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, getMidiInCabItems());
        adapter7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chSpinner7.setAdapter(adapter7);
        // Positions follow getMidiInCabItems, and spinnerToMidiInCab inverts toMidiInCabIndex:
        // position 0 stores -2, position 1 stores -1 and position k stores k - 2.
        chSpinner7.setSelection(toMidiInCabIndex(NoteKey.anyValue));
        chSpinner7.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                NoteKey.anyValue = spinnerToMidiInCab(chSpinner7.getSelectedItemPosition());

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("midiInCabDefault", NoteKey.anyValue);

                writer.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final Spinner chSpinner8 = (Spinner)rootView.findViewById(ViewIds.or);

        ArrayAdapter<String> adapter8 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, getMidiOutCabItems());
        adapter8.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chSpinner8.setAdapter(adapter8);
        // Positions follow getMidiOutCabItems: position 0 stores -2 and position k stores k - 1.
        chSpinner8.setSelection(toMidiOutCabIndex(NoteKey.defaultTick));
        chSpinner8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                NoteKey.defaultTick = spinnerToMidiOutCab(chSpinner8.getSelectedItemPosition());

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putInt("midiOutCabDefault", NoteKey.defaultTick);

                writer.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        (rootView.findViewById(ViewIds.W3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the route dialog for the global route: channel type 0, track -1 and no
                // list to refresh afterwards.
                showRouteDialog(0, -1, null);
            }
        });

        (rootView.findViewById(ViewIds.V3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundPicker(0);
            }
        });

        (rootView.findViewById(ViewIds.X3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundPicker(1);
            }
        });

        // Each pair opens the track list for one channel type and the sound picker for a map. They
        // are wired only in the device modes that show the matching panels.
        if(DeviceSupport.isModeZeroOneOrThree()) {
            (rootView.findViewById(ViewIds.ac)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChannelDialog(2);
                }
            });

            (rootView.findViewById(ViewIds.Zb)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSoundPicker(3);
                }
            });
        }

        if(DeviceSupport.isModeZeroTwoOrThree()) {
            (rootView.findViewById(ViewIds.B1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChannelDialog(1);
                }
            });

            (rootView.findViewById(ViewIds.A1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSoundPicker(2);
                }
            });
        }
    }

    // midi devices list refresh
    private void startLayoutRefresh(final LinearLayout panel) {
        // Rebuilding on the UI thread keeps the list in step with devices that connect or
        // disconnect while the tab is visible.
        final Runnable repaint = new Runnable() {
            @Override
            public void run() {
                rebuildTrackRows(panel);
            }
        };

        cancelLayoutTimer();

        // Same lifetime as the label timer: it keeps running while the dialog is open and cancels
        // itself on the fourth tick after settingsDialog is cleared.
        layoutRefreshTimer = new RepeatTimer(1000, 1, new TimerCallback() {
            int tc = 0;

            @Override
            public void onTimer() {
                if(settingsDialog == null && ++tc > 3) {
                    cancelLayoutTimer();
                } else {
                    panel.post(repaint);
                }
            }
        }, true);
    }

    /**
     * Binds the display settings. Depending on the device mode and screen size, two option views
     * are hidden; on small screens they can be revealed again from an unlock view.
     */
    private void bindDisplayOptions(final View rootView, final Prefs.Reader prefs) {
        final Resources resources = this.getResources();

        if(DeviceSupport.isModeThree()) {
            rootView.findViewById(ViewIds.mn).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.Ni).setVisibility(View.GONE);
        } else if(ScreenMetrics.diagonalInches < 4.75) {
            final View displayView = rootView.findViewById(ViewIds.mn);

            displayView.setVisibility(View.GONE);

            final View editButton = rootView.findViewById(ViewIds.Ni);

            editButton.setVisibility(View.GONE);

            final View unlockView = rootView.findViewById(ViewIds.Rl);

            unlockView.setVisibility(View.VISIBLE);

            // a quick double tap reveals the hidden options
            unlockView.setOnClickListener(
                    new View.OnClickListener() {
                        private ClickThrottle throttle = new ClickThrottle();

                        @Override
                        public void onClick(View v) {
                            // A tap less than 500 ms after the throttle was last reset reveals the
                            // hidden views; a slower tap only restarts the window.
                            if(throttle.elapsedMillis() < 500L) {
                                displayView.setVisibility(View.VISIBLE);
                                editButton.setVisibility(View.VISIBLE);
                            } else {
                                throttle.reset();
                            }
                        }
                    }
            );
        }

        // Both values are read before the listeners are set, only to give the controls their
        // initial state.
        final boolean checked = AppSettings.sessionActive;
        final boolean autoRotate = AppSettings.updateAvailable;

        RadioButton sizeNormal = (RadioButton)rootView.findViewById(ViewIds.en);
        RadioButton sizeSmall = (RadioButton)rootView.findViewById(ViewIds.bn);

        sizeNormal.setChecked(checked);
        sizeSmall.setChecked(!checked);

        sizeNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.sessionActive = true;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("isPortraitMode", AppSettings.sessionActive);

                writer.apply();
            }
        });

        sizeSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.sessionActive = false;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("isPortraitMode", AppSettings.sessionActive);

                writer.apply();
            }
        });

        CompoundButton enable = (CheckBox)rootView.findViewById(ViewIds.Ke);

        enable.setChecked(autoRotate);

        enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.updateAvailable = isChecked;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("isAutoReverseOriEnabled", AppSettings.updateAvailable);

                writer.apply();
            }
        });

        final Spinner view_pos_spinner = (Spinner)rootView.findViewById(ViewIds.Cr);

        // Defaults to MainLayoutPanel.getPanelPosition() when nothing is stored. The dismiss
        // listener compares the stored value with the one read when the dialog opened.
        final int current = prefs.getInt("portraitMainViewPos", MainLayoutPanel.getPanelPosition());

        String[] entries = new String[] {
                resources.getString(StringIds.D9),
                resources.getString(StringIds.l5),
                resources.getString(StringIds.v0)
        };

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        view_pos_spinner.setAdapter(adapter);

        view_pos_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View view, int position, long l) {
                // Positions 0 to 2 store the same numbers; any other position keeps the value read
                // at bind time, so nothing new is written.
                int pos = current;

                switch(position) {
                    case 0:
                        pos = 0;
                        break;

                    case 1:
                        pos = 1;
                        break;

                    case 2:
                        pos = 2;
                        break;

                    default:
                        break;
                }

                final int storedNow = prefs.getInt("portraitMainViewPos", current);

                if(pos != storedNow) {
                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putInt("portraitMainViewPos", pos);

                    writer.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if(current == 0) {
            view_pos_spinner.setSelection(0);
        } else if(current == 1) {
            view_pos_spinner.setSelection(1);
        } else if(current == 2) {
            view_pos_spinner.setSelection(2);
        }
    }

    /**
     * Binds the sequencer settings. The track count and the monophony box change only preferences;
     * checkConfigChanged compares those with the running values and asks for a restart when they
     * differ.
     */
    private void bindSequencerOptions(final View rootView, final Prefs.Reader prefs) {
        final int av_tracks = prefs.getInt("nrOfSequencerTracks", EmulatorCore.pageSize);

        final TextView val = (TextView)rootView.findViewById(ViewIds.pv);

        // Shows the stored count, which can differ from the running EmulatorCore.pageSize after an
        // earlier change in this session.
        val.setText(String.valueOf(av_tracks));

        rootView.findViewById(ViewIds.lb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // increaseSequencerTracks clamps at 24 and returns the value it stored, which is
                // what the label shows.
                final int vaa = increaseSequencerTracks();

                val.setText(String.valueOf(vaa));
            }
        });

        rootView.findViewById(ViewIds.kb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int vaa = decreaseSequencerTracks();

                val.setText(String.valueOf(vaa));
            }
        });

        // EmulatorCore.enabled changes immediately, and the preference is kept in step.
        final CompoundButton enable_allowPtrnChgSmpOvlp = (CheckBox)rootView.findViewById(ViewIds.Ae);

        enable_allowPtrnChgSmpOvlp.setChecked(EmulatorCore.enabled);

        enable_allowPtrnChgSmpOvlp.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        EmulatorCore.enabled = isChecked;

                        final Prefs.Reader.Writer writer = prefs.edit();

                        writer.putBoolean("allowPtrnChgSmpOvlp", isChecked);

                        writer.apply();
                    }
                }
        );

        final CompoundButton enable_monophonyEnabled = (CheckBox)rootView.findViewById(ViewIds.cg);

        enable_monophonyEnabled.setChecked(EmulatorCore.dirty);

        // Writes only the preference; checkConfigChanged then sees it differ from
        // EmulatorCore.dirty and asks for a restart.
        enable_monophonyEnabled.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        final Prefs.Reader.Writer writer = prefs.edit();

                        writer.putBoolean("monophonyEnabled", isChecked);

                        writer.apply();
                    }
                }
        );

        final int mdvpct = SynthSource.getMasterPercent();

        final TextView label = (TextView)rootView.findViewById(ViewIds.gy);

        // The slider stores the distance below 100, and with a max of 40, percentages from 60 to
        // 100 are reachable. For example, a master percent of 75 gives progress 25 and the label
        // "From 25% to 100% (max) output level".
        final int mvpct = 100 - mdvpct;

        label.setText(formatOutputLevelLabel(mvpct));

        final SeekBar seek = (SeekBar)rootView.findViewById(ViewIds.Fp);

        seek.setMax(40);
        seek.setProgress(mvpct);

        seek.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    final int new_percent = 100 - progress;

                    // Writes only on a real change; the value passed to formatOutputLevelLabel
                    // equals the slider progress.
                    if(new_percent != SynthSource.getMasterPercent()) {
                        SynthSource.setMasterPercent(new_percent);

                        final Prefs.Reader.Writer writer = prefs.edit();

                        writer.putInt("smpVelocityRangePercent", new_percent);

                        writer.apply();

                        label.setText(formatOutputLevelLabel(100 - new_percent));
                    }
                }
            }
        });
    }

    /**
     * Binds the synth settings. Track count (1 to 12) and voice count (2 to 12) are edited in
     * preferences only, like the sequencer track count. The output-level slider uses the same
     * encoding as the sequencer one.
     */
    private void bindSynthOptions(final View rootView, final Prefs.Reader prefs) {
        final int av_tracks = prefs.getInt("nrOfSynthTracks", EmulatorCore.lineCount);
        final int av_voices = prefs.getInt("nrOfSynthVoices", EmulatorCore.columnCount);

        final TextView val = (TextView)rootView.findViewById(ViewIds.rv);

        val.setText(String.valueOf(av_tracks));

        rootView.findViewById(ViewIds.Wb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int vaa = increaseSynthTracks();

                val.setText(String.valueOf(vaa));
            }
        });

        rootView.findViewById(ViewIds.Vb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int vaa = decreaseSynthTracks();

                val.setText(String.valueOf(vaa));
            }
        });

        final TextView val2 = (TextView)rootView.findViewById(ViewIds.sv);

        val2.setText(String.valueOf(av_voices));

        // Every path through this handler ends in increaseSynthVoices and shows the count it
        // returns; the confirm-dialog path does so from its callback.
        rootView.findViewById(ViewIds.Yb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int voices = prefs.getInt("nrOfSynthVoices", EmulatorCore.columnCount);

                if(voices == 12 && voices < 12) {
                    final Resources resources = getResources();

                    if(prefs.getBoolean("synVoicesAboveSeqConfirm", true)) {
                        DialogUtils.showConfirmDialogWithCallback(
                                activity,
                                resources.getString(StringIds.u9),
                                resources.getString(StringIds.t9, Integer.valueOf(12)),
                                "synVoicesAboveSeqConfirm",
                                new ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        final int vaa = increaseSynthVoices();

                                        val2.setText(String.valueOf(vaa));
                                    }
                                }
                        );
                    } else {
                        final int vaa = increaseSynthVoices();

                        val2.setText(String.valueOf(vaa));
                    }
                } else {
                    final int vaa = increaseSynthVoices();

                    val2.setText(String.valueOf(vaa));
                }
            }
        });

        rootView.findViewById(ViewIds.Xb).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int vaa = decreaseSynthVoices();

                        val2.setText(String.valueOf(vaa));
                    }
                }
        );

        // Same 100 - percent encoding as the sequencer slider, here backed by SynthAudioSource.
        final int use_percent = SynthAudioSource.getPercent();

        final TextView label = (TextView)rootView.findViewById(ViewIds.gy);

        final int mdvpct = 100 - use_percent;

        label.setText(formatOutputLevelLabel(mdvpct));

        final SeekBar seek = (SeekBar)rootView.findViewById(ViewIds.Fp);

        seek.setMax(40);
        seek.setProgress(mdvpct);

        seek.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    final int new_percent = 100 - progress;

                    if(new_percent != SynthAudioSource.getPercent()) {
                        SynthAudioSource.setPercent(new_percent);

                        final Prefs.Reader.Writer writer = prefs.edit();

                        writer.putInt("velocityRangePercent", new_percent);

                        writer.apply();

                        label.setText(formatOutputLevelLabel(100 - new_percent));
                    }
                }
            }
        });
    }

    // tells the user that a restart is needed when a setting only applied on startup was changed
    protected boolean checkConfigChanged() {
        // Reads every start-up setting from preferences, using the running value as the default so
        // a missing key counts as unchanged, and compares each with the value in use. Any
        // difference shows the restart notice and returns true; any exception is swallowed and
        // reported as false.
        try {
            final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

            final int nrOfSequencerTracks = prefs.getInt("nrOfSequencerTracks", EmulatorCore.pageSize);
            final boolean monophonyEnabled = prefs.getBoolean("monophonyEnabled", EmulatorCore.dirty);
            final int nrOfSynthTracks = prefs.getInt("nrOfSynthTracks", EmulatorCore.lineCount);
            final int nrOfSynthVoices = prefs.getInt("nrOfSynthVoices", EmulatorCore.columnCount);

            final int initSampleRate = prefs.getInt("initSampleRate", AudioTrackOutput.outputSampleRate);
            final int audioSystem = prefs.getInt("audioSystem", AudioTrackOutput.performanceMode);
            final int audioLatencyLevel = prefs.getInt("audioLatencyLevel", AudioTrackOutput.latencyMode);
            final int modApplyIntvLen = prefs.getInt("modApplyIntvLen", PlaybackSession.bufferSize);

            final int graphicsClass = prefs.getInt("graphicsClassOverride", SkinLoader.forcedTier);
            final int graphicsCache = prefs.getInt("graphicsCacheMode", SkinLoader.sampleMode);

            if(nrOfSequencerTracks != EmulatorCore.pageSize || monophonyEnabled != EmulatorCore.dirty ||
                    nrOfSynthTracks != EmulatorCore.lineCount || nrOfSynthVoices != EmulatorCore.columnCount ||
                    initSampleRate != AudioTrackOutput.outputSampleRate || audioSystem != AudioTrackOutput.performanceMode ||
                    audioLatencyLevel != AudioTrackOutput.latencyMode || modApplyIntvLen != PlaybackSession.bufferSize ||
                    graphicsClass != SkinLoader.forcedTier || graphicsCache != SkinLoader.sampleMode) {
                final Resources resources = getResources();

                // The notice has a single button whose handler is empty; pressing it only closes
                // the alert.
                new ExtendedAlertBuilder(activity)
                        .setIcon(DrawableIds.a)
                        .setTitle(resources.getString(StringIds.Z7))
                        .setMessage(resources.getString(StringIds.P8, AppSettings.buildTag))
                        .setPositiveButton(
                                resources.getString(StringIds.s6),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                        ).show();

                return true;
            }
        } catch (Exception t) {
        }

        return false;
    }

    /**
     * Lowers the stored synth track count by one, with a floor of 1; at the floor the unchanged
     * value is still written. Returns the stored value.
     */
    protected int decreaseSynthTracks() {
        final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

        int count = prefs.getInt("nrOfSynthTracks", EmulatorCore.lineCount);

        if(count - 1 >= 1) {
            count = count - 1;
        }

        final Prefs.Reader.Writer writer = prefs.edit();

        writer.putInt("nrOfSynthTracks", count);

        writer.apply();

        return count;
    }

    /**
     * Same pattern as decreaseSynthTracks with a floor of 2 voices: 2 stays 2 and 5 becomes 4.
     */
    protected int decreaseSynthVoices() {
        final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

        int count = prefs.getInt("nrOfSynthVoices", EmulatorCore.columnCount);

        if(count - 1 >= 2) {
            count = count - 1;
        }

        final Prefs.Reader.Writer writer = prefs.edit();

        writer.putInt("nrOfSynthVoices", count);

        writer.apply();

        return count;
    }

    /**
     * Keeps the device list panel in step with connected MIDI devices: one row per device,
     * platform devices first and then USB devices, or a single placeholder row when there are
     * none.
     */
    void rebuildTrackRows(final LinearLayout panel) {
        final int trackCount;
        final int usbCount;
        final int deviceCount;

        // Without platform MIDI support only USB devices are listed, so the platform count is 0.
        if(DeviceFeatures.hasMidi(activity)) {
            trackCount = MidiDeviceManager.getTotalCount();
            usbCount = UsbMidiManager.getDeviceCount();
            deviceCount = MidiDeviceManager.deviceCount();
        } else {
            trackCount = UsbMidiManager.getDeviceCount();
            usbCount = UsbMidiManager.getDeviceCount();
            deviceCount = 0;
        }

        if(trackCount > 0) {
            // rows are only recreated when the number of devices changed
            LayoutInflater inflater = null;

            // Rows are inflated only when the count changed since the last pass; otherwise
            // existing children are reused by position and only their texts are rebound. Reuse
            // assumes the previous pass built deviceCount + usbCount rows.
            if(trackCount != lastTrackCount) {
                panel.removeAllViews();

                // The inflater is created only on this path, and only this path uses it below.
                inflater = LayoutInflater.from(activity);
            }

            // Running child index across both loops, so USB rows follow the platform rows.
            int chCount = 0;

            for(int i = 0; i < deviceCount; i++) {
                final View trackPanel;

                if(trackCount == lastTrackCount) {
                    trackPanel = panel.getChildAt(chCount);
                } else {
                    final View row = inflater.inflate(LayoutIds.S0, null);

                    panel.addView(row);

                    trackPanel = row.findViewById(ViewIds.li);

                    applyFrameBackground(trackPanel);
                }

                final TextView title = (TextView)trackPanel.findViewById(ViewIds.ot);
                final TextView boxTitle = (TextView)trackPanel.findViewById(ViewIds.ix);

                bindTrackRow(MidiDeviceManager.getDevice(i), title, boxTitle);

                chCount++;
            }

            for(int i = 0; i < usbCount; i++) {
                final View trackPanel;

                if(trackCount == lastTrackCount) {
                    trackPanel = panel.getChildAt(chCount);
                } else {
                    final View row = inflater.inflate(LayoutIds.S0, null);

                    panel.addView(row);

                    trackPanel = row.findViewById(ViewIds.li);

                    applyFrameBackground(trackPanel);
                }

                final TextView title = (TextView)trackPanel.findViewById(ViewIds.ot);
                final TextView boxTitle = (TextView)trackPanel.findViewById(ViewIds.ix);

                bindTrackRow(UsbMidiManager.getDevice(i), title, boxTitle);

                chCount++;
            }
        } else {
            final View trackPanel;

            // With no devices a single placeholder row is kept, and it is reused while the count
            // stays 0.
            if(trackCount == lastTrackCount) {
                trackPanel = panel.getChildAt(0);
            } else {
                panel.removeAllViews();

                final View row = LayoutInflater.from(activity).inflate(LayoutIds.S0, null);

                panel.addView(row);

                trackPanel = row.findViewById(ViewIds.li);

                applyFrameBackground(trackPanel);
            }

            final TextView title = (TextView)trackPanel.findViewById(ViewIds.ot);
            final TextView boxTitle = (TextView)trackPanel.findViewById(ViewIds.ix);

            title.setText(getResources().getString(StringIds.Z5));

            // Undoes the bold style that bindTrackRow sets, so the placeholder reads as plain
            // text.
            final Typeface tf = title.getTypeface();

            if(tf == null) {
                title.setTypeface(null, Typeface.NORMAL);
            } else {
                if(tf.isBold()){
                    title.setTypeface(Typeface.create(tf, Typeface.NORMAL), Typeface.NORMAL);
                }
            }

            boxTitle.setText(getResources().getString(StringIds.D5));
        }

        // Stored last so the next pass can tell whether the row structure may be reused.
        lastTrackCount = trackCount;
    }

    /**
     * Sequencer track count has a floor of 6; the result is always written and returned.
     */
    protected int decreaseSequencerTracks() {
        final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

        int count = prefs.getInt("nrOfSequencerTracks", EmulatorCore.pageSize);

        if(count - 1 >= 6) {
            count = count - 1;
        }

        final Prefs.Reader.Writer writer = prefs.edit();

        writer.putInt("nrOfSequencerTracks", count);

        writer.apply();

        return count;
    }

    /**
     * Stored in-cab value to list position: -2 to 0, -1 to 1, n to n + 2. Inverse of
     * spinnerToMidiInCab.
     */
    int toMidiInCabIndex(int value) {
        if(value == -2) {
            return 0;
        }

        if(value == -1) {
            return 1;
        }

        return value + 2;
    }

    /**
     * Stored out-cab value to list position: -2 to 0, n to n + 1. Inverse of spinnerToMidiOutCab
     * for -2 and for 0 to 15.
     */
    int toMidiOutCabIndex(int value) {
        if(value == -2) {
            return 0;
        }

        return value + 1;
    }

    /**
     * Decides whether to offer the support notice for a better audio system, and remembers per
     * system that the question was handled. With deep buffers allowed it checks the first key;
     * otherwise, with low latency allowed, the second. A system already in use, or a device
     * scoring under 5.95, marks the notice as shown and returns false.
     */
    public boolean shouldShowSupportNotice() {
        final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

        final boolean show_opensl_before = prefs.getBoolean("openSlSupportShown", false);
        final boolean show_aaudio_before = prefs.getBoolean("aaudioSupportShown", false);

        final boolean deep_allowed = AudioTrackOutput.deepBufferEnabled;
        final boolean exclusive_allowed = AudioTrackOutput.exclusiveMode;
        final boolean lowLatency_allowed = AudioTrackOutput.lowLatencyEnabled;

        if(deep_allowed) {
            if(show_aaudio_before) {
                return false;
            }

            if(AudioTrackOutput.performanceMode == 3) {
                // already in use
                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("aaudioSupportShown", true);

                writer.apply();

                return false;
            }

            // Returns true without marking the notice as shown; showSupportNotice writes the flag
            // when it actually shows the notice.
            if(DeviceInfo.getPerformanceScore() >= 5.95f) {
                return true;
            }

            final Prefs.Reader.Writer writer = prefs.edit();

            writer.putBoolean("aaudioSupportShown", true);

            writer.apply();
        } else if(lowLatency_allowed) {
            if(show_opensl_before) {
                return false;
            }

            // With exclusive output available, the low-latency notice is skipped without being
            // marked, so it is considered again on the next call.
            if(exclusive_allowed) {
                return false;
            }

            if(AudioTrackOutput.performanceMode == 0) {
                // already in use
                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("openSlSupportShown", true);

                writer.apply();

                return false;
            }

            if(DeviceInfo.getPerformanceScore() >= 5.95f) {
                return true;
            }

            final Prefs.Reader.Writer writer = prefs.edit();

            writer.putBoolean("openSlSupportShown", true);

            writer.apply();
        }

        // Reached when the notice was marked above, or when neither option is allowed, in which
        // case nothing is written.
        return false;
    }

    /**
     * Same mapping as toMidiInCabIndex, used for the route channel.
     */
    int toChannelIndex(int value) {
        if(value == -2) {
            return 0;
        }

        if(value == -1) {
            return 1;
        }

        return value + 2;
    }

    /**
     * MIDI-data byte to list position: 0 to 0, 16 to 1, 1 to 2, 17 to 3. Any other byte shows as
     * position 0.
     */
    int byteToSpinnerIndex(byte value) {
        if(value == 1) {
            return 2;
        }

        if(value == 16) {
            return 1;
        }

        if(value == 17) {
            return 3;
        }

        return 0;
    }

    /**
     * Route in-cab value to its position in getSynthSlotItems: -3 to 0, -2 to 1, -1 to 2, n to n +
     * 3.
     */
    int toDrumIndex(int value) {
        if(value == -3) {
            return 0;
        }

        if(value == -2) {
            return 1;
        }

        if(value == -1) {
            return 2;
        }

        return value + 3;
    }

    /**
     * Route out-cab value to its position in getDrumChannelItems: -3 to 0, -2 to 1, n to n + 2. A
     * value of -1 also lands on 1.
     */
    int toSynthIndex(int value) {
        if(value == -3) {
            return 0;
        }

        if(value == -2) {
            return 1;
        }

        return value + 2;
    }

    /**
     * Inverse of toMidiInCabIndex.
     */
    int spinnerToMidiInCab(int position) {
        if(position == 0) {
            return -2;
        }

        if(position == 1) {
            return -1;
        }

        return position - 2;
    }

    /**
     * Inverse of toMidiOutCabIndex: position 0 gives -2 and position k gives k - 1.
     */
    int spinnerToMidiOutCab(int position) {
        if(position == 0) {
            return -2;
        }

        return position - 1;
    }

    /**
     * Inverse of toChannelIndex.
     */
    int spinnerToChannel(int position) {
        if(position == 0) {
            return -2;
        }

        if(position == 1) {
            return -1;
        }

        return position - 2;
    }

    /**
     * Returns the live route object, not a copy, so applyRoute and the route dialog read and
     * change it directly. Type 0 is the global route. Types 1 and 2 take trackIndex -1 for the
     * selected-track route and an array index otherwise. Other types give null.
     */
    NoteKey getRoute(int channelType, int trackIndex) {
        switch (channelType) {
            case 0:
                return EmulatorCore.mixChannel;

            case 1:
                return trackIndex == -1 ? EmulatorCore.lengthChannel : EmulatorCore.waveChannels[trackIndex];

            case 2:
                return trackIndex == -1 ? EmulatorCore.sweepChannel : EmulatorCore.pulseChannels[trackIndex];
        }

        return null;
    }

    /**
     * Inverse of byteToSpinnerIndex; position 0 and any unknown position give 0.
     */
    byte spinnerToMidiData(int position) {
        if(position == 1) {
            return 16;
        }

        if(position == 2) {
            return 1;
        }

        if(position == 3) {
            return 17;
        }

        return 0;
    }

    /**
     * Label for the route a dialog is about. It follows the same type and trackIndex rules as
     * getRoute and uses the cached track-name arrays for track rows.
     */
    String getRouteName(int channelType, int trackIndex, Resources resources) {
        switch (channelType) {
            case 0:
                return resources.getString(StringIds.Z2);

            case 1:
                if(trackIndex == -1) {
                    return resources.getString(StringIds.H8);
                }

                return getCaption(trackIndex);

            case 2:
                if(trackIndex == -1) {
                    return resources.getString(StringIds.I8);
                }

                return getLabelText(trackIndex);
        }

        return null;
    }

    /**
     * Inverse of toDrumIndex.
     */
    int spinnerToDrumIndex(int position) {
        if(position == 0) {
            return -3;
        }

        if(position == 1) {
            return -2;
        }

        if(position == 2) {
            return -1;
        }

        return position - 3;
    }

    /**
     * Title of the track list dialog; types other than 1 and 2 get 0.
     */
    int getTrackDialogTitleRes(int channelType) {
        if(channelType == 1) {
            return StringIds.T8;
        }

        if(channelType == 2) {
            return StringIds.s9;
        }

        return 0;
    }

    /**
     * Inverse of toSynthIndex: position 0 gives -3, position 1 gives -2 and position k gives k -
     * 2.
     */
    int spinnerToSynthIndex(int position) {
        if(position == 0) {
            return -3;
        }

        if(position == 1) {
            return -2;
        }

        return position - 2;
    }

    /**
     * Three or four option labels, in the order byteToSpinnerIndex expects; the fourth is added
     * only when useNone is true.
     */
    String[] getMidiDataOptions(boolean useNone) {
        final Resources resources = this.getResources();
        final String[] list = new String[useNone ? 4 : 3];

        list[0] = resources.getString(StringIds.r6);
        list[1] = resources.getString(StringIds.J8);
        list[2] = resources.getString(StringIds.D7);

        if(useNone) {
            list[3] = resources.getString(StringIds.M8);
        }

        return list;
    }

    /**
     * Summarises a route as three texts inserted into one resource string: channel, in-cab and
     * out-cab. The values -2 and -1 use the two fixed labels, other values use their description,
     * and -3 for a cable wraps the current default's label. For example, tick -1, channel -3 and
     * note 2 give the StringIds.W label, the wrapped in-cab default and getDescription(2).
     */
    String formatRouteSummary(int channelType, int trackIndex, Resources resources) {
        final NoteKey route = getRoute(channelType, trackIndex);

        // Any type for which getRoute returns null shows a fixed string.
        if(route == null) {
            return resources.getString(StringIds.D5);
        }

        final int channel = route.tick;

        final String channelText = channel != -2 ? (channel != -1 ? getDescription(channel) : resources.getString(StringIds.W)) : resources.getString(StringIds.Z5);

        final int inCab = route.channel;

        final String inCabText;

        if(inCab != -3) {
            inCabText = inCab != -2 ? (inCab != -1 ? getDescription(inCab) : resources.getString(StringIds.W)) : resources.getString(StringIds.Z5);
        } else {
            final String defaultText = getMidiInCabItems()[toMidiInCabIndex(NoteKey.anyValue)];

            inCabText = getResources().getString(StringIds.a2, defaultText);
        }

        final int outCab = route.note;

        final String outCabText;

        if(outCab != -3) {
            outCabText = outCab != -2 ? (outCab != -1 ? getDescription(outCab) : resources.getString(StringIds.W)) : resources.getString(StringIds.Z5);
        } else {
            final String defaultText = getMidiOutCabItems()[toMidiOutCabIndex(NoteKey.defaultTick)];

            outCabText = getResources().getString(StringIds.a2, defaultText);
        }

        return resources.getString(StringIds.t5, channelText, inCabText, outCabText);
    }

    /**
     * Can be called from the permission helper's callback, so the view work is posted to the UI
     * thread. progressRoot is read when the runnable runs, so once the dialog has been dismissed
     * and progressRoot is null, nothing is touched.
     */
    void setProgressVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View view = progressRoot;

                if(view != null) {
                    if(visible) {
                        view.findViewById(ViewIds.I0).setEnabled(false);
                        view.findViewById(ViewIds.dm).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(ViewIds.I0).setEnabled(true);
                        view.findViewById(ViewIds.dm).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Slider progress is the latency minus EmulatorCore.counter, matching the range set in
     * refreshLatencyControl. For example, with counter -100 and latency 20 the progress is 120.
     */
    void refreshAudioLatencyView(View rootView) {
        final int latency = EmulatorCore.getSpeed();

        ((SeekBar)rootView.findViewById(ViewIds.cp)).setProgress(latency - EmulatorCore.counter);
        ((TextView)rootView.findViewById(ViewIds.Su)).setText(NumberFormats.formatSigned(latency) + "ms");
    }

    /**
     * Same update as refreshAudioLatencyView, used for the engine tab's copy of these controls
     * when that tab is revisited.
     */
    void refreshEngineLatencyView(View rootView) {
        final int latency = EmulatorCore.getSpeed();

        ((SeekBar)rootView.findViewById(ViewIds.cp)).setProgress(latency - EmulatorCore.counter);
        ((TextView)rootView.findViewById(ViewIds.Su)).setText(NumberFormats.formatSigned(latency) + "ms");
    }

    /**
     * Compares only the design id, so two schemes that share a design id count as unchanged.
     * initialScheme must have been set by showSettingsDialog first.
     */
    boolean isSchemeChanged() {
        return SkinLoader.densityTier != initialScheme.designId;
    }

    /**
     * Fills the sound list, where each row shows a parameter name and, below it, the slot it is
     * mapped to; a few fixed slots show a fixed range text instead. The adapter is rebuilt on
     * every call while the scroll position is kept.
     */
    void setRouteNames(final ListView listView, final int channelType) {
        final Resources resources = this.getResources();

        final ChannelMap map = getSoundList(channelType);

        final int[] slots = map.getOrder();
        final String[] entries = map.getLabels();

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, LayoutIds.r1, entries) {
            private LayoutInflater inflater = LayoutInflater.from(activity);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Standard holder pattern: the two text views are looked up once per inflated row
                // and reused through the view tag.
                final LabelViews views;

                if(convertView == null) {
                    convertView = inflater.inflate(LayoutIds.r1, null);

                    views = new LabelViews();
                    views.titleView = (TextView)convertView.findViewById(ViewIds.Es);
                    views.subtitleView = (TextView)convertView.findViewById(ViewIds.Fs);

                    convertView.setTag(views);
                } else {
                    views = (LabelViews)convertView.getTag();
                }

                views.titleView.setText(entries[position]);

                // Slots 92 and 100 of type 0, and slot 201 of types 2 and 3, get fixed subtitles
                // and return early, skipping the mapping lookup below.
                if(channelType == 0) {
                    final int note = slots[position];

                    if(note == 92) {
                        views.subtitleView.setText(resources.getString(StringIds.i7, "0", "63"));
                        return convertView;
                    } else if(note == 100) {
                        views.subtitleView.setText(resources.getString(StringIds.q6, Integer.valueOf(138), Integer.valueOf(1), Integer.valueOf(10)));
                        return convertView;
                    }
                } else if(channelType == 2) {
                    if(slots[position] == 201) {
                        views.subtitleView.setText(resources.getString(StringIds.i7, "0", "63"));
                        return convertView;
                    }
                } else if(channelType == 3) {
                    if(slots[position] == 201) {
                        views.subtitleView.setText(resources.getString(StringIds.i7, "0", "63"));
                        return convertView;
                    }
                }

                // All other rows show the slot mapped to the parameter, found through
                // map.getChannel and formatted by formatSlotLabel, which turns an unmapped -1 into
                // its fixed string.
                views.subtitleView.setText(formatSlotLabel(map.getChannel(slots[position]), channelType, resources));

                return convertView;
            }
        };

        // keep the scroll position when the adapter is replaced
        final int index = listView.getFirstVisiblePosition();

        View v = listView.getChildAt(0);

        // Offset of the first visible row from the top padding. Restoring both the index and the
        // offset after setAdapter keeps the list from jumping back to the top.
        final int top = (v == null ? 0 : v.getTop() - listView.getPaddingTop());

        listView.setAdapter(adapter);

        listView.setSelectionFromTop(index, top);
    }

    /**
     * Synth track count has a ceiling of 12; the result is written and returned.
     */
    protected int increaseSynthTracks() {
        final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

        int count = prefs.getInt("nrOfSynthTracks", EmulatorCore.lineCount);

        if(count + 1 <= 12) {
            count = count + 1;
        }

        final Prefs.Reader.Writer writer = prefs.edit();

        writer.putInt("nrOfSynthTracks", count);

        writer.apply();

        return count;
    }

    /**
     * Synth voice count has a ceiling of 12; at the limit the value stays 12 but is still written.
     */
    protected int increaseSynthVoices() {
        final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

        int count = prefs.getInt("nrOfSynthVoices", EmulatorCore.columnCount);

        if(count + 1 <= 12) {
            count = count + 1;
        }

        final Prefs.Reader.Writer writer = prefs.edit();

        writer.putInt("nrOfSynthVoices", count);

        writer.apply();

        return count;
    }

    /**
     * Fills a track list for type 1 or 2, where each row shows a track name and its route summary.
     * Row 0 is the selected-track entry, so position - 1 gives trackIndex -1 there and the track
     * index everywhere else.
     */
    void bindSoundList(final ListView listView, final int channelType) {
        final Resources resources = this.getResources();

        final String[] names = (channelType == 1) ? getSequencerTrackItems() : getSynthTrackItems();

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, LayoutIds.r1, names) {
            private LayoutInflater inflater = LayoutInflater.from(activity);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final LabelViews views;

                if(convertView == null) {
                    convertView = inflater.inflate(LayoutIds.r1, null);

                    views = new LabelViews();
                    views.titleView = (TextView)convertView.findViewById(ViewIds.Es);
                    views.subtitleView = (TextView)convertView.findViewById(ViewIds.Fs);

                    convertView.setTag(views);
                } else {
                    views = (LabelViews)convertView.getTag();
                }

                views.titleView.setText(names[position]);
                views.subtitleView.setText(formatRouteSummary(channelType, position-1, resources));

                return convertView;
            }
        };

        // keep the scroll position when the adapter is replaced
        final int index = listView.getFirstVisiblePosition();

        View v = listView.getChildAt(0);

        final int top = (v == null ? 0 : v.getTop() - listView.getPaddingTop());

        listView.setAdapter(adapter);

        listView.setSelectionFromTop(index, top);
    }

    protected int increaseSequencerTracks() {
        final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

        int count = prefs.getInt("nrOfSequencerTracks", EmulatorCore.pageSize);

        if(count + 1 <= 24) {
            count = count + 1;
        }

        final Prefs.Reader.Writer writer = prefs.edit();

        writer.putInt("nrOfSequencerTracks", count);

        writer.apply();

        return count;
    }

    /**
     * Binds the engine tab's processing checkboxes and its latency compensation controls.
     */
    void bindProcessingOptions(final View rootView, final Prefs.Reader prefs) {
        final Resources resources = this.getResources();

        final CheckBox enable1 = (CheckBox)rootView.findViewById(ViewIds.ve);

        enable1.setEnabled(PreferenceChecker.isSupported());
        enable1.setChecked(PreferenceChecker.isEnabled());

        enable1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CompoundButton button = (CompoundButton)v;

                final boolean checked = button.isChecked();
                final boolean wasActive = PreferenceChecker.isActive();
                // setEnabled reports whether the change took effect; when it did not, the label
                // reverts to the plain text.
                final boolean applied = PreferenceChecker.setEnabled(checked);

                if(!applied) {
                    enable1.setText(resources.getString(StringIds.l2));
                }

                // If the feature was not active before and could not be enabled, the user is told
                // and the box is unchecked again so it reflects the real state.
                if(!wasActive && !applied) {
                    Toast.makeText(activity, resources.getString(StringIds.m2), Toast.LENGTH_SHORT).show();

                    button.setChecked(false);
                }
            }
        });

        if(PreferenceChecker.isEnabled()) {
            enable1.setText(resources.getString(StringIds.n2, Integer.valueOf(PreferenceChecker.getCount())));
        } else {
            enable1.setText(resources.getString(StringIds.l2));
        }

        // Registers a progress listener that updates the label; the settings dialog's dismiss
        // listener clears it again.
        PreferenceChecker.setListener(new ProgressTextUpdater(this, enable1, resources));

        final CheckBox enable2 = (CheckBox)rootView.findViewById(ViewIds.we);

        enable2.setEnabled(PreferenceChecker.isSupported());
        enable2.setChecked(PreferenceChecker.isSecondaryEnabled());

        enable2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceChecker.setSecondaryEnabled(((CompoundButton)v).isChecked());
            }
        });

        // The engine tab has its own copy of the latency compensation controls, bound here on this
        // tab's root view.
        refreshLatencyControl(rootView);
    }

    /**
     * Binds the visual-feedback options. Each checkbox sets a MidiSetup flag and stores it, and
     * turning an effect off also stops whatever is already running.
     */
    protected void bindFlashOptions(final View rootView, final Prefs.Reader prefs) {
        final Resources resources = this.getResources();

        CompoundButton enable3 = (CheckBox)rootView.findViewById(ViewIds.fh);

        enable3.setChecked(AbsXyPad.fadeOnVisibility);

        enable3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AbsXyPad.fadeOnVisibility = isChecked;

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("rotatingXyPadThumbs", isChecked);

                writer.apply();
            }
        });

        if(DeviceSupport.isModeZeroTwoOrThree() || DeviceSupport.isModeThree()) {
            CheckBox enable = (CheckBox)rootView.findViewById(ViewIds.Jf);

            // Visible only in some device modes, with a label that depends on
            // DeviceSupport.isModeThree().
            enable.setText(resources.getString(DeviceSupport.isModeThree() ? StringIds.g3 : StringIds.m3));
            enable.setVisibility(View.VISIBLE);
            enable.setChecked(MidiSetup.midiInEnabled);

            enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MidiSetup.midiInEnabled = isChecked;

                    if(!isChecked) {
                        stopPadFlash();
                    }

                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putBoolean("padFlashFollow", isChecked);

                    writer.apply();
                }
            });
        }

        if(DeviceSupport.isModeZeroOneOrThree()) {
            CheckBox enable = (CheckBox)rootView.findViewById(ViewIds.gf);

            enable.setVisibility(View.VISIBLE);
            enable.setChecked(MidiSetup.midiOutEnabled);

            enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MidiSetup.midiOutEnabled = isChecked;

                    if(!isChecked) {
                        stopKeybFlash();
                    }

                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putBoolean("keybFlashFollow", isChecked);

                    writer.apply();
                }
            });
        }

        CompoundButton enable5 = (CheckBox)rootView.findViewById(ViewIds.hf);

        enable5.setChecked(MidiSetup.clockEnabled);

        enable5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MidiSetup.clockEnabled = isChecked;

                // The LED bar is stopped on either change; no start call is made here.
                stopLedBar();

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("ledBarFollow", isChecked);

                writer.apply();
            }
        });

        CompoundButton enable6 = (CheckBox)rootView.findViewById(ViewIds.eh);

        enable6.setChecked(MidiSetup.controlEnabled);

        enable6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MidiSetup.controlEnabled = isChecked;

                // VU meters, and parameter-follow below, are started or stopped at once to match
                // the new state.
                if(isChecked) {
                    startVuMeters();
                } else {
                    stopVuMeters();
                }

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("vuMetersFollow", isChecked);

                writer.apply();
            }
        });

        CompoundButton enable7 = (CheckBox)rootView.findViewById(ViewIds.Df);

        enable7.setChecked(MidiSetup.noteEnabled);

        enable7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MidiSetup.noteEnabled = isChecked;

                if(isChecked) {
                    startParamModFollow();
                } else {
                    stopParamModFollow();
                }

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putBoolean("paramModFollow", isChecked);

                writer.apply();
            }
        });
    }

    /**
     * Passes the scheme-changed flag to the activity's please-wait handling after the settings
     * dialog closes with visual changes.
     */
    protected void applyScreenOn(boolean designChanged) {
        activity.showPleaseWait(designChanged);
    }

    /**
     * Copies the pending route into the live one and stores its three values when they differ;
     * otherwise nothing changes and an empty edit is applied. For each type the subclass is
     * notified first, so it can react before the route object changes.
     */
    void applyRoute(final int channelType, final int trackIndex, final NoteKey note) {
        final Prefs.Reader.Writer writer = Prefs.getDefaultPrefs(activity).edit();

        final NoteKey map = getRoute(channelType, trackIndex);

        // matches compares the live route with the pending one, and equal routes skip all writes.
        if(!map.matches(note)) {
            switch (channelType) {
                case 0:
                    clearGlobalRoute();

                    map.copyFrom(note);

                    writer.putInt("midiChGlobal", note.tick);
                    writer.putInt("midiInCabGlobal", note.channel);
                    writer.putInt("midiOutCabGlobal", note.note);

                    break;

                case 1:
                    if(trackIndex == -1) {
                        // For the selected-track route, the subclass is notified with the
                        // currently selected drum track index.
                        updateDrumTrackSelection(getDrumTrackIndex());

                        map.copyFrom(note);

                        writer.putInt("midiChSelDrumTrack", note.tick);
                        writer.putInt("midiInCabSelDrumTrack", note.channel);
                        writer.putInt("midiOutCabSelDrumTrack", note.note);
                    } else {
                        // Only an existing track triggers the notification. An index at or beyond
                        // pageSize is still stored, with the index as a key suffix such as
                        // midiChDrumTrack_3.
                        if(EmulatorCore.pageSize > trackIndex) {
                            updateDrumTrackSelection(trackIndex);
                        }

                        map.copyFrom(note);

                        writer.putInt("midiChDrumTrack_" + trackIndex, note.tick);
                        writer.putInt("midiInCabDrumTrack_" + trackIndex, note.channel);
                        writer.putInt("midiOutCabDrumTrack_" + trackIndex, note.note);
                    }

                    break;

                case 2:
                    if(trackIndex == -1) {
                        updateSynthTrackSelection(getSynthTrackIndex());

                        map.copyFrom(note);

                        writer.putInt("midiChSelSynthTrack", note.tick);
                        writer.putInt("midiInCabSelSynthTrack", note.channel);
                        writer.putInt("midiOutCabSelSynthTrack", note.note);
                    } else {
                        // Same rule for synth tracks, checked against EmulatorCore.lineCount.
                        if(EmulatorCore.lineCount > trackIndex) {
                            updateSynthTrackSelection(trackIndex);
                        }

                        map.copyFrom(note);

                        writer.putInt("midiChSynthTrack_" + trackIndex, note.tick);
                        writer.putInt("midiInCabSynthTrack_" + trackIndex, note.channel);
                        writer.putInt("midiOutCabSynthTrack_" + trackIndex, note.note);
                    }

                    break;
            }
        }

        writer.apply();
    }

    /**
     * Serialises one parameter map to its preference key. Types 0 to 3 each have a key; other
     * types, 4 included, write nothing here, and the empty edit is still applied.
     */
    void saveMidiMappings(final int channelType) {
        final Prefs.Reader.Writer writer = Prefs.getDefaultPrefs(activity).edit();

        switch (channelType) {
            case 0:
                writer.putString("globalMidiCcMappings", MidiParamTables.mixerParamMap.serialize());
                break;

            case 1:
                writer.putString("globalMidiKeyMappings", MidiParamTables.triggerParamMap.serialize());
                break;

            case 2:
                writer.putString("drumMidiCcMappings", MidiParamTables.sampleParamMap.serialize());
                break;

            case 3:
                writer.putString("synthMidiCcMappings", MidiParamTables.synthParamMap.serialize());
                break;
        }

        writer.apply();
    }

    // spinner order: exclusive, deep buffer, normal, low latency (only the available ones)
    int toSystemIndex(int pos) {
        // Recomputes the list slots from the same three flags bindAudioSettings used, so a
        // position maps back to a system number: exclusive 2, deep buffer 3, low latency 0, normal
        // 1. With all flags set, positions 0 to 3 give 2, 3, 1, 0.
        final boolean deep_allowed = AudioTrackOutput.deepBufferEnabled;
        final int exclusive = AudioTrackOutput.exclusiveMode ? 1 : 0;
        final boolean lowLatency_allowed = AudioTrackOutput.lowLatencyEnabled;

        int slot_lowLatency = -1;

        final int slot_exclusive = exclusive != 0 ? 0 : -1;

        final int slot_normal;
        final int slot_deep;

        if(deep_allowed) {
            slot_normal = exclusive + 1;
            slot_deep = exclusive;
        } else {
            slot_normal = exclusive;
            slot_deep = -1;
        }

        if(lowLatency_allowed) {
            // Low latency sits right after the normal slot.
            slot_lowLatency = slot_normal + 1;
        }

        if(exclusive != 0 && pos == slot_exclusive) {
            return 2;
        }

        if(deep_allowed && pos == slot_deep) {
            return 3;
        }

        if(lowLatency_allowed && pos == slot_lowLatency) {
            return 0;
        }

        // Any position not matched above is the normal entry.
        return 1;
    }

    /**
     * After attaching, shows a restart notice if any start-up setting differs from the running
     * value.
     */
    @Override
    public void attachViewGroup(ViewGroup vg) {
        super.attachViewGroup(vg);

        checkConfigChanged();
    }

    /**
     * Binds the latency compensation slider and buttons inside rootView. The slider spans
     * EmulatorCore.counter to 300 ms: progress is value minus counter, so the max is 300 -
     * counter. For example, with counter -100 the slider max is 400 and progress 100 means 0 ms.
     */
    void refreshLatencyControl(final View rootView) {
        final int latency = EmulatorCore.getSpeed();

        final TextView label = (TextView)rootView.findViewById(ViewIds.Su);

        label.setText(NumberFormats.formatSigned(latency) + "ms");

        final SeekBar seek = (SeekBar)rootView.findViewById(ViewIds.cp);

        seek.setMax(300 - EmulatorCore.counter);
        seek.setProgress(latency - EmulatorCore.counter);

        seek.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    final int value = EmulatorCore.counter + progress;

                    // Writes through saveLatencyComp only when the value differs from
                    // EmulatorCore.getSpeed().
                    if(value != EmulatorCore.getSpeed()) {
                        saveLatencyComp(value);

                        label.setText(NumberFormats.formatSigned(value) + "ms");
                    }
                }
            }
        });

        rootView.findViewById(ViewIds.u5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = EmulatorCore.getSpeed() - 1;

                // The lower bound is the slider's zero point, so the button cannot go below what
                // the slider can show.
                final int min = EmulatorCore.counter;

                if(value < min) {
                    value = min;
                }

                saveLatencyComp(value);

                seek.setProgress(value - EmulatorCore.counter);

                label.setText(NumberFormats.formatSigned(value) + "ms");
            }
        });

        rootView.findViewById(ViewIds.w5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = EmulatorCore.getSpeed() + 1;

                // The upper bound of 300 matches the slider's maximum.
                if(value > 300) {
                    value = 300;
                }

                saveLatencyComp(value);

                seek.setProgress(value - EmulatorCore.counter);

                label.setText(NumberFormats.formatSigned(value) + "ms");
            }
        });

        rootView.findViewById(ViewIds.v5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset stores 0 and places the slider at -counter, which is where 0 sits on the
                // shifted scale.
                saveLatencyComp(0);

                seek.setProgress(0 - EmulatorCore.counter);

                label.setText(NumberFormats.formatSigned(0) + "ms");
            }
        });
    }

    /**
     * Applies the frame background to the audio tab's groups, then binds its controls.
     */
    void bindAudioPanel(final View rootView, final Prefs.Reader prefs) {
        applyFrameBackground(rootView.findViewById(ViewIds.nh));
        applyFrameBackground(rootView.findViewById(ViewIds.oh));
        applyFrameBackground(rootView.findViewById(ViewIds.di));
        applyFrameBackground(rootView.findViewById(ViewIds.ci));
        applyFrameBackground(rootView.findViewById(ViewIds.Xi));
        applyFrameBackground(rootView.findViewById(ViewIds.zi));

        bindAudioSettings(rootView, prefs);
    }

    /**
     * Shows the support notice for deep buffers when they are allowed, and for low latency
     * otherwise. Its positive button opens the settings dialog on the tab tagged with the
     * StringIds.nf title, which is the audio tab.
     */
    public void showSupportNotice() {
        final Resources resources = this.getResources();

        final boolean deep_allowed = AudioTrackOutput.deepBufferEnabled;

        final String title1 = resources.getString(deep_allowed ? StringIds.S : StringIds.v6);
        final String prefsID = deep_allowed ? "aaudioSupportShown" : "openSlSupportShown";

        new ExtendedAlertBuilder(activity)
                .setTitle(resources.getString(StringIds.h5, title1))
                .setMessage(resources.getString(StringIds.g5, title1))
                .setPositiveButton(resources.getString(StringIds.De), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSettingsDialog(resources.getString(StringIds.nf));
                    }
                }).setNegativeButton(resources.getString(StringIds.y0), BaseScreen.cancelListener)
                .setCancelable(false)
                .show();

        // The flag is written as soon as the notice is shown, whichever button is later pressed,
        // so shouldShowSupportNotice returns false for that key from then on.
        final Prefs.Reader.Writer writer = Prefs.getDefaultPrefs(activity).edit();

        writer.putBoolean(prefsID, true);

        writer.apply();
    }

    /**
     * Activity results are forwarded only on API 23 and later, and only while the permission
     * helper exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(permissionHelper != null) {
                permissionHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Backup tab: the second group is hidden in the scoped-storage case, where bindBackupOptions
     * also skips its checkbox.
     */
    void bindBackupPanel(final View rootView, final Prefs.Reader prefs) {
        applyFrameBackground(rootView.findViewById(ViewIds.ph));

        if(StorageUtils.isScopedStorageEra) {
            rootView.findViewById(ViewIds.zj).setVisibility(View.GONE);
        } else {
            applyFrameBackground(rootView.findViewById(ViewIds.zj));
        }

        bindBackupOptions(rootView, prefs);
    }

    /**
     * Opens the parameter-map list for one channel type; tapping a row opens showSoundDialog for
     * that row's slot. Both dialog buttons get their click listeners replaced after show(), so the
     * alert's default dismiss does not run and the new listeners decide what happens.
     */
    void showSoundPicker(final int channelType) {
        if(soundListDialog != null) {
            return;
        }

        final Resources resources = this.getResources();

        final ChannelMap map = getSoundList(channelType);

        final ListView listView = new ListView(activity);

        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(true);
        listView.setCacheColorHint(0);
        listView.setScrollbarFadingEnabled(false);

        setRouteNames(listView, channelType);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> eventview, View view, int position, long l) {
                // The map's order array converts a list row into the parameter number used
                // throughout the map.
                final int note = map.getOrder()[position];

                showSoundDialog(note, channelType, listView);
            }
        });

        final AlertDialog.Builder builder = new ExtendedAlertBuilder(activity)
                .setTitle(resources.getString(midiSectionTitleRes(channelType)))
                .setView(listView);

        final String title1 = resources.getString(StringIds.P0);
        final DialogInterface.OnClickListener defaultButton = BaseScreen.cancelListener;

        final AlertDialog dialog = builder.setNegativeButton(title1, defaultButton)
                .setPositiveButton(resources.getString(StringIds.a8), defaultButton)
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                soundListDialog = null;
            }
        });

        // Set before show, so a second call while this list is open returns early; the dismiss
        // listener clears it.
        soundListDialog = dialog;

        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ConfirmApplyClickListener(this, resources, channelType, listView));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new ConfirmResetClickListener(this, resources, channelType, map, listView));
    }

    /**
     * Permission results are forwarded under the same conditions as activity results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(permissionHelper != null) {
                permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * MIDI tab: shows and frames the groups that depend on platform MIDI, Bluetooth and device
     * mode, then binds the controls.
     */
    void bindMidiPanel(final View rootView, final Prefs.Reader prefs) {
        if(DeviceFeatures.hasMidi(activity)) {
            final View panel = rootView.findViewById(ViewIds.bi);

            panel.setVisibility(View.VISIBLE);

            applyFrameBackground(panel);
        }

        if(DeviceFeatures.hasMidi(activity) && BluetoothUtils.isBluetoothAvailable(activity)) {
            final View panel = rootView.findViewById(ViewIds.rh);

            panel.setVisibility(View.VISIBLE);

            applyFrameBackground(panel);
        }

        applyFrameBackground(rootView.findViewById(ViewIds.ui));
        applyFrameBackground(rootView.findViewById(ViewIds.wi));
        applyFrameBackground(rootView.findViewById(ViewIds.ki));
        applyFrameBackground(rootView.findViewById(ViewIds.qi));
        applyFrameBackground(rootView.findViewById(ViewIds.ij));
        applyFrameBackground(rootView.findViewById(ViewIds.nj));
        applyFrameBackground(rootView.findViewById(ViewIds.ri));
        applyFrameBackground(rootView.findViewById(ViewIds.oi));

        if(DeviceSupport.isModeZeroTwoOrThree()) {
            final View panel = rootView.findViewById(ViewIds.ti);

            panel.setVisibility(View.VISIBLE);

            applyFrameBackground(panel);
        }

        if(DeviceSupport.isModeZeroOneOrThree()) {
            final View panel = rootView.findViewById(ViewIds.vi);

            panel.setVisibility(View.VISIBLE);

            applyFrameBackground(panel);
        }

        bindMidiSection(rootView, prefs);
    }

    /**
     * Sequencer tab: frames its groups and binds its controls.
     */
    void bindSequencerPanel(final View rootView, final Prefs.Reader prefs) {
        applyFrameBackground(rootView.findViewById(ViewIds.Yi));
        applyFrameBackground(rootView.findViewById(ViewIds.Zi));
        applyFrameBackground(rootView.findViewById(ViewIds.aj));

        bindSequencerOptions(rootView, prefs);
    }

    protected void showSettingsDialog() {
        showSettingsDialog(null);
    }

    /**
     * Engine tab: engine options first, then the processing options and its latency controls.
     */
    void bindEnginePanel(final View rootView, final Prefs.Reader prefs) {
        applyFrameBackground(rootView.findViewById(ViewIds.bj));
        applyFrameBackground(rootView.findViewById(ViewIds.ih));

        bindEngineOptions(rootView, prefs);
        bindProcessingOptions(rootView, prefs);
    }

    /**
     * Opens the settings dialog, optionally on the tab whose tag is startTabName. It returns early
     * when the activity shows a restriction dialog, when the dialog is already open, or when
     * storage is not ready. Before building, it snapshots the color scheme and a few layout
     * settings, which the dismiss listener compares to decide what to do next.
     */
    protected void showSettingsDialog(final String startTabName) {
        if(activity.showRestrictedDialogIfNeeded()) {
            return;
        }

        if(settingsDialog != null) {
            return;
        }

        if(!StorageUtils.isStorageReady(activity)) {
            showErrorDialog();

            return;
        }

        // store active color scheme
        initialScheme = SchemeRegistry.current();

        final Resources resources = this.getResources();

        final String title1 = resources.getString(StringIds.Bf);
        final String title2 = resources.getString(StringIds.Sf);
        final String nfTabTitle = resources.getString(StringIds.nf);
        final String mTabTitle = resources.getString(StringIds.Mf);
        final String oTabTitle = resources.getString(StringIds.Rf);
        final String titleFour = resources.getString(StringIds.Of);
        final String titleFive = resources.getString(StringIds.Hf);
        final String titleSix = resources.getString(StringIds.Ef);

        final View rootView = LayoutInflater.from(activity).inflate(LayoutIds.R0, null);

        final View backupPanel = rootView.findViewById(ViewIds.ls);
        final View lookPanel = rootView.findViewById(ViewIds.Cs);
        final View audioPanel = rootView.findViewById(ViewIds.Xr);
        final View sequencerPanel = rootView.findViewById(ViewIds.vs);
        final View synthPanel = rootView.findViewById(ViewIds.As);
        final View enginePanel = rootView.findViewById(ViewIds.xs);
        final View midiPanel = rootView.findViewById(ViewIds.qs);
        final View infoPanel = rootView.findViewById(ViewIds.Bs);

        final Prefs.Reader prefs = Prefs.getDefaultPrefs(activity);

        final boolean session_enabled = AppSettings.sessionActive;
        final boolean ori_enabled = AppSettings.updateAvailable;
        final int view_dpos = prefs.getInt("portraitMainViewPos", MainLayoutPanel.getPanelPosition());
        final int defaultThemeMode = AppSettings.getThemeMode();

        final CustomTabHost tabs = (CustomTabHost) rootView.findViewById(android.R.id.tabhost);

        // Tabs are identified by their titles. A tab is bound the first time it is selected and
        // only refreshed on later visits, so revisiting a tab does not add a second set of
        // listeners or timers.
        final CustomTabHost.TabChangeListener listener = new CustomTabHost.TabChangeListener() {
            private boolean initialized = false;

            // tabs whose content was already bound
            private Set<String> boundTabs = new HashSet<String>();

            @Override
            public void onTabSelected(String tabId) {
                // The very first event comes from the initial tab choice and is not remembered.
                // Later changes are stored in currentTab only when the dialog was opened without a
                // fixed start tab.
                if(initialized) {
                    if(startTabName == null) {
                        currentTab = tabId;
                    }
                } else {
                    initialized = true;
                }

                if(boundTabs.contains(tabId)) {
                    // Revisited audio and engine tabs refresh their latency controls, since the
                    // other tab's copy may have changed the value.
                    if(nfTabTitle.equals(tabId)) {
                        refreshAudioLatencyView(audioPanel);
                    } else if(titleFour.equals(tabId)) {
                        refreshEngineLatencyView(enginePanel);
                    }
                } else {
                    boundTabs.add(tabId);

                    if(title1.equals(tabId)) {
                        bindBackupPanel(backupPanel, prefs);
                    } else if(title2.equals(tabId)) {
                        bindLookPanel(lookPanel, prefs);
                    } else if(nfTabTitle.equals(tabId)) {
                        bindAudioPanel(audioPanel, prefs);
                    } else if(mTabTitle.equals(tabId)) {
                        bindSequencerPanel(sequencerPanel, prefs);
                    } else if(oTabTitle.equals(tabId)) {
                        bindSynthPanelLocal(synthPanel, prefs);
                    } else if(titleFour.equals(tabId)) {
                        bindEnginePanel(enginePanel, prefs);
                    } else if(titleFive.equals(tabId)) {
                        bindMidiPanel(midiPanel, prefs);
                    } else if(titleSix.equals(tabId)) {
                        bindInfoPanel(infoPanel, prefs);
                    }
                }
            }
        };

        tabs.setOnTabChangedAdapter(listener);

        final DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Tabs are added when the dialog shows, in the order that gives indices 0 to 7, so
                // hideTab(3) and hideTab(4) remove the sequencer and synth tabs in modes that lack
                // them.
                tabs.initTabs();
                tabs.addContentTab(ViewIds.ls, title1, title1);
                tabs.addContentTab(ViewIds.Cs, title2, title2);
                tabs.addContentTab(ViewIds.Xr, nfTabTitle, nfTabTitle);
                tabs.addContentTab(ViewIds.vs, mTabTitle, mTabTitle);
                tabs.addContentTab(ViewIds.As, oTabTitle, oTabTitle);
                tabs.addContentTab(ViewIds.xs, titleFour, titleFour);
                tabs.addContentTab(ViewIds.qs, titleFive, titleFive);
                tabs.addContentTab(ViewIds.Bs, titleSix, titleSix);

                if(!DeviceSupport.isModeZeroTwoOrThree()) {
                    tabs.hideTab(3);
                }

                if(!DeviceSupport.isModeZeroOneOrThree()) {
                    tabs.hideTab(4);
                }

                // The start tab is the requested one, else the one last chosen, else the first.
                if(startTabName != null) {
                    tabs.setCurrentTabHostTabByTag(startTabName);
                } else {
                    if(currentTab == null) {
                        tabs.setCurrentTabHostTab(0);
                    } else {
                        tabs.setCurrentTabHostTabByTag(currentTab);
                    }
                }
            }
        };

        final Dialog dialog = new ExtendedAlertBuilder(activity)
                .setOnShowListener(onShowListener)
                .setView(rootView)
                .create();

        settingsDialog = dialog;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Drops the progress listener registered by bindProcessingOptions.
                PreferenceChecker.setListener(null);

                // When the scheme, session flag, orientation flag, panel position and theme mode
                // are all unchanged, only the restart check runs. Otherwise the panel position is
                // reloaded when needed, and applyScreenOn is told whether the scheme changed.
                if(SchemeRegistry.current().equals(initialScheme) &&
                        AppSettings.sessionActive == session_enabled &&
                        AppSettings.updateAvailable == ori_enabled &&
                        prefs.getInt("portraitMainViewPos", view_dpos) == view_dpos &&
                        AppSettings.getThemeMode() == defaultThemeMode) {
                    checkConfigChanged();
                } else {
                    if(!AppSettings.sessionActive) {
                        MainLayoutPanel.loadPanelPosition(activity);
                    }

                    applyScreenOn(isSchemeChanged());
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(permissionHelper != null) {
                        permissionHelper.stop();

                        permissionHelper = null;
                    }
                }

                // Clearing settingsDialog lets the refresh timers cancel themselves a few ticks
                // later and allows the dialog to be opened again.
                progressRoot = null;
                settingsDialog = null;
            }
        });

        dialog.show();
    }

    /**
     * Synth tab: frames its groups and binds its controls.
     */
    void bindSynthPanelLocal(final View rootView, final Prefs.Reader prefs) {
        applyFrameBackground(rootView.findViewById(ViewIds.oj));
        applyFrameBackground(rootView.findViewById(ViewIds.qj));

        bindSynthOptions(rootView, prefs);
    }

    /**
     * Edits one route in a dialog. Three spinners show the channel, in-cab and out-cab; changes go
     * to a pending copy, and OK applies it through applyRoute. A learn button hands the dialog
     * over to MidiRouteHandler, which fills the spinners from a received message.
     */
    void showRouteDialog(final int channelType, final int trackIndex, final ListView view) {
        if(routeDialog != null) {
            return;
        }

        final Resources resources = this.getResources();

        final NoteKey map = getRoute(channelType, trackIndex);

        // Pending route, filled from the spinners and compared with the live route to decide
        // whether OK is enabled.
        final NoteKey map2 = new NoteKey();

        final View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.V0, null);

        final String chName = getRouteName(channelType, trackIndex, resources);

        final TextView title1 = (TextView)dialogView.findViewById(ViewIds.Bu);

        title1.setText(resources.getString(StringIds.G0, chName));

        final TextView title2 = (TextView)dialogView.findViewById(ViewIds.Fu);

        title2.setText(resources.getString(StringIds.I0));

        final View updateButton = dialogView.findViewById(ViewIds.i1);
        final View clearButton = dialogView.findViewById(ViewIds.t4);

        final Spinner chSpinner = (Spinner) dialogView.findViewById(ViewIds.lr);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, getMidiChannelItems());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chSpinner.setAdapter(adapter);
        // Initial positions come from the live route through the conversion matching each list:
        // the drum spinner uses the 19-entry list and the synth spinner the 18-entry one.
        chSpinner.setSelection(toChannelIndex(map.tick));

        final Spinner drumSpinner = (Spinner) dialogView.findViewById(ViewIds.sr);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, getSynthSlotItems());
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        drumSpinner.setAdapter(adapter1);
        drumSpinner.setSelection(toDrumIndex(map.channel));

        final Spinner synthSpinner = (Spinner) dialogView.findViewById(ViewIds.Br);

        ArrayAdapter<String> adapter_synth = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, getDrumChannelItems());
        adapter_synth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        synthSpinner.setAdapter(adapter_synth);
        synthSpinner.setSelection(toSynthIndex(map.note));

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the selection to the defaults: channel -2, and -3 for both cables.
                chSpinner.setSelection(toChannelIndex(-2));
                drumSpinner.setSelection(toDrumIndex(-3));
                synthSpinner.setSelection(toSynthIndex(-3));
            }
        });

        final AlertDialog.Builder builder = new ExtendedAlertBuilder(activity)
                .setTitle(resources.getString(StringIds.H0, chName))
                .setView(dialogView);

        final String title3 = resources.getString(StringIds.y0);
        final DialogInterface.OnClickListener dialogListener = BaseScreen.cancelListener;

        final AlertDialog dialog = builder.setNegativeButton(title3, dialogListener)
                .setPositiveButton(resources.getString(StringIds.s6), dialogListener)
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                resetRouteState();
                routeDialog = null;
            }
        });

        routeDialog = dialog;
        dialog.show();

        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three values are read from the spinners again, so OK stores exactly what is
                // shown.
                map2.tick = spinnerToChannel(chSpinner.getSelectedItemPosition());
                map2.channel = spinnerToDrumIndex(drumSpinner.getSelectedItemPosition());
                map2.note = spinnerToSynthIndex(synthSpinner.getSelectedItemPosition());

                applyRoute(channelType, trackIndex, map2);

                // view is null when the dialog was opened from the MIDI tab, where there is no
                // list to refresh.
                if(view != null) {
                    bindSoundList(view, channelType);
                }

                dialog.cancel();
            }
        });

        // OK starts disabled; the spinner listeners enable it once the pending route differs from
        // the live one.
        okButton.setEnabled(false);

        final AdapterView.OnItemSelectedListener listener1 = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View v, int position, long l) {
                map2.tick = spinnerToChannel(chSpinner.getSelectedItemPosition());

                boolean synthEnabled = true;

                okButton.setEnabled(!map2.matches(map));

                // omni channel does not allow an out cable
                if(map2.tick == -1) {
                    // While the channel is -1, the out-cab is forced to -2 and its spinner is
                    // locked; picking another channel unlocks it.
                    synthSpinner.setSelection(toSynthIndex(-2));

                    synthEnabled = false;
                }

                synthSpinner.setEnabled(synthEnabled);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        chSpinner.setOnItemSelectedListener(listener1);

        drumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View v, int position, long l) {
                map2.channel = spinnerToDrumIndex(drumSpinner.getSelectedItemPosition());
                okButton.setEnabled(!map2.matches(map));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final AdapterView.OnItemSelectedListener listener3 = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View v, int position, long l) {
                map2.note = spinnerToSynthIndex(synthSpinner.getSelectedItemPosition());
                okButton.setEnabled(!map2.matches(map));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        synthSpinner.setOnItemSelectedListener(listener3);

        // Bundles the views and both route objects for the handler, which runs later and
        // independently of this method.
        final MidiRouteViews holder = new MidiRouteViews();

        holder.route = map;
        holder.pendingRoute = map2;
        holder.routeLabel = title1;
        holder.statusLabel = title2;
        holder.channelSpinner = chSpinner;
        holder.drumSpinner = drumSpinner;
        holder.synthSpinner = synthSpinner;
        holder.cabRow = updateButton;
        holder.channelRow = clearButton;
        holder.confirmButton = okButton;

        final Handler handler = new MidiRouteHandler(this, holder);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both learning hooks get the same handler, and the controls stay disabled until
                // MidiRouteHandler re-enables them.
                beginSoundLearn(handler);
                beginMidiLearn(handler);

                title1.setVisibility(View.GONE);
                title2.setVisibility(View.VISIBLE);
                chSpinner.setEnabled(false);
                drumSpinner.setEnabled(false);
                synthSpinner.setEnabled(false);
                updateButton.setEnabled(false);
                clearButton.setEnabled(false);
                okButton.setEnabled(false);
            }
        });
    }

    /**
     * Info tab: frames its group and fills in the device details.
     */
    void bindInfoPanel(final View rootView, final Prefs.Reader prefs) {
        applyFrameBackground(rootView.findViewById(ViewIds.rj));

        fillDeviceInfo(rootView, prefs);
    }

    /**
     * Edits which slot a parameter is mapped to. A few fixed slots only show an information alert
     * and return. Otherwise a 129-entry spinner offers "none" at position 0 and slots 0 to 127 at
     * positions 1 to 128, and OK links or clears the mapping, stores the map and refreshes the
     * list.
     */
    void showSoundDialog(final int seId, final int channelType, final ListView view) {
        if(soundDialog != null) {
            return;
        }

        final Resources resources = this.getResources();

        final ChannelMap map = getSoundList(channelType);

        final String name = map.getName(seId);

        if(channelType == 0) {
            if(seId == 92) {
                new ExtendedAlertBuilder(activity)
                        .setTitle(resources.getString(StringIds.O2, name))
                        .setMessage(resources.getString(StringIds.Q2, "0", "63", "Slot A-01", name))
                        .setPositiveButton(
                                resources.getString(StringIds.s6),
                                BaseScreen.cancelListener
                        ).show();

                return;
            } else if(seId == 100) {
                new ExtendedAlertBuilder(activity)
                        .setTitle(resources.getString(StringIds.O2, name))
                        .setMessage(resources.getString(StringIds.P2, Integer.valueOf(138), Integer.valueOf(1), Integer.valueOf(10), name, resources.getString(StringIds.B5)))
                        .setPositiveButton(
                                resources.getString(StringIds.s6),
                                BaseScreen.cancelListener
                        ).show();

                return;
            }
        } else if(channelType == 2) {
            if(seId == 201) {
                new ExtendedAlertBuilder(activity)
                        .setTitle(resources.getString(StringIds.O2, name))
                        .setMessage(resources.getString(StringIds.Q2, "0", "63", "Slot A-01", name))
                        .setPositiveButton(
                                resources.getString(StringIds.s6),
                                BaseScreen.cancelListener
                        ).show();

                return;
            }
        } else if(channelType == 3) {
            if(seId == 201) {
                new ExtendedAlertBuilder(activity)
                        .setTitle(resources.getString(StringIds.O2, name))
                        .setMessage(resources.getString(StringIds.Q2, "0", "63", "Slot A-01", name))
                        .setPositiveButton(
                                resources.getString(StringIds.s6),
                                BaseScreen.cancelListener
                        ).show();

                return;
            }
        }

        // Current slot of this parameter, or -1 when unmapped, which places the spinner at
        // position 0.
        final int sync_num = map.getChannel(seId);

        final View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.X0, null);

        final TextView title2 = (TextView)dialogView.findViewById(ViewIds.Bu);

        title2.setText(resources.getString(trackTitleRes(channelType), name));

        final TextView title3 = (TextView)dialogView.findViewById(ViewIds.Fu);

        title3.setText(resources.getString(soundDialogHintRes(channelType)));

        final Spinner midiChannelSpinner = (Spinner)dialogView.findViewById(ViewIds.kr);
        final View updateButton = dialogView.findViewById(ViewIds.i1);
        final View clearButton = dialogView.findViewById(ViewIds.t4);

        final String[] entries = new String[129];

        entries[0] = resources.getString(StringIds.Z5);

        for(int i = 1; i < 129; i++) {
            entries[i] = formatSoundItem(i-1, map, channelType, resources);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        midiChannelSpinner.setAdapter(adapter);
        midiChannelSpinner.setSelection(sync_num + 1);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                midiChannelSpinner.setSelection(0);
            }
        });

        final AlertDialog.Builder builder = new ExtendedAlertBuilder(activity)
                .setTitle(resources.getString(soundDialogTitleRes(channelType), name))
                .setView(dialogView);

        final String title4 = resources.getString(StringIds.y0);
        final DialogInterface.OnClickListener dialogListener = BaseScreen.cancelListener;

        final AlertDialog dialog = builder.setNegativeButton(title4, dialogListener)
                .setPositiveButton(resources.getString(StringIds.s6), dialogListener)
                .create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                resetRouteState();
                soundDialog = null;
            }
        });

        soundDialog = dialog;
        dialog.show();

        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position minus one is the new slot. For example, a parameter on slot 36 sits at
                // position 37; choosing position 0 gives -1, which differs from 36, so the mapping
                // is cleared.
                final int sc = midiChannelSpinner.getSelectedItemPosition() - 1;

                if(sc != -1) {
                    if(sc != sync_num) {
                        map.link(sc, seId);
                    }
                } else {
                    if(sc != sync_num) {
                        map.clearNote(seId);
                    }
                }

                // The map is stored and the list refreshed even when nothing changed.
                saveMidiMappings(channelType);

                setRouteNames(view, channelType);

                // cancel() runs the cancel listener, which resets route state and clears
                // soundDialog.
                dialog.cancel();
            }
        });

        okButton.setEnabled(false);

        midiChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> eventview, View v, int position, long l) {
                // OK is enabled only for a position other than the current slot's.
                okButton.setEnabled((position - 1) != sync_num);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final SlotViews holder = new SlotViews();

        holder.trackIndex = sync_num;
        holder.titleLabel = title2;
        holder.hintLabel = title3;
        holder.spinner = midiChannelSpinner;
        holder.spinnerRow = updateButton;
        holder.clearRow = clearButton;
        holder.okButton = okButton;

        final Handler handler = new SlotHandler(this, holder);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 learns a sound and every other type learns a MIDI message; both report
                // back through SlotHandler.
                if(channelType != 1) {
                    beginMidiLearn(handler);
                } else {
                    beginSoundLearn(handler);
                }

                title2.setVisibility(View.GONE);
                title3.setVisibility(View.VISIBLE);
                midiChannelSpinner.setEnabled(false);
                updateButton.setEnabled(false);
                clearButton.setEnabled(false);
                okButton.setEnabled(false);
            }
        });
    }

    /**
     * Look tab: frames its groups, hiding one group when DeviceSupport.isModeZeroOneOrTwo() is
     * true, then binds the display, scheme, file browser, fader, touch-move and flash options.
     */
    void bindLookPanel(final View rootView, final Prefs.Reader prefs) {
        applyFrameBackground(rootView.findViewById(ViewIds.Gi));
        applyFrameBackground(rootView.findViewById(ViewIds.sh));
        applyFrameBackground(rootView.findViewById(ViewIds.Jh));
        applyFrameBackground(rootView.findViewById(ViewIds.xj));

        if(DeviceSupport.isModeZeroOneOrTwo()) {
            rootView.findViewById(ViewIds.tj).setVisibility(View.GONE);
        } else {
            applyFrameBackground(rootView.findViewById(ViewIds.tj));
        }

        applyFrameBackground(rootView.findViewById(ViewIds.ai));

        bindDisplayOptions(rootView, prefs);
        bindSchemeSpinner(rootView, prefs);
        bindFileBrowserOptions(rootView, prefs);
        bindFaderOptions(rootView, prefs);
        bindTouchMoveOptions(rootView, prefs);
        bindFlashOptions(rootView, prefs);
    }

    /**
     * Lists all tracks of one type with their route summaries. Tapping a row opens that row's
     * route dialog and passes this list, so the list is refreshed after OK.
     */
    void showChannelDialog(final int pageSizeType) {
        if(channelDialog != null) {
            return;
        }

        final Resources resources = this.getResources();

        final ListView listView = new ListView(activity);

        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(true);
        listView.setCacheColorHint(0);
        listView.setScrollbarFadingEnabled(false);

        bindSoundList(listView, pageSizeType);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> eventview, View view, int position, long l) {
                // Row 0 is the selected-track entry, so position - 1 yields -1 there.
                showRouteDialog(pageSizeType, position-1, listView);
            }
        });

        final AlertDialog dialog = new ExtendedAlertBuilder(activity)
                .setTitle(getTrackDialogTitleRes(pageSizeType))
                .setView(listView)
                .setNegativeButton(
                        resources.getString(StringIds.P0),
                        BaseScreen.cancelListener
                ).create();

        // The field is cleared from the cancel listener; the negative button's listener is
        // replaced after show().
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                channelDialog = null;
            }
        });

        channelDialog = dialog;
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new BulkApplyClickListener(this, resources, pageSizeType, listView));
    }

    /**
     * Binds the engine options: a checkbox shown only in mode three, and EmulatorCore.gain
     * presented as text, a slider and four step buttons, stored under defaultBpm.
     */
    void bindEngineOptions(final View rootView, final Prefs.Reader prefs) {
        if(DeviceSupport.isModeThree()) {
            CheckBox enable = (CheckBox)rootView.findViewById(ViewIds.ye);

            enable.setVisibility(View.VISIBLE);
            enable.setChecked(EmulatorCore.bpmAutomationAllowed);

            enable.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            EmulatorCore.bpmAutomationAllowed = isChecked;

                            final Prefs.Reader.Writer writer = prefs.edit();

                            writer.putBoolean("allwBpmAutomation", isChecked);

                            writer.apply();
                        }
                    }
            );
        }

        final float bpm = EmulatorCore.gain;

        final TextView val = (TextView)rootView.findViewById(ViewIds.mt);

        val.setText(NumberFormats.formatDecimalOptionalPad(bpm, false));

        final SeekBar seek = (SeekBar)rootView.findViewById(ViewIds.Fo);

        // The slider maps values through MidiSetup.volumeFromSlider and snapVolume, and the label
        // and preference take the snapped value.
        seek.setMax(9790);
        seek.setProgress(MidiSetup.volumeFromSlider(bpm));

        seek.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    final float newBpm = MidiSetup.snapVolume(progress, 1);

                    EmulatorCore.gain = newBpm;

                    val.setText(NumberFormats.formatDecimalOptionalPad(newBpm, false));

                    final Prefs.Reader.Writer writer = prefs.edit();

                    writer.putFloat("defaultBpm", newBpm);

                    writer.apply();
                }
            }
        });

        rootView.findViewById(ViewIds.N0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps in FixedPoint units: the value is converted to a short, shifted by 10 and
                // converted back, then clamped at 20.
                float newBpm = FixedPoint.shortToFloat((short)(FixedPoint.floatToShort(EmulatorCore.gain) - 10));

                if(newBpm < 20f) {
                    newBpm = 20f;
                }

                EmulatorCore.gain = newBpm;

                val.setText(NumberFormats.formatDecimalOptionalPad(newBpm, false));

                seek.setProgress(MidiSetup.volumeFromSlider(newBpm));

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putFloat("defaultBpm", newBpm);

                writer.apply();
            }
        });

        rootView.findViewById(ViewIds.O0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Single-unit step down, with the same floor of 20.
                float newBpm = FixedPoint.shortToFloat((short)(FixedPoint.floatToShort(EmulatorCore.gain) - 1));

                if(newBpm < 20f) {
                    newBpm = 20f;
                }

                EmulatorCore.gain = newBpm;

                val.setText(NumberFormats.formatDecimalOptionalPad(newBpm, false));

                seek.setProgress(MidiSetup.volumeFromSlider(newBpm));

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putFloat("defaultBpm", newBpm);

                writer.apply();
            }
        });

        rootView.findViewById(ViewIds.P0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step up by 10 units, clamped at 999.
                float newBpm = FixedPoint.shortToFloat((short)(FixedPoint.floatToShort(EmulatorCore.gain) + 10));

                if(newBpm > 999f) {
                    newBpm = 999f;
                }

                EmulatorCore.gain = newBpm;

                val.setText(NumberFormats.formatDecimalOptionalPad(newBpm, false));

                seek.setProgress(MidiSetup.volumeFromSlider(newBpm));

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putFloat("defaultBpm", newBpm);

                writer.apply();
            }
        });

        rootView.findViewById(ViewIds.Q0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single-unit step up, with the same ceiling.
                float newBpm = FixedPoint.shortToFloat((short)(FixedPoint.floatToShort(EmulatorCore.gain) + 1));

                if(newBpm > 999f) {
                    newBpm = 999f;
                }

                EmulatorCore.gain = newBpm;

                val.setText(NumberFormats.formatDecimalOptionalPad(newBpm, false));

                seek.setProgress(MidiSetup.volumeFromSlider(newBpm));

                final Prefs.Reader.Writer writer = prefs.edit();

                writer.putFloat("defaultBpm", newBpm);

                writer.apply();
            }
        });
    }

    // spinner position of an audio system, see toSystemIndex
    int toChannelPosition(int audioSystem) {
        // Inverse of toSystemIndex using the same slot layout. For example, with exclusive off and
        // deep and low latency on, deep is slot 0, normal 1 and low latency 2, so system 0 returns
        // 2.
        final boolean deep_allowed = AudioTrackOutput.deepBufferEnabled;
        final int exclusive = AudioTrackOutput.exclusiveMode ? 1 : 0;
        final boolean lowLatency_allowed = AudioTrackOutput.lowLatencyEnabled;

        int slot_lowLatency = -1;

        final int slot_exclusive = exclusive != 0 ? 0 : -1;

        final int slot_normal;
        final int slot_deep;

        if(deep_allowed) {
            slot_normal = exclusive + 1;
            slot_deep = exclusive;
        } else {
            slot_normal = exclusive;
            slot_deep = -1;
        }

        if(lowLatency_allowed) {
            slot_lowLatency = slot_normal + 1;
        }

        if(exclusive != 0 && audioSystem == 2) {
            return slot_exclusive;
        }

        if(deep_allowed && audioSystem == 3) {
            return slot_deep;
        }

        if(lowLatency_allowed && audioSystem == 0) {
            return slot_lowLatency;
        }

        // Systems whose option is not offered fall back to the normal slot.
        return slot_normal;
    }

    /**
     * Subclass hooks called from this class's handlers. The start and stop pairs follow the flash
     * checkboxes, the track-index and selection hooks come from applyRoute, and the learn hooks
     * receive the handler that reports results.
     */
    protected abstract void stopVuMeters();

    protected abstract void refreshMidiRouting();

    protected abstract int getDrumTrackIndex();

    protected abstract int getSynthTrackIndex();

    protected abstract void stopKeybFlash();

    protected abstract void stopLedBar();

    protected abstract void stopPadFlash();

    protected abstract void onClockChanged();

    /**
     * Called when the route dialog is dismissed or the sound dialog is cancelled, before its field
     * is cleared.
     */
    protected abstract void resetRouteState();

    protected abstract void updateMidiDataFlag();

    /**
     * The dialog stays in learning mode, with its controls disabled, until a message reaches the
     * given handler. MidiRouteHandler reads arg1 and arg2; SlotHandler reads what.
     */
    protected abstract void beginMidiLearn(Handler handler);

    protected abstract void beginSoundLearn(Handler handler);

    protected abstract void sendRouteRequest(Prefs.Reader prefs, ConfirmCallback callback);

    protected abstract void requestPermissions();

    protected abstract void startParamModFollow();

    protected abstract void startVuMeters();

    protected abstract void updateDrumTrackSelection(int trackIndex);

    protected abstract void clearGlobalRoute();

    protected abstract void updateSynthTrackSelection(int trackIndex);

    protected abstract void stopParamModFollow();

    /**
     * Views and route objects of an open route dialog, handed to MidiRouteHandler.
     */
    static class MidiRouteViews {
        TextView routeLabel;
        TextView statusLabel;
        Spinner channelSpinner;
        Spinner drumSpinner;
        Spinner synthSpinner;
        View cabRow;
        View channelRow;
        Button confirmButton;
        NoteKey route;
        NoteKey pendingRoute;
    }

    // applies a learned midi route to the route dialog
    static class MidiRouteHandler extends MainHandler {
        /**
         * Weak, so a pending message does not keep the screen alive; handleMessage does nothing
         * once the screen is gone.
         */
        private final WeakReference<SettingsScreenBase> screenRef;
        // Held strongly: nothing else keeps the dialog's views while the learning waits.
        private final MidiRouteViews viewsRef;

        MidiRouteHandler(SettingsScreenBase screen, MidiRouteViews views) {
            screenRef = new WeakReference<SettingsScreenBase>(screen);
            viewsRef = views;
        }

        @Override
        public void handleMessage(Message msg) {
            final SettingsScreenBase context = screenRef.get();
            final MidiRouteViews views = viewsRef;

            if(context == null || views == null) {
                return;
            }

            // arg2 carries the learned channel and arg1 the learned in-cab.
            final int channel = views.pendingRoute.tick = msg.arg2;

            views.pendingRoute.channel = msg.arg1;

            // Derives the out-cab from the defaults: -2 when the out default is -2; the learned
            // in-cab when both defaults are equal; the out default when the learned in-cab equals
            // the in default; -2 otherwise. With anyValue 1 and defaultTick 3, learning in-cab 1
            // gives out-cab 3, and in-cab 2 gives -2.
            if(NoteKey.defaultTick == -2) {
                views.pendingRoute.note = -2;
            } else if(NoteKey.defaultTick == NoteKey.anyValue) {
                views.pendingRoute.note = msg.arg1;
            } else {
                if(msg.arg1 == NoteKey.anyValue && NoteKey.defaultTick != NoteKey.anyValue) {
                    views.pendingRoute.note = NoteKey.defaultTick;
                } else {
                    views.pendingRoute.note = -2;
                }
            }

            // The spinners show the learned values, and their listeners update the pending route
            // again as the selection events arrive.
            views.channelSpinner.setSelection(context.toChannelIndex(channel));

            views.drumSpinner.setSelection(context.toDrumIndex(views.pendingRoute.channel));

            views.synthSpinner.setSelection(context.toSynthIndex(views.pendingRoute.note));

            views.routeLabel.setVisibility(View.VISIBLE);
            views.statusLabel.setVisibility(View.GONE);
            views.channelSpinner.setEnabled(true);
            views.drumSpinner.setEnabled(true);
            views.synthSpinner.setEnabled(true);
            views.cabRow.setEnabled(true);
            views.channelRow.setEnabled(true);
            // Controls return to their normal state, and OK is enabled only if the learned route
            // differs from the live one.
            views.confirmButton.setEnabled(!views.pendingRoute.matches(views.route));
        }
    }

    /**
     * Views of an open sound dialog; trackIndex holds the slot that was mapped when the dialog
     * opened.
     */
    static class SlotViews {
        int trackIndex;
        TextView titleLabel;
        TextView hintLabel;
        Spinner spinner;
        View spinnerRow;
        View clearRow;
        Button okButton;
    }

    // applies a learned midi slot to the sound dialog
    static class SlotHandler extends MainHandler {
        /**
         * Weak, for the same reason as in MidiRouteHandler.
         */
        private final WeakReference<SettingsScreenBase> screenRef;
        // Held strongly: nothing else keeps the dialog's views while the learning waits.
        private final SlotViews viewsRef;

        SlotHandler(SettingsScreenBase screen, SlotViews views) {
            screenRef = new WeakReference<SettingsScreenBase>(screen);
            viewsRef = views;
        }

        @Override
        public void handleMessage(Message msg) {
            final SettingsScreenBase context = screenRef.get();
            final SlotViews views = viewsRef;

            if(context == null || views == null) {
                return;
            }

            // what carries the learned slot. The position is slot + 1 because position 0 is the
            // none entry.
            final int pick = msg.what;

            views.spinner.setSelection(pick + 1);
            views.titleLabel.setVisibility(View.VISIBLE);
            views.hintLabel.setVisibility(View.GONE);
            views.spinner.setEnabled(true);
            views.spinnerRow.setEnabled(true);
            views.clearRow.setEnabled(true);
            views.okButton.setEnabled(pick != views.trackIndex);
        }
    }
}
