/*
 * Runs app startup behind a splash progress bar. It loads stored preferences into static settings
 * of the display, sequencer, synth, editor and MIDI classes, starts an audio output, and handles
 * the storage-permission flow. A subclass calls initProgressBar before anything that moves the
 * bar, then initializeApp. initializeApp loads display preferences, then audio and track limits,
 * then MIDI settings, then calls the abstract hooks, and ends in onInitComplete either at once or
 * after storage permission is granted. checkStorageAndStartAudio checks storage, then starts an
 * engine and falls back to the plain AudioTrack output if the chosen one fails. finish ends the
 * whole process, not only the activity.
 */
package com.jalvilix.gstompercommon;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.AbsHorizontalSeekBar;
import com.jalvilix.android.common.seekbar.AbsVerticalSeekBar;
import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.android.common.view.HorizontalLabelBox;
import com.jalvilix.android.common.view.VerticalLabelBox;
import com.jalvilix.android.common.xypad.AbsXyPad;
import com.jalvilix.audio.AaudioAudioThread;
import com.jalvilix.audio.AudioTrackOutput;
import com.jalvilix.audio.DynamicAudioTrackOutput;
import com.jalvilix.audio.OpenSlesAudioThread;
import app.audio.PolyphonicSource;
import app.audio.SynthAudioSource;
import app.audio.SynthSource;
import app.audio.util.AudioStatusInfo;
import app.audio.util.DeviceSupport;
import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.dialog.ExtendedAlertBuilder;
import app.dialog.DialogUtils;
import app.display.AppSettings;
import app.display.BackgroundCache;
import app.display.FullscreenHelper;
import app.display.HandlerFactory;
import app.display.PermissionRequest;
import app.display.Prefs;
import app.display.ScreenMetrics;
import app.display.SkinLoader;
import app.display.StorageUtils;
import app.fileio.AppDirs;
import app.fileio.StorageException;
import app.fileio.SampleFileHelper;
import app.filebrowser.FileBrowserDialog;
import app.midi.MidiParamTables;
import app.midi.NoteKey;
import midi.FeatureFlags;
import app.sequencer.EmulatorCore;
import app.sequencer2.LinkedModeState;
import app.sequencer2.MidiSetup;
import settings.DefaultValues;
import app.touch.BaseScreen;
import app.ui.ConfirmCallback;
import app.util.ArrayUtils;
import timer.TimerCallback;
import audio.engine.AudioInitException2;
import audio.engine.AudioRecorder;
import sampler.AudioEncoder;
import sampler.AudioSource;

public abstract class BaseInitActivity
  extends Activity
{
  /**
   * Main-thread handler: startAudioEngine posts the error toasts through it, and the fullscreen
   * helper is attached with it in onCreate.
   */
  Handler uiHandler = HandlerFactory.newMainHandler();
  /**
   * Stays null until onCreate attaches the helper, which is why onWindowFocusChanged checks it
   * before use.
   */
  FullscreenHelper windowEffects = null;
  // Number of steps the progress bar is divided into.
  private int progressStep;
  
  // Splash screen progress bar.
  private HorizontalProgressBar progressBar; 

  // Toast error messages.
  Runnable openSlesErrorToast = new Runnable(){
        // Each toast fills the audioSystemInitFailed format string with the name of the audio
        // system that failed; startAudioEngine picks one by performanceMode 0, 2 or 3.
        public void run() {
          Toast.makeText(BaseInitActivity.this, BaseInitActivity.this.getResources().getString(StringIds.audioSystemInitFailed, BaseInitActivity.this.getResources().getString(StringIds.audioSystemOpenSles)), Toast.LENGTH_LONG).show();
        }
      };
  Runnable audioThreadErrorToast = new Runnable(){
        public void run() {
          Toast.makeText(BaseInitActivity.this, BaseInitActivity.this.getResources().getString(StringIds.audioSystemInitFailed, BaseInitActivity.this.getResources().getString(StringIds.audioSystemDynamicAudioTrack)), Toast.LENGTH_LONG).show();
        }
      };
  Runnable aaudioErrorToast = new Runnable(){
        public void run() {
          Toast.makeText(BaseInitActivity.this, BaseInitActivity.this.getResources().getString(StringIds.audioSystemInitFailed, BaseInitActivity.this.getResources().getString(StringIds.audioSystemAaudio)), Toast.LENGTH_LONG).show();
        }
      };
  // Storage permission request
  PermissionRequest permissionRequest = null;
  
  /**
   * Called from finish just before the process is killed. The method is looked up by reflection,
   * so on a runtime that lacks it the lookup throws and the exception is ignored.
   */
  private void enableFinalizersOnExit() {
    try {
      System.class.getMethod("runFinalizersOnExit", boolean.class).invoke(null, true);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Opens the Skins screen through openSkinsPicker during initializeApp, before the screen setup
   * and the subclass UI are built.
   */
  private void initSkinSelection()
  {
    openSkinsPicker();
  }
  
  /**
   * Copies stored audio, track-count and editor preferences into static engine fields, correcting
   * out-of-range track and voice counts in storage as well. The two try blocks each swallow
   * exceptions, so a failure in the first block still lets the second run, but it leaves the
   * fields set before the failure in place.
   */
  private void restoreAudioSettings(int maxSeqTracks, int maxSynthTracks)
  {
    try
    {
      // Set from the device buffer size before any preference is read, so the value does not
      // depend on stored settings.
      EmulatorCore.threshold = DeviceSupport.getBufferSize();
      
      Prefs.Reader prefs = Prefs.getDefaultPrefs(this);
      
      // The audio system code chosen here picks the output in startAudioEngine: 0 is the OpenSL ES
      // thread, 1 (and any unknown value) the plain AudioTrack output, 2 the dynamic AudioTrack
      // output, 3 AAudio.
      AudioTrackOutput.performanceMode = prefs.getInt("audioSystem", DeviceSupport.getApiLevelCode());
      
      // On API 24 and later, a stored AAudio choice (3) on a device that is not high-end is stored
      // as 2 with latency level 0, and the field is then read back from preferences.
      if ((Build.VERSION.SDK_INT >= 24) && (AudioTrackOutput.performanceMode == 3) && (!DeviceSupport.isHighEndDevice()))
      {

        Prefs.Reader.Writer editor = prefs.edit();
        editor.putInt("audioSystem", 2);
        

        editor.putInt("audioLatencyLevel", 0);
        
        editor.apply();
        
        AudioTrackOutput.performanceMode = prefs.getInt("audioSystem", DeviceSupport.getApiLevelCode());
      }
      

      PlaybackSession.bufferSize = prefs.getInt("modApplyIntvLen", PlaybackSession.bufferSize);
      

      // A stored sample rate of -1 is dropped from preferences, so the read below falls back to
      // the device sample rate. If the removal throws, the error is ignored.
      if (prefs.hasKey("initSampleRate"))
      {
        int curSampleRate = prefs.getInt("initSampleRate", -99);
        if (curSampleRate == -1) {
          try
          {
            Prefs.Reader.Writer editor = prefs.edit();
            editor.remove("initSampleRate");
            editor.apply();
          } catch (Exception ex) {}
        }
      }
      AudioTrackOutput.outputSampleRate = prefs.getInt("initSampleRate", DeviceSupport.getSampleRate());
      

      // The old boolean key, when present, only supplies the default for audioLatencyLevel (true
      // gives 1, false gives 0) and is then removed. Otherwise the default is the device density
      // level.
      int defaultAudioLatency = DeviceSupport.getDensityLevel();
      if (prefs.hasKey("useHigherAudioLatency"))
      {
        defaultAudioLatency = prefs.getBoolean("useHigherAudioLatency", false) ? 1 : 0;
        try
        {
          Prefs.Reader.Writer editor = prefs.edit();
          editor.remove("useHigherAudioLatency");
          editor.apply();
        } catch (Exception ex) {}
      }
      

      AudioTrackOutput.latencyMode = prefs.getInt("audioLatencyLevel", defaultAudioLatency);
      
      // The stored sequencer track count is clamped to 6..maxSeqTracks and written back when out
      // of range. With a maximum of 16: stored 20 is written as 16 and pageSize becomes 16; stored
      // 4 becomes 6; stored 10 is kept. Without this mode, pageSize is 1.
      if (DeviceSupport.isModeZeroTwoOrThree())
      {
        int curSeqTracks = prefs.getInt("nrOfSequencerTracks", DeviceSupport.getDefaultCount());
        
        if (curSeqTracks > maxSeqTracks)
        {


          Prefs.Reader.Writer editor = prefs.edit();
          editor.putInt("nrOfSequencerTracks", maxSeqTracks);
          editor.apply();
        }
        else if (curSeqTracks < 6)
        {


          Prefs.Reader.Writer editor = prefs.edit();
          editor.putInt("nrOfSequencerTracks", 6);
          editor.apply();
          
          maxSeqTracks = 6;
        }
        else
        {
          maxSeqTracks = curSeqTracks;
        }
        EmulatorCore.pageSize = maxSeqTracks;
      }
      else {
        EmulatorCore.pageSize = 1;
      }
      
      // The synth track count is clamped to 1..maxSynthTracks into lineCount, and the voice count
      // to 2..12 into columnCount. For example, 16 stored voices are written back as 12. Without
      // this mode, both values are 1.
      if (DeviceSupport.isModeZeroOneOrThree())
      {

        int curSynthTracks = prefs.getInt("nrOfSynthTracks", DeviceSupport.getPolyphonyLimit());
        
        if (curSynthTracks > maxSynthTracks)
        {


          Prefs.Reader.Writer editor = prefs.edit();
          editor.putInt("nrOfSynthTracks", maxSynthTracks);
          editor.apply();
        }
        else if (curSynthTracks < 1)
        {


          Prefs.Reader.Writer editor = prefs.edit();
          editor.putInt("nrOfSynthTracks", 1);
          editor.apply();
          
          maxSynthTracks = 1;
        }
        else
        {
          maxSynthTracks = curSynthTracks;
        }
        EmulatorCore.lineCount = maxSynthTracks;
        

        int curSynthVoices = prefs.getInt("nrOfSynthVoices", DeviceSupport.getPreferredVoices());
        
        if (curSynthVoices > 12)
        {


          Prefs.Reader.Writer editor = prefs.edit();
          editor.putInt("nrOfSynthVoices", 12);
          editor.apply();
          

          curSynthVoices = 12;
        }
        else if (curSynthVoices < 2)
        {


          Prefs.Reader.Writer editor = prefs.edit();
          editor.putInt("nrOfSynthVoices", 2);
          editor.apply();
          

          curSynthVoices = 2;
        }
        EmulatorCore.columnCount = curSynthVoices;
      }
      else
      {
        EmulatorCore.lineCount = 1;
        EmulatorCore.columnCount = 1;
      }
      
      // EmulatorCore.gain is read from the defaultBpm key with 128 as its default; the setters and
      // fields here take stored values with no clamping.
      EmulatorCore.setSpeed(prefs.getInt("displayLatencyComp", 0));
      
      EmulatorCore.enabled = prefs.getBoolean("allowPtrnChgSmpOvlp", true);
      EmulatorCore.dirty = prefs.getBoolean("monophonyEnabled", false);
      EmulatorCore.gain = prefs.getFloat("defaultBpm", 128.0F);
      

      EmulatorCore.bpmAutomationAllowed = prefs.getBoolean("allwBpmAutomation", false);
    }
    catch (Exception ex) {}
    

    // Each read here uses the field's current value (or a device-derived flag) as its default, so
    // an absent key leaves the existing value unchanged.
    try
    {
      Prefs.Reader prefs = Prefs.getDefaultPrefs(this);
      EmulatorCore.maskMode = prefs.getInt("autoCloneBarsMode", 0);
      

      MidiSetup.sessionActive = prefs.getBoolean("trigAccentChained", false);
      MidiSetup.usbPending = prefs.getBoolean("noteEditSilent", false);
      MidiSetup.demoMode = prefs.getBoolean("stepEditAutoInit", false);
      MidiSetup.recordingFlag = prefs.getBoolean("editPlayPosLinked", false);
      MidiSetup.midiInEnabled = prefs.getBoolean("padFlashFollow", DeviceSupport.isStreamingEnabled());
      MidiSetup.midiOutEnabled = prefs.getBoolean("keybFlashFollow", DeviceSupport.isHighDensityMode());
      MidiSetup.clockEnabled = prefs.getBoolean("ledBarFollow", DeviceSupport.isEnabled());
      MidiSetup.noteEnabled = prefs.getBoolean("paramModFollow", DeviceSupport.isDensityAtLeastTwo());
      MidiSetup.controlEnabled = prefs.getBoolean("vuMetersFollow", DeviceSupport.supportsDensityTwo());
      MidiSetup.drumEnabled = prefs.getBoolean("clickTrkPdModeNavi", MidiSetup.drumEnabled);
      MidiSetup.globalEnabled = prefs.getBoolean("tonalGridSingleNoteTouchMoveDrp", MidiSetup.globalEnabled);
      MidiSetup.synthEnabled = prefs.getBoolean("defaultChngSceneAtEndOfQuantum", MidiSetup.synthEnabled);
      MidiSetup.legacyMode = prefs.getBoolean("beatDivForceMathNotation", MidiSetup.legacyMode);
      

      MidiSetup.resolution = prefs.getInt("dpadTrackPadZoom", MidiSetup.resolution);
      MidiSetup.velocityEnabled = prefs.getBoolean("nseqPlayOnTouchGrid", MidiSetup.velocityEnabled);
      MidiSetup.latencyEnabled = prefs.getBoolean("pseqPlayOnTouchGrid", MidiSetup.latencyEnabled);
      // The byte casts keep only the low 8 bits of the stored int; a stored 200, for example,
      // becomes -56.
      MidiSetup.portCount = ((byte)prefs.getInt("pseqDefaultNoteLen", MidiSetup.portCount));
      MidiSetup.tickOffset = ((byte)prefs.getInt("pseqDefaultVelocity", MidiSetup.tickOffset));
      MidiSetup.pageIndex = prefs.getInt("sustainPedalMode", MidiSetup.pageIndex);
      
      LinkedModeState.snapMode = prefs.getInt("beatTimeSnapInMode", LinkedModeState.snapMode);
      LinkedModeState.linked = prefs.getBoolean("showArrangerGridLines", LinkedModeState.linked);
      
      SynthAudioSource.positiveScale = prefs.getInt("pitchBendUpRange", SynthAudioSource.positiveScale);
      SynthAudioSource.negativeScale = prefs.getInt("pitchBendDownRange", SynthAudioSource.negativeScale);
      // These three percentages go through the classes' setters and getters rather than direct
      // field writes.
      SynthAudioSource.setPercent(prefs.getInt("velocityRangePercent", SynthAudioSource.getPercent()));
      SynthSource.setMasterPercent(prefs.getInt("smpVelocityRangePercent", SynthSource.getMasterPercent()));
      PolyphonicSource.setLevelPercent(prefs.getInt("metronomeVolumePercent", PolyphonicSource.getLevelPercent()));
      

      EmulatorCore.lowThreshold = prefs.getInt("randomModRangePercent", EmulatorCore.lowThreshold);
      EmulatorCore.highThreshold = prefs.getInt("randomVelRange", EmulatorCore.highThreshold);
      EmulatorCore.volumePercent = prefs.getInt("genModUpperPercent", EmulatorCore.volumePercent);
      EmulatorCore.offsetPercent = prefs.getInt("genModLowerPercent", EmulatorCore.offsetPercent);
      EmulatorCore.presetIndex = prefs.getInt("genModWaveformType", EmulatorCore.presetIndex);
      EmulatorCore.invert = prefs.getBoolean("genModWaveformInvert", EmulatorCore.invert);
      

      WaveformEditor.autoUpdateEnabled = prefs.getBoolean("seSnapMarkerToZeroPass", WaveformEditor.autoUpdateEnabled);
      WaveformEditor.snapRange = prefs.getInt("seZeroPassScanRange", WaveformEditor.snapRange);
      WaveformEditor.scrollStep = prefs.getInt("seSmoothDelete1XfadeMs", WaveformEditor.scrollStep);
      WaveformEditor.minSpacing = prefs.getInt("seSmoothDelete2XfadeMs", WaveformEditor.minSpacing);
      WaveformEditor.minLevelDb = prefs.getInt("seNoiseGate1ThresholdDb", WaveformEditor.minLevelDb);
      WaveformEditor.levelFloorDb = prefs.getInt("seNoiseGate2ThresholdDb", WaveformEditor.levelFloorDb);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Must run after loadAppPreferences, which sets AppSettings.updateAvailable, and after the
   * subclass has set a layout that holds the init views. Requested orientation 6 is Android's
   * sensor landscape and 0 is fixed landscape.
   */
  private void applyScreenSetup()
  {
    setRequestedOrientation(AppSettings.updateAvailable ? 6 : 0);
    

    // Applies a 3-unit margin, scaled by BaseScreen, on all four sides of the init content view.
    float margin = BaseScreen.scaleToScreen(3.0F);
    BaseScreen.applyMargins(findViewById(ViewIds.initContent), margin, margin, margin, margin);
    

    // These splash bitmaps are among those evicted in onDestroy.
    findViewById(ViewIds.initMainLayer).setBackground(SkinLoader.getDrawable("rinit_bg_main.png", true));
    
    findViewById(ViewIds.initBackgroundLayer).setBackground(SkinLoader.getDrawable("rinit_bg.jpg", true));
  }
  
  /**
   * Loads theme, colour, touch and storage preferences and then applies the colours and typefaces
   * to the shared view classes. The colour arrays start as copies of the defaults, so any key
   * missing, or not reached because of an exception, keeps its default value.
   */
  private void loadAppPreferences(String fixLocale, String gplayBuild)
  {
    int[] savedIconColorsA = ArrayUtils.copyArray(DefaultValues.bgColorDefaults);

    int[] savedAreaColorsA = ArrayUtils.copyArray(DefaultValues.buttonColorDefaultsA);
    int[] savedAreaColorsB = ArrayUtils.copyArray(DefaultValues.buttonColorDefaultsB);
    int[] savedAreaColorsC = ArrayUtils.copyArray(DefaultValues.buttonColorDefaultsC);
    int[] savedAreaColorsD = ArrayUtils.copyArray(DefaultValues.buttonColorDefaultsD);
    int[] savedAreaColorsE = ArrayUtils.copyArray(DefaultValues.buttonColorDefaultsE);
    
    int[] savedProgBarColors = ArrayUtils.copyArray(DefaultValues.gradientColorDefaults);
    

    try
    {
      Prefs.Reader prefs = Prefs.getDefaultPrefs(this);
      
      // Theme keys carry a ":5" suffix, so the first read uses the key "designId:5".
      SkinLoader.densityTier = prefs.getInt("designId" + ":" + 5, DefaultValues.designId);
      SkinLoader.useFilterPreset = prefs.getBoolean("invertedScheme" + ":" + 5, DefaultValues.invertedScheme);
      String bgImgPath = prefs.getString("bgImagePath" + ":" + 5, DefaultValues.bgImagePath);
      

      // The string "NULL" means no background image and clears the cache. A path ending in .png is
      // switched to .jpg, so "bg.png" becomes "bg.jpg".
      if ((bgImgPath != null) && (!bgImgPath.equals("NULL")))
      {
        if (bgImgPath.endsWith(".png")) {
          bgImgPath = bgImgPath.substring(0, bgImgPath.length() - 4) + ".jpg";
        }
        BackgroundCache.setBackgroundPath(bgImgPath);
      }
      else {
        BackgroundCache.clear();
      }
      
      BackgroundCache.setColorFilterColor(prefs.getInt("bgFilterColorAdd" + ":" + 5, DefaultValues.bgFilterColorAdd));
      

      // Reads three background colours, three entries for each of the five button colour sets, and
      // six gradient colours, keyed by the parallel key arrays in DefaultValues.
      for (int i = 0; i < 3; i++)
      {
        savedIconColorsA[i] = prefs.getInt(DefaultValues.bgColorKeys[i], savedIconColorsA[i]);
      }
      

      for (int i = 0; i < 3; i++)
      {

        savedAreaColorsA[i] = prefs.getInt(DefaultValues.buttonKeysA[i], savedAreaColorsA[i]);
        savedAreaColorsB[i] = prefs.getInt(DefaultValues.buttonKeysB[i], savedAreaColorsB[i]);
        savedAreaColorsC[i] = prefs.getInt(DefaultValues.buttonKeysC[i], savedAreaColorsC[i]);
        savedAreaColorsD[i] = prefs.getInt(DefaultValues.buttonKeysD[i], savedAreaColorsD[i]);
        savedAreaColorsE[i] = prefs.getInt(DefaultValues.buttonKeysE[i], savedAreaColorsE[i]);
      }
      

      for (int i = 0; i < 6; i++)
      {
        savedProgBarColors[i] = prefs.getInt(DefaultValues.gradientKeys[i], savedProgBarColors[i]);
      }
      
      // A single alpha preference sets both the skin alpha and the vertical seekbar enabled alpha.
      AbsVerticalSeekBar.enabledAlpha = (SkinLoader.alpha = prefs.getInt("fgAlpha" + ":" + 5, DefaultValues.fgAlphaDefault));
      

      SkinLoader.setTintColor(prefs.getInt("filterColorAdd" + ":" + 5, DefaultValues.filterColorAddDefault));
      
      // One preference drives three settings: the inverted-touch flag on both seekbar types and
      // the axis swap on the XY pad.
      boolean fadersRelativeTouchPos = prefs.getBoolean("fadersRelativeTouchPos", false);
      AbsVerticalSeekBar.invertedTouch = fadersRelativeTouchPos;
      AbsHorizontalSeekBar.invertedTouch = fadersRelativeTouchPos;
      AbsXyPad.swapAxes = fadersRelativeTouchPos;
      
      AbsXyPad.fadeOnVisibility = prefs.getBoolean("rotatingXyPadThumbs", DeviceSupport.isHighDensity());
      SampleFileHelper.keepBackups = prefs.getBoolean("autoBackupFiles", SampleFileHelper.keepBackups);
      
      // In the scoped-storage era the flag is forced off and the stored value is ignored.
      if (StorageUtils.isScopedStorageEra)
      {


        SampleFileHelper.verbose = false;
      }
      else {
        SampleFileHelper.verbose = prefs.getBoolean("allowNavOutOfUserFolders", SampleFileHelper.verbose);
      }
    }
    catch (Exception ex) {}
    

    // The subclass defaults hook runs between the two preference blocks, before the memory monitor
    // starts.
    initDefaults();
    

    // "activity" is the ActivityManager service name. The large memory class, in megabytes, feeds
    // both the memory monitor and setLaunchCount.
    ActivityManager actManager = (ActivityManager)getApplicationContext().getSystemService("activity");
    int memoryLcdLarge = actManager.getLargeMemoryClass();
    

    startMemoryMonitor(memoryLcdLarge);
    
    try
    {
      Prefs.Reader prefs = Prefs.getDefaultPrefs(this);
      
      // -1 is the default for both overrides when they are not stored.
      SkinLoader.forcedTier = prefs.getInt("graphicsClassOverride", -1);
      SkinLoader.sampleMode = prefs.getInt("graphicsCacheMode", -1);
      
      // updateAvailable is read here and later decides the requested orientation in
      // applyScreenSetup.
      AppSettings.sessionActive = prefs.getBoolean("isPortraitMode", false);
      AppSettings.updateAvailable = prefs.getBoolean("isAutoReverseOriEnabled", true);
      
      AppSettings.setThemeMode(prefs.getInt("gpuUsageOverride", 0), DeviceSupport.isProblematicDevice());
    }
    catch (Exception ex) {}
    

    AppSettings.languageCode = fixLocale;
    AppSettings.buildTag = gplayBuild;
    
    AppSettings.currentSession = new AudioStatusInfo();
    

    AppSettings.setLaunchCount(this, memoryLcdLarge);
    

    // The light typeface is loaded from the same regular font asset, and screenDensity 1 is passed
    // to every default-typeface setter below.
    AppSettings.typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Old-Regular.ttf");
    AppSettings.typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Old-Bold.ttf");
    AppSettings.typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Old-Regular.ttf");
    AppSettings.screenDensity = 1;
    

    // The loaded colours are applied outside the try block, so defaults are still applied if
    // reading the preferences failed.
    for (int i = 0; i < 3; i++)
    {
      AppSettings.setBackgroundColor(i, savedIconColorsA[i]);
    }
    

    for (int i = 0; i < 3; i++)
    {
      AppSettings.setButtonColors(i, savedAreaColorsA[i], savedAreaColorsB[i], savedAreaColorsC[i], savedAreaColorsD[i], savedAreaColorsE[i]);
    }
    

    for (int i = 0; i < 6; i++)
    {
      AppSettings.setGradientColor(i, savedProgBarColors[i]);
    }
    

    // The ARGB header colours are 0xFF000000, 0xFF222222 and 0xFF444444; the label boxes' text
    // colour -1 below is opaque white.
    AppSettings.setHeaderColors(-16777216, -14540254, -12303292);
    

    DynamicTextView.setDefaultTypeface(AppSettings.typefaceRegular, AppSettings.screenDensity);
    CustomToggleButton.setDefaultTypeface(AppSettings.typefaceBold, AppSettings.screenDensity);
    CustomButton.setDefaultTypeface(AppSettings.typefaceBold, AppSettings.screenDensity);
    VerticalLabelBox.setDefaultTypeface(AppSettings.typefaceRegular, AppSettings.screenDensity);
    VerticalLabelBox.defaultTextColor = -1;
    HorizontalLabelBox.setDefaultTypeface(AppSettings.typefaceRegular, AppSettings.screenDensity);
    HorizontalLabelBox.defaultTextColor = -1;
    

    // Recent folders and file-browser preferences are loaded last, after the storage-related flags
    // above are set.
    FileBrowserDialog.loadRecentFolders(this);
    FileBrowserDialog.loadPreferences(this);
  }
  
  /**
   * Sets device-based output flags, builds the output chosen by performanceMode, publishes it as
   * the primary engine, then has the subclass start the audio thread. Any failure other than
   * AudioInitException2 triggers a fallback to the plain AudioTrack output, and failures in that
   * fallback are not caught. The recorder is set up in every case where no exception escapes.
   */
  private void startAudioEngine()
  {
    if (DeviceSupport.isSupportedDevice(this))
    {
      AudioTrackOutput.lowLatencyEnabled = true;
    }
    
    if (DeviceSupport.isAndroidNougatOrLater())
    {
      AudioTrackOutput.exclusiveMode = true;
    }
    
    if (DeviceSupport.isHighEndDevice())
    {
      AudioTrackOutput.deepBufferEnabled = true;
    }
    
    // Keeps whatever the first startAudioThread returned; it stays 0 if the failure happened
    // before that call returned, and it is passed to the fallback start.
    int failOpenSlesCount = 0;
    try
    {
      AudioEncoder output;
      switch (AudioTrackOutput.performanceMode)
      {
      case 1: 
      default: 
        output = new AudioTrackOutput();
        break;
      
      case 0: 
        output = new OpenSlesAudioThread();
        break;
      case 2: 
        output = new DynamicAudioTrackOutput(this);
        break;
      case 3: 
        output = new AaudioAudioThread();
      }
      
      
      // prepare must come before publishing the engine and starting the thread. The bar moves one
      // step only when the subclass reports a count below 3.
      output.prepare();
      PlaybackSessionBase.primaryEngine = output;
      failOpenSlesCount = startAudioThread(output, 0);
      
      output.isReady();
      
      if (failOpenSlesCount < 3)
      {
        advanceProgressStep();
      }
    }
    catch (AudioInitException2 e)
    {
      // Rethrown unchanged so this error skips the fallback below and reaches the caller.
      throw e;
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
      // Mode 1 gets no toast because it is already the fallback system; the toast is posted to the
      // main handler.
      switch (AudioTrackOutput.performanceMode)
      {
      case 0: 
        uiHandler.post(openSlesErrorToast);
        break;
      case 2: 
        uiHandler.post(audioThreadErrorToast);
        break;
      case 3: 
        uiHandler.post(aaudioErrorToast);
      }
      
      // Fall back to the default audio system and remember the choice.
      AudioTrackOutput.performanceMode = 1;
      AudioTrackOutput.latencyMode = 0;
      
      Prefs.Reader prefs = Prefs.getDefaultPrefs(this);
      // Both values are written back only when they differ from the stored ones, so a later launch
      // starts directly on the fallback.
      if (AudioTrackOutput.performanceMode != prefs.getInt("audioSystem", AudioTrackOutput.performanceMode))
      {
        Prefs.Reader.Writer editor = prefs.edit();
        editor.putInt("audioSystem", AudioTrackOutput.performanceMode);
        editor.apply();
      }
      
      if (AudioTrackOutput.latencyMode != prefs.getInt("audioLatencyLevel", AudioTrackOutput.latencyMode))
      {
        Prefs.Reader.Writer editor = prefs.edit();
        editor.putInt("audioLatencyLevel", AudioTrackOutput.latencyMode);
        editor.apply();
      }
      
      // Calls encodeChunk on the engine that failed and clears it, then stops the subclass audio
      // thread before the replacement output is prepared and started.
      AudioEncoder prevOutput = PlaybackSessionBase.primaryEngine;
      if (prevOutput != null)
      {
        prevOutput.encodeChunk();
        PlaybackSessionBase.primaryEngine = null;
      }
      

      stopAudioThread();
      
      AudioEncoder output = new AudioTrackOutput();
      output.prepare();
      PlaybackSessionBase.primaryEngine = output;
      
      int result = startAudioThread(output, failOpenSlesCount);
      
      output.isReady();
      
      if (result < 3)
      {
        advanceProgressStep();
      }
    }
    
    // The recorder becomes the current engine, and a further progress step follows, whichever
    // output path succeeded.
    AudioSource recorder = new AudioRecorder();
    recorder.initialize();
    PlaybackSession.currentEngine = recorder;
    
    advanceProgressStep();
  }
  
  /**
   * Opens the Skins screen through AppSettings with no extra argument.
   */
  private void openSkinsPicker()
  {
    AppSettings.openScreen(this, Skins.class, null);
  }
  
  /**
   * Registers a timer callback at most once, skipping it when PlaybackSession is already
   * listening. The callback reports this process's memory use against the large memory class.
   */
  private void startMemoryMonitor(int memoryLcdLarge)
  {
    final ActivityManager am = (ActivityManager)getApplicationContext().getSystemService("activity");
    final int[] pids = { android.os.Process.myPid() };
    

    if (!PlaybackSession.isListening())
    {


      // Converts megabytes to kilobytes to match getTotalPss. With a class of 512 MB, memory is
      // 524288 KB; a PSS of 131072 KB gives 25 percent and 393216 KB remaining.
      final int memory = memoryLcdLarge * 1024;
      PlaybackSession.startListening(new TimerCallback()
      {
        @Override
        public void onTimer() {
          Debug.MemoryInfo[] meminfos = am.getProcessMemoryInfo(pids);
          // Values are updated only when exactly one entry comes back for the single pid queried.
          if ((meminfos != null) && (meminfos.length == 1))
          {
            int memoryKbUsed = meminfos[0].getTotalPss();
            int memoryPercent = memoryKbUsed * 100 / memory;
            PlaybackSession.bufferOffset = (memory - memoryKbUsed);
            PlaybackSession.playbackPosition = memoryPercent;
          }
        }
      });
    }
  }
  
  /**
   * Builds the MIDI parameter maps for the current device modes, then loads channel routings and
   * mappings from preferences. It must follow restoreAudioSettings, because the track loops run to
   * lineCount and pageSize. An exception, for example from a channel array shorter than those
   * counts, stops the rest of the loading.
   */
  private void loadMidiSettings()
  {
    // Runs first so that the serialize() defaults below describe the freshly built maps.
    MidiParamTables.populateAllMaps(
      DeviceSupport.isModeZeroTwoOrThree(), DeviceSupport.isModeZeroOneOrThree(), 
      DeviceSupport.isModeZeroPrimary(), DeviceSupport.isModeThreeOnly(), 
      DeviceSupport.isModeZeroOrTwo(), DeviceSupport.isModeZeroOneOrTwo(), 
      DeviceSupport.isModeOneZeroOrTwo());
    

    try
    {
      Prefs.Reader prefs = Prefs.getDefaultPrefs(this);
      
      FeatureFlags.virtualDevicesEnabled = prefs.getBoolean("allowVirtualMidiDevices", FeatureFlags.virtualDevicesEnabled);
      

      NoteKey.anyValue = prefs.getInt("midiInCabDefault", NoteKey.anyValue);
      NoteKey.defaultTick = prefs.getInt("midiOutCabDefault", NoteKey.defaultTick);
      
      // The selected-synth-track routing defaults to -1, -3, -2 in this mode and to -2, -3, -3
      // otherwise.
      if (DeviceSupport.isModeZeroOneOrThree())
      {
        EmulatorCore.sweepChannel.tick = prefs.getInt("midiChSelSynthTrack", -1);
        EmulatorCore.sweepChannel.channel = prefs.getInt("midiInCabSelSynthTrack", -3);
        EmulatorCore.sweepChannel.note = prefs.getInt("midiOutCabSelSynthTrack", -2);
      }
      else
      {
        EmulatorCore.sweepChannel.tick = prefs.getInt("midiChSelSynthTrack", -2);
        EmulatorCore.sweepChannel.channel = prefs.getInt("midiInCabSelSynthTrack", -3);
        EmulatorCore.sweepChannel.note = prefs.getInt("midiOutCabSelSynthTrack", -3);
      }
      

      // Per-track routings use indexed keys, so track 0 reads midiChSynthTrack_0,
      // midiInCabSynthTrack_0 and midiOutCabSynthTrack_0.
      NoteKey[] tempList = EmulatorCore.pulseChannels;
      int tempCount = EmulatorCore.lineCount;
      for (int i = 0; i < tempCount; i++)
      {
        tempList[i].tick = prefs.getInt("midiChSynthTrack_" + i, -2);
        tempList[i].channel = prefs.getInt("midiInCabSynthTrack_" + i, -3);
        tempList[i].note = prefs.getInt("midiOutCabSynthTrack_" + i, -3);
      }
      
      EmulatorCore.lengthChannel.tick = prefs.getInt("midiChSelDrumTrack", -2);
      EmulatorCore.lengthChannel.channel = prefs.getInt("midiInCabSelDrumTrack", -3);
      EmulatorCore.lengthChannel.note = prefs.getInt("midiOutCabSelDrumTrack", -3);
      
      NoteKey[] waveColor = EmulatorCore.waveChannels;
      int trackCount = EmulatorCore.pageSize;
      for (int i = 0; i < trackCount; i++)
      {
        waveColor[i].tick = prefs.getInt("midiChDrumTrack_" + i, -2);
        waveColor[i].channel = prefs.getInt("midiInCabDrumTrack_" + i, -3);
        waveColor[i].note = prefs.getInt("midiOutCabDrumTrack_" + i, -3);
      }
      
      // The defaults are -2, -3, -3 unless the device has the sequencer mode without the synth
      // mode, which uses -1, -3, -2.
      if ((!DeviceSupport.isModeZeroTwoOrThree()) || (DeviceSupport.isModeZeroOneOrThree()))
      {
        EmulatorCore.mixChannel.tick = prefs.getInt("midiChGlobal", -2);
        EmulatorCore.mixChannel.channel = prefs.getInt("midiInCabGlobal", -3);
        EmulatorCore.mixChannel.note = prefs.getInt("midiOutCabGlobal", -3);

      }
      else
      {
        EmulatorCore.mixChannel.tick = prefs.getInt("midiChGlobal", -1);
        EmulatorCore.mixChannel.channel = prefs.getInt("midiInCabGlobal", -3);
        EmulatorCore.mixChannel.note = prefs.getInt("midiOutCabGlobal", -2);
      }
      

      // Each stored int is cast to a byte, keeping its low 8 bits; midiPrgChangeData defaults to 0
      // rather than the current field value.
      EmulatorCore.controlC = ((byte)prefs.getInt("midiNoteData", EmulatorCore.controlC));
      EmulatorCore.controlA = ((byte)prefs.getInt("midiCtrlData", EmulatorCore.controlA));
      EmulatorCore.controlB = ((byte)prefs.getInt("midiPrgChangeData", 0));
      EmulatorCore.controlD = ((byte)prefs.getInt("midiClockData", EmulatorCore.controlD));
      EmulatorCore.controlE = ((byte)prefs.getInt("midiStartStopContData", EmulatorCore.controlE));
      
      EmulatorCore.interpolate = prefs.getBoolean("midiLatencyComp", true);
      EmulatorCore.stereo = prefs.getBoolean("processSmpMidiInVelocity", true);
      EmulatorCore.filtered = prefs.getBoolean("processSynMidiInVelocity", true);
      EmulatorCore.mixMode = prefs.getInt("midiNoteTranspose", 0);
      

      // When a mapping key is absent, the map's own serialized form is parsed back, which leaves
      // the map unchanged.
      String strTmp = prefs.getString("globalMidiCcMappings", MidiParamTables.mixerParamMap.serialize());
      MidiParamTables.mixerParamMap.parse(strTmp);
      

      strTmp = prefs.getString("globalMidiKeyMappings", MidiParamTables.triggerParamMap.serialize());
      MidiParamTables.triggerParamMap.parse(strTmp);
      

      strTmp = prefs.getString("drumMidiCcMappings", MidiParamTables.sampleParamMap.serialize());
      MidiParamTables.sampleParamMap.parse(strTmp);
      

      strTmp = prefs.getString("synthMidiCcMappings", MidiParamTables.synthParamMap.serialize());
      MidiParamTables.synthParamMap.parse(strTmp);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Throws StorageException when storage is not ready, which stops checkStorageAndStartAudio
   * before the audio engine is started. Otherwise it passes the package name to
   * AppDirs.clearTempExcept.
   */
  private void checkExternalStorage()
  {
    if (!StorageUtils.isStorageReady(this))
    {
      throw new StorageException("Error: External Storage not available");
    }
    
    AppDirs.clearTempExcept(getPackageName());
  }
  
  /**
   * Needs initProgressBar to have run first, since progressBar is only assigned there.
   */
  protected void showProgress()
  {
    progressBar.setVisibility(View.VISIBLE);
  }
  
  /**
   * Any button click finishes the activity, which in this class also ends the process; closeApp is
   * passed through to DialogUtils unchanged.
   */
  protected final void showErrorDialog(Context context, String msg, Exception e, boolean closeApp)
  {
    DialogUtils.showErrorDialog(context, msg, e, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          BaseInitActivity.this.finish();
        }
      }, closeApp);
  }
  
  /**
   * Shows the storage error dialog. Confirming or cancelling asks the subclass to recover storage
   * and finishes when that returns false. Before the scoped-storage era, on API 23 and later, a
   * neutral button asks for the permission again when a request is pending and its rationale
   * should be shown.
   */
  protected void showStoragePermissionDialog()
  {
    Resources r = getResources();
    AlertDialog.Builder builder = new ExtendedAlertBuilder(this).setIcon(DrawableIds.dialogIcon).setTitle(r.getString(StringIds.storageErrorTitle)).setMessage(r.getString(StringIds.storageErrorMessage, AppSettings.languageCode)).setPositiveButton(r.getString(StringIds.storageErrorConfirm), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        if (!BaseInitActivity.this.tryRecoverStorage())
        {
          BaseInitActivity.this.finish();
        }
      }
    });
    

    if (!StorageUtils.isScopedStorageEra)
    {


      if (Build.VERSION.SDK_INT >= 23)
      {
        if ((permissionRequest != null) && (permissionRequest.shouldShowRationale()))
        {
          builder.setNeutralButton(r.getString(StringIds.grantPermission), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which) {
              BaseInitActivity.this.requestStoragePermission();
            }
            
          });
        }
        
      }
    }
    Dialog dlg = builder.create();
    

    dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog) {
        if (!BaseInitActivity.this.tryRecoverStorage())
        {
          BaseInitActivity.this.finish();
        }
      }
    });
    dlg.show();
  }
  
  /**
   * Moves the bar by one unit and returns false without change at the maximum; with max 300 and
   * progress 300 it returns false.
   */
  protected boolean advanceProgress()
  {
    int max = progressBar.getMax();
    int next = progressBar.getProgress() + 1;
    
    if (next > max)
    {
      return false;
    }
    
    progressBar.setProgress(next);
    return true;
  }
  
  /**
   * Finishes through the platform implementation, bypassing the exit hook and process kill in
   * finish.
   */
  protected void finishBase()
  {
    super.finish();
  }
  
  /**
   * Request code 1. On a grant, the flow ends in onInitComplete; on a denial, the storage dialog
   * is shown. Each callback clears permissionRequest after acting, so later permission results are
   * no longer forwarded.
   */
  void requestStoragePermission()
  {
    permissionRequest = new PermissionRequest(this, 1, new ConfirmCallback()
    {
      @Override
      public void onConfirm() {
        BaseInitActivity.this.onInitComplete();
        BaseInitActivity.this.permissionRequest = null;
      }
    }, new ConfirmCallback()
    {
      @Override
      public void onConfirm() {
        BaseInitActivity.this.showStoragePermissionDialog();
        BaseInitActivity.this.permissionRequest = null;
      }
    });
    permissionRequest.request();
  }
  
  /**
   * Only delegates to the application's addBannerView.
   */
  protected void cleanupApplication()
  {
    getBaseApplication().addBannerView();
  }
  
  /**
   * Jumps straight to the bar's maximum.
   */
  protected void completeProgress()
  {
    int max = progressBar.getMax();
    progressBar.setProgress(max);
  }
  
  /**
   * Runs the startup steps in a fixed order, then either completes at once or waits on the storage
   * permission. fixLoc and gplayBuild are stored in AppSettings; a2dp only reaches the subclass
   * through initAudioFlags.
   */
  protected void initializeApp(String fixLoc, String gplayBuild, int maxSeq, int maxSynth, boolean a2dp)
  {
    // Must run first: it sets the orientation flag used by applyScreenSetup and calls the subclass
    // initDefaults hook.
    loadAppPreferences(fixLoc, gplayBuild);
    
    restoreAudioSettings(maxSeq, maxSynth);
    
    // Must run after restoreAudioSettings: its loops read EmulatorCore.lineCount and pageSize,
    // which restoreAudioSettings sets. It also relies on the mapping defaults that populateAllMaps
    // builds at its start.
    loadMidiSettings();
    
    initAudioFlags(a2dp);
    
    initSkinSelection();
    

    applyScreenSetup();
    
    initUi();
    
    // There is no runtime permission request in the scoped-storage era or below API 23, so
    // initialization completes directly.
    if ((StorageUtils.isScopedStorageEra) || (Build.VERSION.SDK_INT < 23))
    {
      onInitComplete();
    }
    else
    {
      requestStoragePermission();
    }
  }
  
  /**
   * After the platform finish, runs the subclass exit hook and the finalizer request, then kills
   * this process, so every finish path ends the app.
   */
  public void finish()
  {
    super.finish();
    onBeforeExit();
    enableFinalizersOnExit();
    android.os.Process.killProcess(android.os.Process.myPid());
  }
  
  /**
   * The cast throws ClassCastException if the application object is not a BaseApplication.
   */
  protected BaseApplication getBaseApplication()
  {
    return (BaseApplication)getApplication();
  }
  
  /**
   * Moves the bar by max divided by the step count, truncated, and clamps at max. With max 300 and
   * 7 steps, each call adds 42, and the eighth call stops at 300.
   */
  protected void advanceProgressStep()
  {
    int max = progressBar.getMax();
    int increment = (int)((float)max / progressStep);
    int next = progressBar.getProgress() + increment;
    
    if (next > max)
    {
      next = max;
    }
    
    progressBar.setProgress(next);
  }
  
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }
  
  /**
   * The fullscreen helper attached here is what onWindowFocusChanged uses to hide the system UI
   * again.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    windowEffects = FullscreenHelper.attach(getWindow(), uiHandler);
  }
  
  /**
   * Frees the cached splash bitmaps by name, including the two set as backgrounds in
   * applyScreenSetup.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    SkinLoader.evictBitmap("rinit_bg.jpg");
    SkinLoader.evictBitmap("rinit_bg_add_producer.png");
    SkinLoader.evictBitmap("rinit_bg_add_rhythm.png");
    SkinLoader.evictBitmap("rinit_bg_add_studio.png");
    SkinLoader.evictBitmap("rinit_bg_add_vabeast.png");
    SkinLoader.evictBitmap("rinit_bg_main.png");
  }
  
  protected void onPause()
  {
    super.onPause();
  }
  
  /**
   * Results are forwarded only while a request started by requestStoragePermission is pending.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (permissionRequest != null)
    {
      permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
  
  /**
   * Empties the bundle without calling the superclass, so no saved state is restored.
   */
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    if (savedInstanceState != null)
    {
      savedInstanceState.clear();
    }
  }
  
  /**
   * Empties the bundle without calling the superclass, so no instance state is saved.
   */
  protected void onSaveInstanceState(Bundle outState)
  {
    if (outState != null)
    {
      outState.clear();
    }
  }
  
  /**
   * Each time the window regains focus, the system UI hide is posted again through the main
   * handler.
   */
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    
    if ((hasFocus) && (windowEffects != null))
    {
      windowEffects.postHide(uiHandler);
    }
  }
  
  /**
   * The storage check comes first, so a StorageException prevents the audio engine from starting.
   */
  protected void checkStorageAndStartAudio()
  {
    checkExternalStorage();
    startAudioEngine();
  }
  
  /**
   * Must run before any progress method. The bar's range is fixed at 300, divided by step, which
   * advanceProgressStep uses as its divisor.
   */
  protected void initProgressBar(int progressbarId, int step)
  {
    progressStep = step;
    
    progressBar = ((HorizontalProgressBar)findViewById(progressbarId));
    

    progressBar.setProgressDrawable(SkinLoader.createDrawable("rprogress_splash.9.png", true, false));
    

    progressBar.setMax(300);
  }
  
  /**
   * Inflates the splash layout without a parent and refreshes the screen metrics. On a letterboxed
   * screen it pads the view by the high inset on the left and right, the low inset on the top and
   * bottom, and fills it with opaque black.
   */
  protected View createSplashView()
  {
    LayoutInflater inflater = LayoutInflater.from(this);
    View v = inflater.inflate(LayoutIds.splashLayout, null);
    
    ScreenMetrics.refresh(this);
    
    if (ScreenMetrics.letterboxed)
    {
      int insetconst = ScreenMetrics.aspectInsetLow;
      int insethiig = ScreenMetrics.aspectInsetHigh;

      v.setPadding(insethiig, insetconst, insethiig, insetconst);
      v.setBackgroundColor(-16777216);
    }
    
    return v;
  }
  
  /**
   * Runs in finish after the platform finish and before the process is killed.
   */
  protected abstract void onBeforeExit();
  
  /**
   * Called on the fallback path after the failed engine is cleared and before the replacement
   * output starts.
   */
  protected abstract void stopAudioThread();
  
  /**
   * Starts the thread for the given output. The int argument is 0 on the first attempt and the
   * first attempt's result on the fallback. A return value of 3 or more suppresses the progress
   * step.
   */
  protected abstract int startAudioThread(AudioEncoder paramOutput, int paramInt);
  
  /**
   * Receives the a2dp flag from initializeApp after the MIDI settings are loaded.
   */
  protected abstract void initAudioFlags(boolean paramBoolean);
  
  /**
   * Called either directly at the end of initializeApp or once the storage permission is granted.
   */
  protected abstract void onInitComplete();
  
  protected abstract void initUi();
  
  /**
   * A false return makes the storage dialog finish the activity.
   */
  protected abstract boolean tryRecoverStorage();
  
  protected abstract void initDefaults();
}
