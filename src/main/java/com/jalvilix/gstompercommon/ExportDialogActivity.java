/*
 * Drives the export, bounce and import dialogs of an editor screen. Track, pattern or bank pickers
 * lead to applySequence, whose format dialog fills an ExportSettings object. dispatchExport then
 * routes that object by export type, most often to a file browser whose chosen name and folder go
 * into settings.label and settings.details. Run methods queue the work on BackgroundTasks while a
 * second task polls state for progress into progressDrawer as long as a flag such as
 * exportingAudio stays set. Instant exports add an overlay view through OverlayHandler messages,
 * and document-picker imports are finished in onActivityResult from Bundles stored under request
 * codes.
 */
package com.jalvilix.gstompercommon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.view.DynamicSolidTextView;

import ui.list.LabelViews;
import ui.list.TextArrayAdapter;
import sampler.AudioWriter;
import sampler.Sample;
import sampler.SamplePool;
import app.ui.ConfirmCallback;
import app.ui.IndexCallback;
import app.collections.IntList;
import app.audio.util.DeviceSupport;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.core.PlaybackSessionBase;
import app.core.PlaybackSession;
import app.sequencer2.MidiSetup;
import app.filebrowser.FileBrowserDialog;
import app.fileio.AppDirs;
import app.fileio.FlagSet;
import app.fileio.SampleFileHelper;
import app.util.FileUtils;
import app.midi.ChannelMap;
import overlay.OverlayBinding;
import app.display.MainHandler;
import app.display.ProgressDialogHelper;
import app.display.AppSettings;
import app.display.ColorTheme;
import app.display.SkinLoader;
import app.display.IntentUtils;
import app.display.MediaScanClient;
import app.display.Prefs;
import app.display.StorageUtils;
import plugin.Annotation;
import plugin.PluginFactory;
import app.sequencer.BandLayout;
import app.sequencer.Sequencer2;
import app.sequencer.EmulatorCore;
import app.sequencer2.PatternEditor;
import app.sequencer.SynthTrack;
import app.sequencer.TrackEngine;
import app.tasks.BackgroundTasks;
import timer.RepeatTimer;
import timer.TimerCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Builds the export, import and bounce dialogs on top of BaseEditorActivity. Exports generally
 * check storage readiness, collect options through chained dialogs, run the work on
 * BackgroundTasks, and feed progressDrawer from a separate polling thread.
 */
public abstract class ExportDialogActivity extends BaseEditorActivity
{
  /**
   * Labels for the export source spinner, filled on first use by getSpinnerLabels and shared by
   * every instance. Once set they are returned as they are, so they keep the resources they were
   * first read from.
   */
  static String[] cachedLabels;
  @SuppressLint("StaticFieldLeak") // This references the top-level panel. Lifetime is OK
  static View overlayView;
  /**
   * Repeat count of the open options dialog: reset to 1 each time showExportOptionsDialog runs,
   * held between 1 and 32 by its up and down buttons, and read when OK is pressed.
   */
  int repeatCount;
  /**
   * The mapping list dialog of showExportHelpDialog while it is showing; while it is set, further
   * requests return at once, and the dialog's dismiss listener clears it.
   */
  Dialog infoDialog2;
  /**
   * Loop condition of the progress poller started by runExportWithProgress; it is set to true just
   * after the save task is queued, and the poller keeps reading progress for as long as it stays
   * true.
   */
  boolean exportingAudio;
  /**
   * The dialog of showExportTypeDialog while it is open; a second call returns while this is set,
   * and the dismiss listener sets it back to null.
   */
  Dialog exportDialog;
  /**
   * Patterns checked in the open pattern list, rebuilt in index order on every click; the OK
   * handler takes the list and sets the field to null.
   */
  ArrayList<Integer> selectedPatterns;
  /**
   * Banks checked in the open bank list, rebuilt in index order on every click; the OK handler
   * takes the list and sets the field to null.
   */
  ArrayList<Integer> selectedBanks;
  /**
   * Loop condition of the poller in exportAudioWithProgress; the export task's finally block
   * schedules the RepeatTimer callback that sets it to false and dismisses the progress dialog.
   */
  boolean exportingPatternAudio;
  /**
   * Loop condition of the poller in exportPatternsWithProgress; it is set before either task is
   * queued and cleared by the RepeatTimer callback scheduled in the export task's finally block.
   */
  boolean exportingMidi;
  /**
   * The dialog of showExportSelectionDialog while it is open, used like exportDialog to keep a
   * second selection dialog from opening.
   */
  Dialog exportSelectionDialog;
  /**
   * Scheduled after an instant export and whenever the overlay is attached. Watches the running
   * instant export as playbackWatcher watches a capture, and ends it through onSlotChanged on the
   * handler's thread: 99 once it no longer records, 3 at its length limit, 2 when storage runs low.
   * An export already ended (its plan taken) is not ended again.
   */
  TimerCallback afterExportCallback = new TimerCallback()
  {
    @Override
    public void onTimer()
    {
      final AudioWriter.ExportSettings session = state.getInstantRecording();
      final int mode;
      if (session == null)
      {
        mode = 99;
      }
      else if (AudioWriter.exceedsFifteen((session.getWrittenBytes() / session.getBytesPerSecond() + 59) / 60))
      {
        mode = 3;
      }
      else if (AudioWriter.exceedsThird(session.speakerConfig, session.speakerConfig - StorageUtils.getAvailableMegabytes(activity)))
      {
        mode = 2;
      }
      else
      {
        // None of the three conditions holds, so this tick leaves the export running.
        return;
      }
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          if (state.getCapturePlan() != null)
          {
            onSlotChanged(mode);
          }
        }
      });
    }
  };
  /**
   * Loop condition of the poller in exportBankSamples; it is set after the export task is queued
   * and cleared by the RepeatTimer callback scheduled in that task's finally block.
   */
  boolean exportingPatternMidi;

  /**
   * Asks for the target of a type 1 export, which dispatchExport reaches from the track export
   * selection. The browser starts at a folder-8 path named after state.origName, or the bare
   * extension when that name is null. The overwrite check and its message take the same multi-file
   * flag and index arrays, and an accepted path hands over to exportPatternsWithProgress.
   */
  void showAudioExportDialog(final AudioWriter.ExportSettings settings, final boolean multiDevice, final int[] presetBanks, final int[] presetSequences)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    final Resources res = getResources();

    String saveFolder = SampleFileHelper.getFolderPath(8);
    String extension = SampleFileHelper.getFolderExtension(8);
    String name = state.origName;
    String existingPreset = SampleFileHelper.joinPath(saveFolder, (name == null ? "" : name) + extension);

    FileBrowserDialog b = new FileBrowserDialog(activity, 2)
        .setModeWithPath(8, existingPreset)
        .setRootEntryEnabled(true)
        .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck()
        {
          @Override
          public boolean check(String selectedPath)
          {
            String folder = SampleFileHelper.getParentPath(selectedPath);
            String fileName = SampleFileHelper.getNameWithoutExtension(selectedPath);

            return matchesNamePattern(multiDevice, false, fileName, folder, 8, presetBanks, presetSequences);
          }
        })
        .setOverwriteMsgGen(new FileBrowserDialog.OverwriteMessageGen()
        {
          @Override
          public String generate(String fileName)
          {
            return res.getString(StringIds.filesExistMessage,
                MidiSetup.describeTarget(fileName, 8, multiDevice, false, presetBanks, presetSequences));
          }
        })
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            releaseResources3();

            // label and details carry the chosen base name and folder; the export and the file
            // messages sent after it read these two fields rather than the selected path.
            settings.label = SampleFileHelper.getNameWithoutExtension(selectedPath);
            settings.details = SampleFileHelper.getParentPath(selectedPath);

            exportPatternsWithProgress(settings, multiDevice, presetBanks, presetSequences);
          }
        });

    if (multiDevice)
    {
      // Only a multi-file export gets the explanatory text under the browser.
      b.setExtraInfo(res.getString(StringIds.multiFileExportInfo));
    }

    b.show3();
  }

  /**
   * Offers banks of 16 patterns and exports every pattern in the checked banks for which
   * hasSoloedTrack holds after selectAll. The bank count is EmulatorCore.threshold / 16 with
   * integer division: a threshold of 64 gives 4 banks, bank 2 covers patterns 32 to 47, and a
   * remainder of fewer than 16 patterns gets no entry.
   */
  void showBankSelectDialog(final int exportType, final boolean multiFile, final int mapping)
  {
    selectedBanks = new ArrayList<>();

    final Resources res = getResources();

    int bankCount = EmulatorCore.threshold / 16;

    final String[] presetBankTitles = new String[bankCount];
    for (int i = 0; i < bankCount; i++)
    {
      presetBankTitles[i] = BaseCommonScreen.getTitleText(i);
    }

    final ListView bankListView = new ListView(activity);
    bankListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    bankListView.setItemsCanFocus(false);
    bankListView.setFastScrollEnabled(false);
    bankListView.setCacheColorHint(0);

    bankListView.setAdapter(new TextArrayAdapter(activity,
        LayoutIds.multiChoiceListItem, ViewIds.multiChoiceText, presetBankTitles));

    // The checked positions are copied afresh on every click, so the list matches the boxes as
    // they stand when OK is pressed.
    bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
        selectedBanks.clear();

        SparseBooleanArray checked = bankListView.getCheckedItemPositions();

        for (int bankIdx = 0; bankIdx < presetBankTitles.length; bankIdx++)
        {
          if (checked.get(bankIdx))
          {
            selectedBanks.add(bankIdx);
          }
        }
      }
    });

    new ExtendedAlertBuilder(activity)
        .setTitle(res.getString(StringIds.selectBanksTitle))
        .setView(bankListView)
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            ArrayList<Integer> selections = selectedBanks;
            // The field is cleared once its list has been taken; the local reference is used from
            // here on.
            selectedBanks = null;

            if (selections.isEmpty())
            {
              Toast.makeText(activity, res.getString(StringIds.noBanksSelected), Toast.LENGTH_LONG).show();
            }
            else
            {
              // The capacity is 16 per bank, the most patterns that can pass the filter.
              IntList changedPairs = new IntList(selections.size() * 16);

              for (int i = 0; i < selections.size(); i++)
              {
                int presetBank = selections.get(i);

                // selectAll changes which tracks are selected, so the selection is saved before a
                // bank's 16 patterns are probed and restored after them.
                state.saveTrackIndices();

                for (int b = 0; b < 16; b++)
                {
                  // Pattern numbers run bank by bank: bank 3, slot 5 is 3 * 16 + 5 = 53. The
                  // result stays in ascending order because the banks are collected in index
                  // order.
                  int pattern = presetBank * 16 + b;
                  state.selectAll(pattern);

                  if (state.hasSoloedTrack())
                  {
                    changedPairs.add(pattern);
                  }
                }

                state.restoreIndices();
              }

              // An empty result still goes to exportSelection, which shows the no-patterns warning
              // for the export type.
              exportSelection(exportType, changedPairs.toArray(), multiFile, mapping);
            }
          }
        })
        .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
        .show();
  }

  /**
   * Offers every pattern from 0 to EmulatorCore.threshold - 1 and exports the checked ones for
   * which hasSoloedTrack holds after selectAll. The flow matches showBankSelectDialog, with one
   * entry per pattern instead of one per bank.
   */
  void showPatternSelectDialog(final int exportType, final boolean multiFile, final int mapping)
  {
    selectedPatterns = new ArrayList<>();

    final Resources res = getResources();

    int patternCount = EmulatorCore.threshold;

    final String[] patternTitles = new String[patternCount];
    for (int i = 0; i < patternCount; i++)
    {
      patternTitles[i] = BaseCommonScreen.getPaddedText(i);
    }

    final ListView patternListView = new ListView(activity);
    patternListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    patternListView.setItemsCanFocus(false);
    patternListView.setFastScrollEnabled(false);
    patternListView.setCacheColorHint(0);

    patternListView.setAdapter(new TextArrayAdapter(activity,
        LayoutIds.multiChoiceListItem, ViewIds.multiChoiceText, patternTitles));

    patternListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
        selectedPatterns.clear();

        SparseBooleanArray checked = patternListView.getCheckedItemPositions();

        for (int i = 0; i < patternTitles.length; i++)
        {
          if (checked.get(i))
          {
            selectedPatterns.add(i);
          }
        }
      }
    });

    new ExtendedAlertBuilder(activity)
        .setTitle(res.getString(StringIds.selectPatternsTitle))
        .setView(patternListView)
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            ArrayList<Integer> selections = selectedPatterns;
            selectedPatterns = null;

            if (selections.isEmpty())
            {
              Toast.makeText(activity, res.getString(StringIds.noPatternsSelected), Toast.LENGTH_LONG).show();
            }
            else
            {
              // The selection is saved once around the whole loop, since each selectAll replaces
              // the selection left by the one before.
              state.saveTrackIndices();

              IntList changedPairs = new IntList(selections.size());
              for (int i = 0; i < selections.size(); i++)
              {
                int pattern = selections.get(i);

                state.selectAll(pattern);

                if (state.hasSoloedTrack())
                {
                  changedPairs.add(pattern);
                }
              }

              state.restoreIndices();

              exportSelection(exportType, changedPairs.toArray(), multiFile, mapping);
            }
          }
        })
        .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
        .show();
  }

  /**
   * Lets the user pick the track that receives a multi-track bounce, then calls applySequence with
   * export type 4, which dispatchExport sends to saveBounceSample. The chosen list position
   * becomes targetTrack. The arrays pass through as the kit and synth indices, with one repeat and
   * no multi-file output.
   */
  protected void exportMidiSelected(final int[] bankIndices, final int[] patternIndices, final boolean withTail)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    Resources res = getResources();
    if (!canExport())
    {
      return;
    }

    // The list holds EmulatorCore.pageSize entries, so the position given to the click listener is
    // a kit track index within that range.
    int trackCount = EmulatorCore.pageSize;

    String[] trackLabels = new String[trackCount];
    for (int i = 0; i < trackCount; i++)
    {
      trackLabels[i] = BaseCommonScreen.getCaption(i);
    }

    new ExtendedAlertBuilder(activity)
        .setTitle(res.getString(StringIds.multiBounceToTrackTitle))
        .setAdapter(new TextArrayAdapter(activity, LayoutIds.listItem, ViewIds.listItemText, trackLabels), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            applySequence(null, 4, false, null, bankIndices, patternIndices, which, withTail, 1, false);
          }
        })
        .show();
  }

  /**
   * Bounces one synth track onto a kit track chosen from the list, through applySequence with
   * export type 3 and so exportSingleTrackFile. patternIdx travels as the only synth index and the
   * kit array is empty; -1 gives two empty arrays. onPartChanged calls this for synth tracks once
   * the tail choice is made.
   */
  protected void exportMidiForPattern(final int patternIdx, final boolean withTail)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    Resources res = getResources();
    if (!canExport())
    {
      return;
    }

    int trackCount = EmulatorCore.pageSize;

    String[] channels = new String[trackCount];
    for (int i = 0; i < trackCount; i++)
    {
      channels[i] = BaseCommonScreen.getCaption(i);
    }

    new ExtendedAlertBuilder(activity)
        .setTitle(BaseCommonScreen.getLabelText(patternIdx) + ": " + res.getString(StringIds.bounceToTrackTitle))
        .setAdapter(new TextArrayAdapter(activity, LayoutIds.listItem, ViewIds.listItemText, channels), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            int[] exportBanks = new int[0];
            // Empty arrays rather than null let dispatchExport test lengths before reading the
            // first entry.
            int[] exportPatterns = (patternIdx == -1) ? new int[0] : new int[]{patternIdx};

            applySequence(null, 3, true, null, exportBanks, exportPatterns, which, withTail, 1, false);
          }
        })
        .show();
  }

  /**
   * Opens the help page, built from the help URL format and the app name, in a viewer; when no app
   * can handle it, nothing happens. exportSinglePreset and merge imports wire this to their help
   * button.
   */
  @Override
  protected void updateLayout()
  {
    Resources res = getResources();

    try
    {
      startIntent(IntentUtils.createUriIntent(Intent.ACTION_VIEW,
          Uri.parse(res.getString(StringIds.helpUrlFormat, res.getString(StringIds.appName)))));
    }
    catch (ActivityNotFoundException e)
    {
    }
  }

  /**
   * Starts an instant export on background queue 7: free space is recorded, state.loadCaptured
   * takes the settings, and afterExportCallback starts being watched through startSampleThread.
   * The OverlayHandler holds this screen weakly, so its overlay messages are dropped once the
   * screen has gone.
   */
  void instantExportTask(final AudioWriter.ExportSettings settings)
  {
    final Handler handler = new OverlayHandler(this);

    BackgroundTasks.execute(7, new Runnable()
    {
      @Override
      public void run()
      {
        // On failure the catch block sends message 0 (remove overlay) and returns, so the timer's
        // message 1 (show overlay) follows only an export that started.
        try
        {
          // Free space is captured just before the export starts, so loadCaptured sees the
          // current value.
          settings.speakerConfig = StorageUtils.getAvailableMegabytes(activity);
          state.loadCaptured(settings);
          startSampleThread(afterExportCallback);
        }
        catch (Exception e)
        {
          sendErrorMessage("Unable to instant export " +
              MidiSetup.describeTarget(settings.label, 8, false, false, null, null) + "'!", e);
          releaseActiveTask();
          handler.sendEmptyMessage(0);
          return;
        }
        // OverlayHandler runs showOverlay for message 1 on its own thread rather than on this
        // worker.
        new RepeatTimer(50, new TimerCallback()
        {
          @Override
          public void onTimer()
          {
            handler.sendEmptyMessage(1);
          }
        });
      }
    });
  }

  /**
   * Takes the overlay view out of the window root and clears both overlayView and the binding in
   * state. With no parent to remove it from, it returns early and leaves overlayView and the state
   * binding as they are. With no overlay view recorded, only the state binding is cleared.
   */
  public void removeOverlay()
  {
    if (overlayView != null)
    {
      ViewGroup group = getOverlayParent();
      if (group == null)
      {
        return;
      }

      if (group != null)
      {
        group.removeView(overlayView);
      }

      overlayView = null;
    }

    state.clearOverlay();
  }

  /**
   * Checks a picked document against the folder type it was requested for. The MIME type is
   * matched first, and the display name only when that gives -999. A match returns true and the
   * caller carries on. Both matchers give -999 unless DeviceSupport.isModeThree holds, so outside
   * that mode the check passes only when folderType is itself -999.
   */
  @Override
  protected boolean importUri(Uri uri, int folderType)
  {
    String fileName = activity3.getDisplayName(uri);

    int pluginType = findPatternTypeOrNull(activity3.getUriType(uri));
    if (pluginType == -999)
    {
      pluginType = findPatternTypeByName(fileName);
    }

    if (pluginType == folderType)
    {
      return true;
    }

    Resources res = getResources();

    new ExtendedAlertBuilder(activity)
        .setTitle(res.getString(StringIds.wrongFileTypeTitle, fileName))
        .setMessage(res.getString(StringIds.wrongFileTypeMessage, fileName,
            SampleFileHelper.getFolderDisplayName(folderType)))
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which) {}
        }).show();

    // The alert is only shown here; false is returned at once, before the user answers it.
    return false;
  }

  /**
   * Opens the multi-track bounce selection (export type 4), first asking for confirmation while
   * the showMultiTrackBounceConfirm preference is true, which is also the default when it was
   * never stored.
   */
  @Override
  protected void refreshUi()
  {
    Resources res = getResources();

    if (Prefs.getDefaultPrefs(activity).getBoolean("showMultiTrackBounceConfirm", true))
    {
      DialogUtils.showConfirmDialogWithCallback(activity,
          res.getString(StringIds.multiTrackBounceTitle),
          res.getString(StringIds.multiTrackBounceMessage),
          "showMultiTrackBounceConfirm",
          new ConfirmCallback()
          {
            @Override
            public void onConfirm()
            {
              showExportSelectionDialog(4);
            }
          });
    }
    else
    {
      showExportSelectionDialog(4);
    }
  }

  /**
   * Copies a file into one of the shared media folders on background queue 3, keeping its base
   * name and extension, then hands the new path to MediaScanClient and closes the progress dialog.
   * mkdirs creates any missing parents; when the folder already exists it returns false, which is
   * ignored.
   */
  void exportFileToFolder(final String fileSource, final String folder)
  {
    progressDrawer.showIndeterminate();

    releaseResources3();

    BackgroundTasks.execute(3, new Runnable()
    {
      @Override
      public void run()
      {
        new File(folder).mkdirs();

        String fileName = SampleFileHelper.getNameWithoutExtension(fileSource);
        String fileExt = SampleFileHelper.getExtension(fileSource);
        // The target name comes from the source path alone; no overwrite check is made before the
        // copy.
        String fileTargetPath = folder + "/" + fileName + fileExt;

        FileUtils.copyFile(fileSource, fileTargetPath);

        new MediaScanClient(activity, fileTargetPath).connect();

        progressDrawer.dismissDialog();
      }
    });
  }

  /**
   * Asks about the track option for a single track sample export, with the checkbox starting
   * ticked. It then goes through applySequence with export type 2, which dispatchExport sends to
   * showTrackExportDialog. trackIdx travels as the only kit index, targetTrack is -1 and repeats
   * is -1.
   */
  @Override
  protected void onValueChanged(final int trackIdx)
  {
    Resources res = getResources();

    View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.trackSampleExportDialog, null);
    final CheckBox cb = (CheckBox) dialogView.findViewById(ViewIds.trackOptionCheck);
    cb.setChecked(true);

    new ExtendedAlertBuilder(activity)
        .setTitle(BaseCommonScreen.getCaption(trackIdx) + ": " + res.getString(StringIds.trackSampleExportTitle))
        .setView(dialogView)
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            boolean trackOption = cb.isChecked();
            int[] exportBanks = (trackIdx == -1) ? new int[0] : new int[]{trackIdx};
            int[] exportPatterns = new int[0];

            applySequence(null, 2, true, null, exportBanks, exportPatterns, -1, false, -1, trackOption);
          }
        })
        .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
        .show();
  }

  /**
   * Queues a SaveTask on queue 7 and a progress poller on queue 3. Mode 0 comes from
   * exportMixedSamples, 1 from exportSingleTrackFile and 2 from saveBounceSample. Modes 1 and 2
   * count as recording, which turns per-track output off even when exportPerTrack is true.
   * prepareAudioExport runs before any progress size is read.
   */
  void runExportWithProgress(AudioWriter.ExportSettings settings, boolean exportPerTrack,
                             int[] kitIndices, int[] synthIndices,
                             int targetTrack,
                             boolean withTail,
                             int mode,
                             int repeats)
  {
    state.prepareAudioExport();

    boolean trackRecording = (mode == 1);
    boolean mergedRecording = (mode == 2);
    // In mode 1 a kit index is checked before a synth index, so the kit track wins when both
    // arrays have entries.
    boolean singleKit = trackRecording && (kitIndices.length > 0);
    boolean singleSynth = trackRecording && (synthIndices.length > 0);
    boolean isRecording = trackRecording || mergedRecording;
    boolean perTrack = exportPerTrack && !isRecording;

    Sequencer2 exportTrack;
    int playTrackTicks;

    if (singleKit)
    {
      exportTrack = state.instrumentTracks[kitIndices[0]];
      playTrackTicks = exportTrack.getBankCount();
    }
    else if (singleSynth)
    {
      exportTrack = state.audioTracks[synthIndices[0]];
      playTrackTicks = exportTrack.getBankCount();
    }
    else if (perTrack)
    {
      // Per-track runs measure progress in tracks, so the total is how many tracks were picked: 2
      // kits and 1 synth give 3.
      playTrackTicks = synthIndices.length + kitIndices.length;
      exportTrack = null;
    }
    else
    {
      // Otherwise the picked tracks are merged, and the merged track's bank count is the length of
      // one pass.
      exportTrack = state.mergeTracks(kitIndices, synthIndices);
      playTrackTicks = exportTrack.getBankCount();
    }

    // Whole-length exports size the bar as the bank count times repeats, plus one more bank count
    // when withTail is set: 4 banks, 3 repeats and a tail give 4 * (3 + 1) = 16.
    int totalTicks = !perTrack ? playTrackTicks * (withTail ? repeats + 1 : repeats) : playTrackTicks;

    progressDrawer.showDeterminate(totalTicks);

    ExportResultHandler resultHandler = new ExportResultHandler(this);
    BackgroundTasks.execute(7, new SaveTask(this, settings, exportPerTrack, isRecording, kitIndices, synthIndices,
        withTail, repeats, targetTrack, mode, resultHandler));

    // This is set once the progress bar and the save task are in place; the poller below loops on
    // it.
    exportingAudio = true;

    // Copies for the anonymous class: per-track runs poll the overall progress, the others poll
    // the position within pollTrack.
    final boolean pollTotal = perTrack;
    final Sequencer2 pollTrack = exportTrack;
    BackgroundTasks.execute(3, new Runnable()
    {
      @Override
      public void run()
      {
        // Give the export thread time to start before polling its position
        try
        {
          Thread.sleep(600L);
        }
        catch (InterruptedException e)
        {
        }

        while (exportingAudio)
        {
          int counter = pollTotal ? state.getExportProgress() : state.getTrackExportProgress(pollTrack);
          progressDrawer.setProgressValue(counter);

          try
          {
            Thread.sleep(150L);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    });
  }

  /**
   * Bounces one kit or synth track, with synthTrack taking precedence when it is not -1; an
   * inactive track gets an explanatory alert instead. For a synth track the tail choice goes to
   * exportMidiForPattern, which then asks for the target. For a kit track the kit index is also
   * the target, so the bounce lands on the track it came from.
   */
  @Override
  protected void onPartChanged(final int kitTrack, final int synthTrack)
  {
    Resources res = getResources();

    Sequencer2 track = (synthTrack != -1) ? state.audioTracks[synthTrack] : state.instrumentTracks[kitTrack];

    if (!state.isTrackActive(track))
    {
      new ExtendedAlertBuilder(activity)
          .setTitle((synthTrack != -1 ? BaseCommonScreen.getLabelText(synthTrack) : BaseCommonScreen.getCaption(kitTrack)) + ": "
              + res.getString(StringIds.trackNotBounceableTitle))
          .setMessage(res.getString(StringIds.trackNotBounceableMessage))
          .setPositiveButton(res.getString(StringIds.ok), DialogUtils.okListener)
          .show();

      return;
    }

    View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.trackBounceDialog, null);

    final CheckBox cb = (CheckBox) dialogView.findViewById(ViewIds.tailCheck);
    cb.setChecked(true);

    new ExtendedAlertBuilder(activity)
        .setTitle((synthTrack != -1 ? BaseCommonScreen.getLabelText(synthTrack) : BaseCommonScreen.getCaption(kitTrack)) + ": "
            + res.getString(StringIds.trackBounceTitle))
        .setView(dialogView)
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            boolean withTail = cb.isChecked();

            if (synthTrack != -1)
            {
              exportMidiForPattern(synthTrack, withTail);
            }
            else
            {
              int[] exportBanks = (kitTrack == -1) ? new int[0] : new int[]{kitTrack};
              int[] exportPatterns = new int[0];

              applySequence(null, 3, true, null, exportBanks, exportPatterns, kitTrack, withTail, 1, false);
            }
          }
        })
        .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
        .show();
  }

  /**
   * Writes the export type 8 output for the chosen tracks on queue 7, reached from
   * exportSamplesToFolder. It returns at once when tryAcquireBusy fails. Otherwise
   * state.exportRange runs and any exception becomes an error message. The finally block schedules
   * the progress dialog's dismissal and clears the busy flag.
   */
  void exportSamplesToFile(final String fileName, final String folder, final int repeats, final int mapping,
                           final int[] kitIndices, final int[] synthIndices)
  {
    progressDrawer.showIndeterminate();

    BackgroundTasks.execute(7, new Runnable()
    {
      @Override
      public void run()
      {
        if (!tryAcquireBusy())
        {
          return;
        }

        try
        {
          // Resolution and options for this export come from AppSettings rather than from an
          // ExportSettings object.
          state.exportRange(fileName, folder, repeats, mapping, kitIndices, synthIndices,
              AppSettings.exportResolution, AppSettings.exportOptions);
        }
        catch (Exception e)
        {
          sendErrorMessage("Unable to export " + fileName + "'!", e);
        }
        finally
        {
          new RepeatTimer(600, new TimerCallback()
          {
            @Override
            public void onTimer()
            {
              progressDrawer.dismissDialog();
            }
          });

          resetBusyFlag();
        }
      }
    });
  }

  /**
   * Exports patterns to audio (export type 7, from exportBouncedPatterns) on queue 7, with a
   * poller on queue 3. With exportPerDestination set, the total sums each pattern's play and tail
   * ticks after selectAll: patterns of 96 + 24 and 192 + 0 ticks give 312. Otherwise it counts
   * patterns, 2 for the same pair.
   */
  void exportAudioWithProgress(final AudioWriter.ExportSettings settings, final boolean exportPerDestination,
                               final int[] exportIndices, final boolean withTail, final int repeats)
  {
    state.prepareAudioExport();

    int playTrackTicks;

    if (exportPerDestination)
    {
      state.saveTrackIndices();

      playTrackTicks = 0;
      for (int i = 0; i < exportIndices.length; i++)
      {
        int pattern = exportIndices[i];

        state.selectAll(pattern);

        // Tail ticks are added whether or not withTail is set.
        playTrackTicks = playTrackTicks + state.getPlayTicks() + state.getTailTicks();
      }

      state.restoreIndices();
    }
    else
    {
      playTrackTicks = exportIndices.length;
    }

    progressDrawer.showDeterminate(playTrackTicks);

    BackgroundTasks.execute(7, new Runnable()
    {
      @Override
      public void run()
      {
        if (!tryAcquireBusy())
        {
          return;
        }

        try
        {
          BaseCommonScreen.exporting = true;
          state.exportLoop(settings, exportPerDestination, exportIndices, withTail, repeats);
          BaseCommonScreen.exporting = false;
        }
        catch (Exception e)
        {
          sendErrorMessage("Unable to export " +
              MidiSetup.describeChannels(settings.label, 8, exportPerDestination, exportIndices) + "'!", e);
          // restoreIndices returns to the last saved selection when the export fails part-way.
          state.restoreIndices();
        }
        finally
        {
          // The poller's flag and the progress dialog are both cleared from this timer callback,
          // so the bar stays up until the callback runs.
          new RepeatTimer(600, new TimerCallback()
          {
            @Override
            public void onTimer()
            {
              exportingPatternAudio = false;
              progressDrawer.dismissDialog();
            }
          });

          resetBusyFlag();
        }
      }
    });

    // This is set after the export task is queued. The poller sleeps 600 ms first, then reads
    // state.getExportProgress every 150 ms until the flag drops.
    exportingPatternAudio = true;
    BackgroundTasks.execute(3, new Runnable()
    {
      @Override
      public void run()
      {
        // Give the export thread time to start before polling its position
        try
        {
          Thread.sleep(600L);
        }
        catch (InterruptedException e)
        {
        }

        while (exportingPatternAudio)
        {
          progressDrawer.setProgressValue(state.getExportProgress());

          try
          {
            Thread.sleep(150L);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    });
  }

  /**
   * Exports the chosen patterns to folder type 14 for export type 9, reached from
   * showPatternMidiExportDialog, on queue 7 under the busy flag. The progress total is the pattern
   * count, and resolution and options come from AppSettings as in exportSamplesToFile. On failure
   * the saved track selection is restored.
   */
  void exportBankSamples(final String fileName, final String folder, final int[] patternIndices,
                         final int repeats, final int mapping)
  {
    state.prepareAudioExport();

    progressDrawer.showDeterminate(patternIndices.length);

    BackgroundTasks.execute(7, new Runnable()
    {
      @Override
      public void run()
      {
        if (!tryAcquireBusy())
        {
          return;
        }

        try
        {
          state.exportBatch(fileName, folder, patternIndices, repeats, mapping,
              AppSettings.exportResolution, AppSettings.exportOptions);
        }
        catch (Exception e)
        {
          sendErrorMessage("Unable to export " +
              MidiSetup.describeChannels(fileName, 14, false, patternIndices) + "'!", e);
          state.restoreIndices();
        }
        finally
        {
          new RepeatTimer(600, new TimerCallback()
          {
            @Override
            public void onTimer()
            {
              exportingPatternMidi = false;
              progressDrawer.dismissDialog();
            }
          });

          resetBusyFlag();
        }
      }
    });

    // Set after the task is queued; the poller keeps the same 600 ms start delay and 150 ms period
    // as the audio pollers.
    exportingPatternMidi = true;
    BackgroundTasks.execute(3, new Runnable()
    {
      @Override
      public void run()
      {
        // Give the export thread time to start before polling its position
        try
        {
          Thread.sleep(600L);
        }
        catch (InterruptedException e)
        {
        }

        while (exportingPatternMidi)
        {
          progressDrawer.setProgressValue(state.getExportProgress());

          try
          {
            Thread.sleep(150L);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    });
  }

  /**
   * Routes to onSave, and so to the track selection for a mix export (export type 0).
   */
  @Override
  protected void resetPlayback()
  {
    onSave();
  }

  /**
   * Runs the type 1 track export chosen in showAudioExportDialog, measuring progress in latency
   * ticks. A single file takes one span; with exportPerDestination set it takes one span per
   * selected kit and synth track, so 480 ticks with 2 kits and 1 synth give 1440. This poller
   * starts before the export task, without the 600 ms delay.
   */
  void exportPatternsWithProgress(final AudioWriter.ExportSettings settings, final boolean exportPerDestination,
                                  final int[] selectedBanks, final int[] selectedPatterns)
  {
    state.prepareMidiExport();

    int playTrackTicks = state.getLatencyTicks();
    if (exportPerDestination)
    {
      playTrackTicks = playTrackTicks * (selectedBanks.length + selectedPatterns.length);
    }

    progressDrawer.showDeterminate(playTrackTicks);

    exportingMidi = true;
    BackgroundTasks.execute(3, new Runnable()
    {
      @Override
      public void run()
      {
        while (exportingMidi)
        {
          progressDrawer.setProgressValue(state.getMidiExportProgress());

          try
          {
            Thread.sleep(150L);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    });

    BackgroundTasks.execute(7, new Runnable()
    {
      @Override
      public void run()
      {
        if (!tryAcquireBusy())
        {
          return;
        }

        try
        {
          BaseCommonScreen.exporting = true;
          state.exportSelected(settings, exportPerDestination, selectedBanks, selectedPatterns);
          BaseCommonScreen.exporting = false;

          // sendFileMessages runs only after exportSelected returns normally; a failure goes to
          // the catch instead.
          sendFileMessages(settings.label, settings.details, exportPerDestination, selectedBanks, selectedPatterns);
        }
        catch (Exception e)
        {
          sendErrorMessage("Unable to export " +
              MidiSetup.describeTarget(settings.label, 8, exportPerDestination, false, selectedBanks, selectedPatterns) + "'!", e);
        }
        finally
        {
          new RepeatTimer(600, new TimerCallback()
          {
            @Override
            public void onTimer()
            {
              exportingMidi = false;
              progressDrawer.dismissDialog();
            }
          });

          resetBusyFlag();
        }
      }
    });
  }

  /**
   * Starts a multi-pattern export for type 7 or 9, each with its own confirmation preference that
   * defaults to true, then opens showExportTypeDialog. Any other type throws.
   */
  @Override
  protected void onBankChanged(final int exportType)
  {
    Resources res = getResources();

    String title;
    String message;
    String prefKey;

    if (exportType == 7)
    {
      title = res.getString(StringIds.multiPatternAudioTitle);
      message = res.getString(StringIds.multiPatternAudioMessage);
      prefKey = "showExpMultiPatternAudioConfirm";
    }
    else if (exportType == 9)
    {
      title = res.getString(StringIds.multiPatternMidiTitle);
      message = res.getString(StringIds.multiPatternMidiMessage);
      prefKey = "showExpMultiPatternMidiConfirm";
    }
    else
    {
      throw new RuntimeException("ERROR: Unsupported exportType " + exportType);
    }

    if (Prefs.getDefaultPrefs(activity).getBoolean(prefKey, true))
    {
      DialogUtils.showConfirmDialogWithCallback(activity, title, message, prefKey, new ConfirmCallback()
      {
        @Override
        public void onConfirm()
        {
          showExportTypeDialog(exportType);
        }
      });
    }
    else
    {
      showExportTypeDialog(exportType);
    }
  }

  /**
   * Queues an ExportTask for one track sample on queue 7. ExportResultHandler acts on a reply only
   * when its obj is an ExportJob, which it hands to onExportFinished.
   */
  void exportTrackSample(AudioWriter.ExportSettings settings, int trackIdx, boolean trackOption)
  {
    progressDrawer.showIndeterminate();

    ExportResultHandler resultHandler = new ExportResultHandler(this);
    BackgroundTasks.execute(7, new ExportTask(this, settings, trackIdx, trackOption, resultHandler));
  }

  /**
   * Opens the track selection for a mix export, export type 0, which ends in exportMixedSamples.
   */
  @Override
  protected void onSave()
  {
    showExportSelectionDialog(0);
  }

  /**
   * Maps a file name to the first folder type whose naming rule it matches, in the fixed order 19,
   * 20, 1, 17, 0, 6, 7, 2, 3, 5, so a name matching two types resolves to the earlier one. It
   * returns -999 when nothing matches, and for every name unless DeviceSupport.isModeThree holds.
   */
  public int findPatternTypeByName(String fileName)
  {
    if (DeviceSupport.isModeThree())
    {
      if (SampleFileHelper.matchesFolderType(fileName, 19))
      {
        return 19;
      }
      if (SampleFileHelper.matchesFolderType(fileName, 20))
      {
        return 20;
      }
      if (SampleFileHelper.matchesFolderType(fileName, 1))
      {
        return 1;
      }
      if (SampleFileHelper.matchesFolderType(fileName, 17))
      {
        return 17;
      }
      if (SampleFileHelper.matchesFolderType(fileName, 0))
      {
        return 0;
      }
      if (SampleFileHelper.matchesFolderType(fileName, 6))
      {
        return 6;
      }
      if (SampleFileHelper.matchesFolderType(fileName, 7))
      {
        return 7;
      }
      if (SampleFileHelper.matchesFolderType(fileName, 2))
      {
        return 2;
      }
      if (SampleFileHelper.matchesFolderType(fileName, 3))
      {
        return 3;
      }
      if (SampleFileHelper.matchesFolderType(fileName, 5))
      {
        return 5;
      }
    }

    return -999;
  }

  /**
   * Opens the track selection for export type 8, which ends in exportSamplesToFolder.
   */
  @Override
  protected void onLoad()
  {
    showExportSelectionDialog(8);
  }

  /**
   * The order matters: showExportTypeDialog treats position 0 as all patterns, 1 as the pattern
   * list and 2 as the bank list.
   */
  String[] getSpinnerLabels()
  {
    if (cachedLabels == null)
    {
      String[] labels = new String[3];
      Resources res = getResources();
      labels[0] = res.getString(StringIds.sourceAllPatterns);
      labels[1] = res.getString(StringIds.sourceSelectedPatterns);
      labels[2] = res.getString(StringIds.sourceSelectedBanks);
      cachedLabels = labels;
    }

    return cachedLabels;
  }

  /**
   * Opens the track selection for export type 1, which ends in showAudioExportDialog.
   */
  @Override
  protected void onClear()
  {
    showExportSelectionDialog(1);
  }

  /**
   * Exports the preset of the current sample, first asking for confirmation when
   * IsolatedStorageUtils says the isolated-storage notice is due.
   */
  @Override
  protected void applyParameter(final int exportIdx, final int presetIdx, final boolean overwrite)
  {
    if (IsolatedStorageUtils.shouldShowSaveIsolatedConfirm(activity))
    {
      IsolatedStorageUtils.showSaveDialog(activity, 16, new ConfirmCallback()
      {
        @Override
        public void onConfirm()
        {
          exportSinglePreset(exportIdx, presetIdx, overwrite);
        }
      });
    }
    else
    {
      exportSinglePreset(exportIdx, presetIdx, overwrite);
    }
  }

  /**
   * Labels for the mapping spinner of MIDI exports. The chosen position is passed on as mapping,
   * and showExportHelpDialog reads it too: 0 and 1 open the sound lists for map types 4 and 1, and
   * 2 shows a text message.
   */
  String[] getBitDepthLabels()
  {
    String[] labels = new String[3];
    Resources res = getResources();
    labels[0] = res.getString(StringIds.drumMappingOption);
    labels[1] = res.getString(StringIds.noteMappingOption);
    labels[2] = res.getString(StringIds.mappingInfoOption);
    return labels;
  }

  /**
   * Loads a settings file on queue 3 while holding the session lock, then saves the MIDI
   * preferences through prefs. If the lock can't be taken, it returns at once. Once the lock is
   * held, the finally block posts callback, closes the progress dialog and unlocks the session,
   * whether or not loading failed.
   */
  protected void loadMidiSettings(final String fileName, final Prefs.Reader prefs, final ConfirmCallback callback)
  {
    progressDrawer.showIndeterminate();

    final Handler handler = new CallbackHandler(this);

    BackgroundTasks.execute(3, new Runnable()
    {
      @Override
      public void run()
      {
        if (!tryAcquireLock())
        {
          return;
        }

        try
        {
          EmulatorCore.loadState(SampleFileHelper.loadSampleInfo(fileName), DeviceSupport.isModeZeroOneOrThree(),
              DeviceSupport.isModeZeroTwoOrThree(), DeviceSupport.isModeZeroPrimary());
          MidiSetup.saveMidiPrefs(prefs);
        }
        catch (Exception e)
        {
          sendErrorMessage("Unable to load MIDI Settings '" + fileName + "'!", e);
        }
        finally
        {
          // The callback travels in msg.obj so CallbackHandler runs it on its own thread; a null
          // callback fails that handler's instanceof test and is dropped.
          Message message = new Message();
          message.obj = callback;
          handler.sendMessage(message);
          progressDrawer.dismissDialog();
          unlockSession();
        }
      }
    });
  }

  /**
   * Derives the folder type and hint text for a pattern import. patternType 0, 1 and 2 map to
   * folder types 0, 6 and 7, and a merge (method 2) swaps in the merge hint. Type 1 with method 0
   * gives folder 6 and the loop hint. Any other type keeps the ExportRequest defaults.
   */
  ExportRequest buildExportRequest(int patternType, int importMethod, int patternIdx)
  {
    Resources res = getResources();
    ExportRequest result = new ExportRequest();
    boolean merge = (importMethod == 2);

    if (patternType == 0)
    {
      result.exportType = 0;
      result.titleText = res.getString(merge ? StringIds.mergeImportHint : StringIds.sampleImportHint);
    }
    else if (patternType == 1)
    {
      result.exportType = 6;
      result.titleText = res.getString(merge ? StringIds.mergeImportHint : StringIds.loopImportHint);
    }
    else if (patternType == 2)
    {
      result.exportType = 7;
      result.titleText = res.getString(merge ? StringIds.mergeImportHint : StringIds.phraseImportHint);
    }

    // An import into a scene (method 1) says so.
    if (importMethod == 1)
    {
      result.titleText += " " + res.getString(StringIds.sceneImportHint);
    }

    if (patternIdx != -1)
    {
      // The prefix names the pattern slot, and it stays null when no slot (-1) was given.
      result.titlePrefix = BaseCommonScreen.getPaddedText(patternIdx) + ": ";
    }

    return result;
  }

  /**
   * Shows the audio format dialog for every export type and hands the result to dispatchExport. In
   * settings, -1 means unset, and such a field is filled from the engine or from defaults before
   * its spinner is set. The stream export (type 6) offers fewer rates and depths. Types 5 and 6
   * count as live and must pass canExportAudio. Settings change in place, here and on OK.
   */
  @Override
  protected void applySequence(AudioWriter.ExportSettings settingsIn,
                               final int exportType,
                               final boolean multiFile,
                               final int[] patternIndices,
                               final int[] kitIndices,
                               final int[] synthIndices,
                               final int targetTrack,
                               final boolean withTail,
                               final int repeats,
                               final boolean trackOption)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    Resources res = getResources();

    final boolean streamExport = (exportType == 6);
    boolean liveExport = streamExport || (exportType == 5);

    if (!canExportAudio(liveExport, streamExport))
    {
      return;
    }

    View view = LayoutInflater.from(activity).inflate(LayoutIds.audioFormatDialog, null);

    // A null settingsIn starts from EmulatorCore.createSettings for this export type; a given
    // object keeps whatever fields were already set.
    final AudioWriter.ExportSettings settings = (settingsIn == null) ? EmulatorCore.createSettings(exportType) : settingsIn;

    if (settings.sampleRate == -1)
    {
      // An unset rate takes the current rate of the engine that will run the export: the current
      // engine for the stream export (type 6) and the primary engine for everything else.
      settings.sampleRate = streamExport ? PlaybackSession.currentEngine.getSampleRate() : PlaybackSessionBase.primaryEngine.getOutputRate();
    }

    // Index order must agree with the selection switch below: 44100 is position 4 in the file list
    // and position 1 in the stream list.
    final String[] rates = new String[streamExport ? 4 : 7];
    if (streamExport)
    {
      rates[0] = "48000Hz";
      rates[1] = "44100Hz";
      rates[2] = "32000Hz";
      rates[3] = "22050Hz";
    }
    else
    {
      rates[0] = "96000Hz";
      rates[1] = "88200Hz";
      rates[2] = "64000Hz";
      rates[3] = "48000Hz";
      rates[4] = "44100Hz";
      rates[5] = "32000Hz";
      rates[6] = "22050Hz";
    }

    final Spinner rateSpinner = (Spinner) view.findViewById(ViewIds.sampleRateSpinner);
    ArrayAdapter<String> rateAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, rates);
    rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    rateSpinner.setAdapter(rateAdapter);

    if (streamExport)
    {
      switch (settings.sampleRate)
      {
        case 22050:
          rateSpinner.setSelection(3);
          break;
        case 32000:
          rateSpinner.setSelection(2);
          break;
        case 44100:
          rateSpinner.setSelection(1);
          break;
        case 48000:
          rateSpinner.setSelection(0);
          break;
        // A rate not in the list shows 44100 Hz, so pressing OK then stores 44100 unless the user
        // changes it.
        default:
          rateSpinner.setSelection(1);
          break;
      }
    }
    else
    {
      switch (settings.sampleRate)
      {
        case 22050:
          rateSpinner.setSelection(6);
          break;
        case 32000:
          rateSpinner.setSelection(5);
          break;
        case 44100:
          rateSpinner.setSelection(4);
          break;
        case 48000:
          rateSpinner.setSelection(3);
          break;
        case 64000:
          rateSpinner.setSelection(2);
          break;
        case 88200:
          rateSpinner.setSelection(1);
          break;
        case 96000:
          rateSpinner.setSelection(0);
          break;
        default:
          rateSpinner.setSelection(4);
          break;
      }
    }

    if (settings.bitDepth == -1)
    {
      settings.bitDepth = PlaybackSessionBase.primaryEngine.getByteCount();
    }

    final String[] depths = new String[streamExport ? 2 : 4];
    if (streamExport)
    {
      depths[0] = "16bit";
      depths[1] = "8bit";
    }
    else
    {
      depths[0] = "32bit(float)";
      depths[1] = "24bit";
      depths[2] = "16bit";
      depths[3] = "8bit";
    }

    final Spinner depthSpinner = (Spinner) view.findViewById(ViewIds.bitDepthSpinner);
    ArrayAdapter<String> depthAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, depths);
    depthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    depthSpinner.setAdapter(depthAdapter);

    // The stream list only has 16 and 8 bit, so any depth other than 8 shows 16 bit.
    if (streamExport)
    {
      if (settings.bitDepth == 8)
      {
        depthSpinner.setSelection(1);
      }
      else
      {
        depthSpinner.setSelection(0);
      }
    }
    else
    {
      switch (settings.bitDepth)
      {
        case 8:
          depthSpinner.setSelection(3);
          break;
        case 16:
          depthSpinner.setSelection(2);
          break;
        case 24:
          depthSpinner.setSelection(1);
          break;
        case 32:
          depthSpinner.setSelection(0);
          break;
        // An unlisted depth shows 16 bit, which OK then stores.
        default:
          depthSpinner.setSelection(2);
          break;
      }
    }

    // Unset channels default to stereo, so the checkbox starts ticked.
    if (settings.channels == -1)
    {
      settings.channels = 2;
    }

    final CheckBox stereoCheck = (CheckBox) view.findViewById(ViewIds.stereoCheck);
    stereoCheck.setChecked(settings.channels == 2);

    final Spinner modeSpinner = (Spinner) view.findViewById(ViewIds.processingSpinner);
    // In the order of the post-process codes that the file is written with: 0 normalises all
    // channels by one gain, 1 each channel on its own, 2 keeps the level as rendered.
    String[] modes = {res.getString(StringIds.processingOptionStandard), res.getString(StringIds.processingOptionExtended),
        res.getString(StringIds.processingOptionNone)};

    TextView infoText = (TextView) view.findViewById(ViewIds.formatInfoText);
    infoText.setText(res.getString(StringIds.formatInfo,
        res.getString(liveExport ? StringIds.streamLabel : StringIds.fileLabel)));

    ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, modes);
    modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    modeSpinner.setAdapter(modeAdapter);

    // An unset post-process mode comes from EmulatorCore.mapToMode for the export type. The stored
    // value is used directly as the spinner position, so it has to be 0, 1 or 2.
    if (settings.postProcess == -1)
    {
      settings.postProcess = EmulatorCore.mapToMode(exportType);
    }
    modeSpinner.setSelection(settings.postProcess);

    AlertDialog.Builder builder = new ExtendedAlertBuilder(activity)
        .setTitle(res.getString(StringIds.exportTitleFormat,
            res.getString(liveExport ? StringIds.streamTitle : StringIds.fileTitle)))
        .setView(view);

    builder.setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The number is the text before "bit": "32bit(float)" gives 32, which also sets ieeeFloat,
        // and "24bit" gives 24. Rates parse the same way before "Hz", so "44100Hz" gives 44100.
        String depth = depths[depthSpinner.getSelectedItemPosition()];
        settings.bitDepth = Integer.parseInt(depth.substring(0, depth.indexOf("bit")));

        String rate = rates[rateSpinner.getSelectedItemPosition()];
        settings.sampleRate = Integer.parseInt(rate.substring(0, rate.indexOf("Hz")));

        settings.channels = stereoCheck.isChecked() ? 2 : 1;
        settings.ieeeFloat = (settings.bitDepth == 32);
        settings.postProcess = modeSpinner.getSelectedItemPosition();

        // Stream exports skip the sample-rate warning; every other type lets dispatchExport
        // compare the rate with the engine's.
        dispatchExport(settings, exportType, multiFile, patternIndices, kitIndices, synthIndices,
            targetTrack, withTail, repeats, trackOption, !streamExport);
      }
    }).setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener).show();
  }

  /**
   * Uses the same order and result codes as findPatternTypeByName, matched against a MIME type. A
   * null type gives -999 at once, so importUri falls back to the file name.
   */
  public int findPatternTypeOrNull(String typeInfo)
  {
    if (typeInfo == null)
    {
      return -999;
    }

    if (DeviceSupport.isModeThree())
    {
      if (SampleFileHelper.matchesMimeType(typeInfo, 19))
      {
        return 19;
      }
      if (SampleFileHelper.matchesMimeType(typeInfo, 20))
      {
        return 20;
      }
      if (SampleFileHelper.matchesMimeType(typeInfo, 1))
      {
        return 1;
      }
      if (SampleFileHelper.matchesMimeType(typeInfo, 17))
      {
        return 17;
      }
      if (SampleFileHelper.matchesMimeType(typeInfo, 0))
      {
        return 0;
      }
      if (SampleFileHelper.matchesMimeType(typeInfo, 6))
      {
        return 6;
      }
      if (SampleFileHelper.matchesMimeType(typeInfo, 7))
      {
        return 7;
      }
      if (SampleFileHelper.matchesMimeType(typeInfo, 2))
      {
        return 2;
      }
      if (SampleFileHelper.matchesMimeType(typeInfo, 3))
      {
        return 3;
      }
      if (SampleFileHelper.matchesMimeType(typeInfo, 5))
      {
        return 5;
      }
    }

    return -999;
  }

  /**
   * Releases the base class first, then, when a state exists, the active task and the overlay.
   */
  @Override
  public void release()
  {
    super.release();

    if (state != null)
    {
      releaseActiveTask();
      removeOverlay();
    }
  }

  /**
   * Lets the user pick a file of folderType, then a shared media folder to copy it into through
   * showExportDestinationDialog.
   */
  @Override
  protected void onSelectTrack(final int folderType)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    Resources res = getResources();

    new FileBrowserDialog(activity, 0)
        .setMode(folderType)
        .setRootEntryEnabled(true)
        .setMessage(res.getString(StringIds.fileActionTitle, SampleFileHelper.getFolderDisplayName(folderType)))
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            showExportDestinationDialog(selectedPath, folderType);
          }
        })
        .show3();
  }

  /**
   * Fills listView with the sound labels of a map type, each row showing the label and the slot of
   * its channel. A row position is mapped through soundList.getOrder() before the channel is read,
   * so row 3 shows the channel at getOrder()[3]. The scroll position is carried over the adapter
   * swap.
   */
  void fillPatternList(ListView listView, final int mapType)
  {
    final Resources res = getResources();

    final ChannelMap soundList = SettingsScreenBase.getSoundList(mapType);

    final int[] soundOrder = soundList.getOrder();
    String[] sounds = soundList.getLabels();

    // Map type 1 shows only its first 24 labels; the order array is used as it is.
    if (mapType == 1)
    {
      String[] trimmed = new String[24];
      System.arraycopy(sounds, 0, trimmed, 0, 24);
      sounds = trimmed;
    }

    final String[] labels = sounds;

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, LayoutIds.slotListItem, sounds)
    {
      private LayoutInflater inflater = LayoutInflater.from(activity);

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        // Rows are recycled: a new row stores its two text views in a LabelViews tag, and a reused
        // row reads them back instead of looking them up again.
        LabelViews views;
        if (convertView == null)
        {
          convertView = inflater.inflate(LayoutIds.slotListItem, null);
          views = new LabelViews();

          views.titleView = (TextView) convertView.findViewById(ViewIds.slotNameText);
          views.subtitleView = (TextView) convertView.findViewById(ViewIds.slotValueText);

          convertView.setTag(views);
        }
        else
        {
          views = (LabelViews) convertView.getTag();
        }

        views.titleView.setText(labels[position]);
        views.subtitleView.setText(SettingsScreenBase.formatSlotLabel(soundList.getChannel(soundOrder[position]), mapType, res));

        return convertView;
      }
    };

    // The offset is taken relative to the list's top padding, which is how setSelectionFromTop
    // measures it, so the first visible row keeps its place after the adapter is replaced.
    int prevIndex = listView.getFirstVisiblePosition();
    View c = listView.getChildAt(0);
    int prevTop = (c != null) ? (c.getTop() - listView.getPaddingTop()) : 0;

    listView.setAdapter(adapter);
    listView.setSelectionFromTop(prevIndex, prevTop);
  }

  /**
   * Lets the user pick a file of folderType and opens it in another app through openInViewer.
   */
  @Override
  protected void onSelectSlot(int folderType)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    Resources res = getResources();

    new FileBrowserDialog(activity, 0)
        .setMode(folderType)
        .setRootEntryEnabled(true)
        .setMessage(res.getString(StringIds.fileOpenTitle, SampleFileHelper.getFolderDisplayName(folderType)))
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            releaseResources3();
            openInViewer(selectedPath);
          }
        })
        .show3();
  }

  /**
   * Loads the file just exported into targetTrack on queue 3 and refreshes the screen. In modes 1
   * and 2 the file name carries a suffix built from the source track indices; the source patterns
   * are replaced through state.getTrack, and the target takes the source layout. Any other mode
   * resets the target's synth and loads folder/fileName plus the extension. Errors become a
   * message, and the progress dialog closes either way.
   */
  protected void onExportFinished(String fileName, String folder, int fileType,
                                  final int[] kitIndices, final int[] synthIndices,
                                  final int targetTrack, int mode)
  {
    final String extension = SampleFileHelper.getFolderExtension(fileType);
    final String basePath = SampleFileHelper.joinPath(folder, fileName);

    final boolean trackRecording = (mode == 1);
    final boolean mergedRecording = (mode == 2);
    final boolean isRecording = trackRecording || mergedRecording;

    progressDrawer.showIndeterminate();

    BackgroundTasks.execute(3, new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Sequencer2 target = state.instrumentTracks[targetTrack];
          boolean hasKits = true;

          if (isRecording)
          {
            Annotation sample;

            if (trackRecording)
            {
              // Within mode 1 a synth index wins over a kit index; with neither, sample stays null
              // and the target's synth is loaded with no sample.
              int kitIdx = (kitIndices.length == 0) ? -1 : kitIndices[0];
              int synthIdx = (synthIndices.length == 0) ? -1 : synthIndices[0];

              if (synthIdx != -1)
              {
                sample = PluginFactory.fromPath(basePath + EmulatorCore.formatVtIndex(synthIdx) + extension);

                Sequencer2 srcTrack = state.audioTracks[synthIdx];
                BandLayout layout = srcTrack.currentPattern;

                // The synth source's pattern and the target's pattern are each replaced with their
                // current patterns and full flags. The target then copies the source layout:
                // numerator as step count, scale as bank count and denominator as tempo.
                state.getTrack(1, synthIdx).replacePattern(srcTrack.getCurrentPattern(), new FlagSet(true));
                state.setTrackIndex(synthIdx, 1);
                state.getTrack(0, targetTrack).replacePattern(target.getCurrentPattern(), new FlagSet(true));
                target.setStepCount(layout.numerator);
                target.setBankCount(layout.scale);
                target.setTempo(layout.denominator, false);
                state.setTrackIndex(targetTrack, 0);
              }
              else if (kitIdx != -1)
              {
                sample = PluginFactory.fromPath(basePath + EmulatorCore.formatTrackIndex(kitIdx) + extension);

                // A kit bounce turns regenerate and resetUndo off and copies no layout;
                // onPartChanged passes the kit track as its own target.
                FlagSet flagSet = new FlagSet(true);
                flagSet.regenerate = false;
                flagSet.resetUndo = false;

                state.getTrack(0, targetTrack).replacePattern(target.getCurrentPattern(), flagSet);
                state.setTrackIndex(targetTrack, 0);
              }
              else
              {
                sample = null;
              }
            }
            else if (mergedRecording)
            {
              sample = PluginFactory.fromPath(basePath + EmulatorCore.formatTrackKey(kitIndices, synthIndices) + extension);

              // mergeTracks is called again here to read the merged layout that the target then
              // copies.
              BandLayout layout = state.mergeTracks(kitIndices, synthIndices).currentPattern;

              for (int i = 0; i < kitIndices.length; i++)
              {
                int kit = kitIndices[i];
                state.getTrack(0, kit).replacePattern(state.instrumentTracks[kit].getCurrentPattern(), new FlagSet(true));
                state.setTrackIndex(kit, 0);
              }

              for (int i = 0; i < synthIndices.length; i++)
              {
                int synth = synthIndices[i];
                state.getTrack(1, synth).replacePattern(state.audioTracks[synth].getCurrentPattern(), new FlagSet(true));
                state.setTrackIndex(synth, 1);
              }

              state.getTrack(0, targetTrack).replacePattern(target.getCurrentPattern(), new FlagSet(true));
              target.setStepCount(layout.numerator);
              target.setBankCount(layout.scale);
              target.setTempo(layout.denominator, false);
              state.setTrackIndex(targetTrack, 0);
            }
            else
            {
              sample = null;
            }

            // In the recording modes the new sample goes into the target's synth after
            // refreshCells(0), and its first cell is marked active.
            TrackEngine playTrack = ((SynthTrack) target.currentPattern).synth;
            playTrack.refreshCells(0);
            playTrack.loadTrack(sample, null);
            playTrack.advance();
            playTrack.refreshAll();
            playTrack.cells[0][0].active = true;

            state.refreshSampleView();
            state.refreshWaveform();

            // For a target whose sequencerType is 1 the screen switches to that track's page.
            if (target.sequencerType == 1)
            {
              state.showTrackPage(targetTrack, 29);
            }
          }
          else
          {
            // Outside the recording modes the target's synth is reset and given its defaults
            // before the file is loaded, and no cell is marked active.
            Annotation sample = PluginFactory.fromPath(basePath + extension);

            TrackEngine playTrack = ((SynthTrack) target.currentPattern).synth;
            playTrack.reset();
            playTrack.resetDefaults();
            playTrack.loadTrack(sample, null);
            playTrack.advance();
            playTrack.refreshAll();
          }

          state.resetPlaybackState();
          state.refreshTrackLabels();
          state.refreshMixer();
          state.refreshSequencer(true, 0);
          state.refreshPatternView(0);
          state.refreshStepView(0);
          state.refreshMainView();

          // Panel refreshes follow the kinds of track exported: kit panels when kits were
          // involved, synth panels when synths were, and with synths but no kits the shared and
          // kit panels as well. With both arrays empty, neither block runs.
          if (kitIndices.length > 0)
          {
            state.refreshKitPanel();
            state.refreshKitEffects();
            state.refreshKitMixer();
            state.refreshKitSettings();
            state.refreshSharedPanel();
            state.refreshSharedEffects();
          }
          else
          {
            hasKits = false;
          }

          if (synthIndices.length > 0)
          {
            state.refreshSynthPanel();
            state.refreshSynthEffects();
            state.refreshSynthMixer();
            state.refreshSynthSettings();

            if (!hasKits)
            {
              state.refreshSharedPanel();
              state.refreshSharedEffects();
              state.refreshKitPanel();
              state.refreshKitEffects();
              state.refreshKitMixer();
              state.refreshKitSettings();
            }
          }

          state.updateState(false, false, false);

          System.gc();
          System.gc();
        }
        catch (Exception e)
        {
          sendErrorMessage("Unable to select bounced sample!", e);
        }
        finally
        {
          progressDrawer.dismissDialog();
        }
      }
    });
  }

  /**
   * Asks whether to include the tail in a multi-track bounce (export type 4), then lets
   * exportMidiSelected pick the target track. The checkbox starts ticked.
   */
  void showMidiExportConfirm(final int[] bankIndices, final int[] patternIndices)
  {
    Resources res = getResources();

    View dialogLayout = LayoutInflater.from(activity).inflate(LayoutIds.multiBounceDialog, null);
    final CheckBox cb = (CheckBox) dialogLayout.findViewById(ViewIds.tailCheck);
    cb.setChecked(true);

    new ExtendedAlertBuilder(activity)
        .setTitle(res.getString(StringIds.multiTrackBounceTitle))
        .setView(dialogLayout)
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            boolean withTail = cb.isChecked();
            exportMidiSelected(bankIndices, patternIndices, withTail);
          }
        })
        .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
        .show();
  }

  /**
   * The four entries map by position to the music, ringtone, notification and alarm directories
   * from StorageUtils.getExternalMediaDir; any other position does nothing.
   */
  void showExportDestinationDialog(final String sampleSource, int folderType)
  {
    String[] dests = new String[4];
    Resources res = getResources();
    dests[0] = res.getString(StringIds.destMusic);
    dests[1] = res.getString(StringIds.destRingtones);
    dests[2] = res.getString(StringIds.destNotifications);
    dests[3] = res.getString(StringIds.destAlarms);

    new ExtendedAlertBuilder(activity)
        .setTitle(res.getString(StringIds.destinationTitle, SampleFileHelper.getFolderDisplayName(folderType)))
        .setAdapter(new TextArrayAdapter(activity, LayoutIds.listItem, ViewIds.listItemText, dests), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            releaseResources3();

            switch (which)
            {
              case 0:
                exportFileToFolder(sampleSource, StorageUtils.getExternalMediaDir(activity, StorageUtils.musicDir).getAbsolutePath());
                break;
              case 1:
                exportFileToFolder(sampleSource, StorageUtils.getExternalMediaDir(activity, StorageUtils.ringtonesDir).getAbsolutePath());
                break;
              case 2:
                exportFileToFolder(sampleSource, StorageUtils.getExternalMediaDir(activity, StorageUtils.notificationsDir).getAbsolutePath());
                break;
              case 3:
                exportFileToFolder(sampleSource, StorageUtils.getExternalMediaDir(activity, StorageUtils.alarmsDir).getAbsolutePath());
                break;
            }
          }
        })
        .show();
  }

  /**
   * Explains the MIDI mapping chosen in the spinner. Positions 0 and 1 list the sounds of map
   * types 4 and 1 in a scrolling list, position 2 shows a text message, and anything else does
   * nothing. Only the list dialog is tracked in infoDialog2, so a second list can't open while one
   * is showing.
   */
  void showExportHelpDialog(int helpType)
  {
    if (infoDialog2 != null)
    {
      return;
    }

    Resources res = getResources();

    int titleResID;
    int mapType;

    switch (helpType)
    {
      case 0:
        titleResID = StringIds.drumMappingTitle;
        mapType = 4;
        break;
      case 1:
        titleResID = StringIds.noteMappingTitle;
        mapType = 1;
        break;
      case 2:
        new ExtendedAlertBuilder(activity)
            .setTitle(res.getString(StringIds.mappingInfoTitle))
            .setMessage(res.getString(StringIds.mappingInfoMessage))
            .setPositiveButton(res.getString(StringIds.ok), DialogUtils.okListener)
            .show();
        return;
      default:
        return;
    }

    ListView mappingList = new ListView(activity);
    mappingList.setItemsCanFocus(false);
    mappingList.setFastScrollEnabled(true);
    mappingList.setCacheColorHint(0);
    mappingList.setScrollbarFadingEnabled(false);
    fillPatternList(mappingList, mapType);

    Dialog dialog = new ExtendedAlertBuilder(activity)
        .setTitle(res.getString(titleResID))
        .setView(mappingList)
        .setPositiveButton(res.getString(StringIds.ok), DialogUtils.okListener)
        .create();

    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialogInterface)
      {
        infoDialog2 = null;
      }
    });

    // It is set before show, so any call made after this point sees a dialog open.
    infoDialog2 = dialog;
    dialog.show();
  }

  /**
   * Collects the options of a multi-pattern export (type 7 or 9): single or multiple files, the
   * MIDI mapping for type 9, and the pattern source. Source 0 takes every pattern from 0 to
   * EmulatorCore.threshold - 1 that passes hasSoloedTrack after selectAll; sources 1 and 2 open
   * the pattern and bank lists, which apply the same filter.
   */
  void showExportTypeDialog(final int exportType)
  {
    if (!canExport())
    {
      return;
    }

    if (exportDialog != null)
    {
      return;
    }

    Resources res = getResources();

    final View dialogLayout = LayoutInflater.from(activity).inflate(LayoutIds.multiPatternExportDialog, null);
    final RadioButton radioButton = (RadioButton) dialogLayout.findViewById(ViewIds.multiFileRadio);
    final Spinner spinner = (Spinner) dialogLayout.findViewById(ViewIds.mappingSpinner);

    String dialogTitle;

    if (exportType == 7)
    {
      dialogTitle = res.getString(StringIds.multiPatternAudioTitle);
      dialogLayout.findViewById(ViewIds.multiFilePanel).setVisibility(View.VISIBLE);
    }
    else if (exportType == 9)
    {
      dialogTitle = res.getString(StringIds.multiPatternMidiTitle);
      ((TextView) dialogLayout.findViewById(ViewIds.mappingHintText)).setText(res.getString(StringIds.mappingHint, ""));

      // The mapping controls appear only when DeviceSupport.isModeZeroTwoOrThree holds; otherwise
      // the OK handler passes mapping -1.
      if (DeviceSupport.isModeZeroTwoOrThree())
      {
        dialogLayout.findViewById(ViewIds.mappingHintArea).setVisibility(View.INVISIBLE);
        final Button showOptionsButton = (Button) dialogLayout.findViewById(ViewIds.showMappingButton);
        showOptionsButton.setVisibility(View.VISIBLE);
        showOptionsButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            dialogLayout.findViewById(ViewIds.mappingPanel).setVisibility(View.VISIBLE);
            showOptionsButton.setVisibility(View.GONE);
          }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, getBitDepthLabels());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);

        dialogLayout.findViewById(ViewIds.mappingInfoButton).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            showExportHelpDialog(spinner.getSelectedItemPosition());
          }
        });
      }
    }
    else
    {
      throw new RuntimeException("ERROR: Unsupported exportType " + exportType);
    }

    ((TextView) dialogLayout.findViewById(ViewIds.sourceHeadingText)).setText(res.getString(StringIds.sourceHeading));
    ((TextView) dialogLayout.findViewById(ViewIds.modeHeadingText)).setText(res.getString(StringIds.modeHeading));

    final Spinner exportSourceSpinner = (Spinner) dialogLayout.findViewById(ViewIds.sourceSpinner);

    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, getSpinnerLabels());
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    exportSourceSpinner.setAdapter(adapter);
    exportSourceSpinner.setSelection(0);

    Dialog dialog = new ExtendedAlertBuilder(activity)
        .setTitle(dialogTitle)
        .setView(dialogLayout)
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            boolean multiFile = radioButton.isChecked();

            int mapping;
            if (exportType == 9 && DeviceSupport.isModeZeroTwoOrThree())
            {
              mapping = spinner.getSelectedItemPosition();
            }
            else
            {
              mapping = -1;
            }

            // Source positions follow getSpinnerLabels. For position 0 the selection is saved once
            // and restored after all patterns have been probed.
            int exportSource = exportSourceSpinner.getSelectedItemPosition();

            if (exportSource == 0)
            {
              state.saveTrackIndices();

              int patternCount = EmulatorCore.threshold;
              IntList changedPairs = new IntList(patternCount);
              for (int i = 0; i < patternCount; i++)
              {
                state.selectAll(i);
                if (state.hasSoloedTrack())
                {
                  changedPairs.add(i);
                }
              }

              state.restoreIndices();

              exportSelection(exportType, changedPairs.toArray(), multiFile, mapping);
            }
            else if (exportSource == 1)
            {
              showPatternSelectDialog(exportType, multiFile, mapping);
            }
            else if (exportSource == 2)
            {
              showBankSelectDialog(exportType, multiFile, mapping);
            }
          }
        })
        .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
        .create();

    // It is recorded before show and cleared on dismiss, so while this dialog is up further calls
    // stop at the guard above.
    exportDialog = dialog;
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialogInterface)
      {
        exportDialog = null;
      }
    });
    dialog.show();
  }

  /**
   * Lets the user pick a settings file of folder type 18 and loads it through loadMidiSettings,
   * which posts callback when done.
   */
  @Override
  protected void applyEffect(final Prefs.Reader prefs, final ConfirmCallback callback)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    new FileBrowserDialog(activity, 0)
        .setMode(18)
        .setRootEntryEnabled(SampleFileHelper.verbose)
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            loadMidiSettings(selectedPath, prefs, callback);
          }
        })
        .show3();
  }

  /**
   * Shows kit and synth track checkboxes for export types 0, 1, 4 and 8 and routes the checked
   * tracks onward. Type 1 ticks a track only when it is audible and its channel is valid, and
   * disables it otherwise. Types 0, 4 and 8 disable inactive tracks and tick soloed ones, with 0
   * and 8 also ticking active ones. Boxes past EmulatorCore.pageSize or lineCount stay disabled.
   */
  protected void showExportSelectionDialog(final int exportType)
  {
    if (!canExport())
    {
      return;
    }

    if (exportSelectionDialog != null)
    {
      return;
    }

    boolean trackExport = (exportType == 1);
    boolean mixExport = (exportType == 0);
    boolean bounceExport = (exportType == 4);
    boolean activeTracksMode = mixExport || bounceExport;
    boolean midiExport = (exportType == 8);

    final Resources res = getResources();

    final View dialogLayout = LayoutInflater.from(activity).inflate(LayoutIds.trackSelectionDialog, null);
    final RadioButton radio1 = (RadioButton) dialogLayout.findViewById(ViewIds.multiFileRadio);

    if (mixExport || trackExport)
    {
      dialogLayout.findViewById(ViewIds.multiFilePanel).setVisibility(View.VISIBLE);
    }

    TextView headingText = (TextView) dialogLayout.findViewById(ViewIds.tracksHeadingText);
    if (exportType == 0)
    {
      headingText.setText(res.getString(StringIds.tracksHeading));
    }
    else if (exportType == 1)
    {
      headingText.setText(res.getString(StringIds.trackSelectionHeading));
    }
    else if (exportType == 4 || exportType == 8)
    {
      headingText.setText(res.getString(StringIds.tracksHeading));
    }

    // Holds up to 24 kit boxes and 12 synth boxes; position i stands for kit track i or synth
    // track i.
    final CheckBox[] kitChecks = {
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck1), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck2),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck3), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck4),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck5), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck6),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck7), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck8),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck9), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck10),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck11), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck12),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck13), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck14),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck15), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck16),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck17), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck18),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck19), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck20),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck21), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck22),
        (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck23), (CheckBox) dialogLayout.findViewById(ViewIds.kitTrackCheck24)};

    final CheckBox[] synthChecks = {
        (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck1), (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck2),
        (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck3), (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck4),
        (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck5), (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck6),
        (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck7), (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck8),
        (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck9), (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck10),
        (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck11), (CheckBox) dialogLayout.findViewById(ViewIds.synthTrackCheck12)};

    Sequencer2[] kitTracks = state.instrumentTracks;
    Sequencer2[] synthTracks = state.audioTracks;

    int disabledTextColor = ColorTheme.getSubtextColor();

    for (int i = 0; i < 24; i++)
    {
      kitChecks[i].setText(BaseCommonScreen.getCaption(i));

      // Only the first EmulatorCore.pageSize kit tracks exist; the remaining boxes stay visible
      // but disabled.
      if (i < EmulatorCore.pageSize)
      {
        if (!activeTracksMode && !midiExport)
        {
          Sequencer2 track = kitTracks[i];
          if (state.isTrackAudible(track) && EmulatorCore.waveChannels[i].isValid())
          {
            kitChecks[i].setChecked(true);
          }
          else
          {
            kitChecks[i].setChecked(false);
            kitChecks[i].setEnabled(false);
            kitChecks[i].setTextColor(disabledTextColor);
          }
        }
        else
        {
          boolean active = state.isTrackActive(kitTracks[i]);
          boolean soloed = state.isTrackSoloed(kitTracks[i]);

          if (bounceExport)
          {
            kitChecks[i].setChecked(soloed);
          }
          else
          {
            kitChecks[i].setChecked(soloed || active);
          }

          if (!active)
          {
            kitChecks[i].setEnabled(false);
            kitChecks[i].setTextColor(disabledTextColor);
          }
        }
      }
      else
      {
        kitChecks[i].setEnabled(false);
        kitChecks[i].setTextColor(disabledTextColor);
      }
    }

    for (int i = 0; i < 12; i++)
    {
      synthChecks[i].setText(BaseCommonScreen.getLabelText(i));

      if (i < EmulatorCore.lineCount)
      {
        if (!activeTracksMode && !midiExport)
        {
          Sequencer2 track = synthTracks[i];
          if (state.isTrackAudible(track) && EmulatorCore.pulseChannels[i].isValid())
          {
            synthChecks[i].setChecked(true);
          }
          else
          {
            synthChecks[i].setChecked(false);
            synthChecks[i].setEnabled(false);
            synthChecks[i].setTextColor(disabledTextColor);
          }
        }
        else
        {
          boolean active = state.isTrackActive(synthTracks[i]);
          boolean soloed = state.isTrackSoloed(synthTracks[i]);

          if (bounceExport)
          {
            synthChecks[i].setChecked(soloed);
          }
          else
          {
            synthChecks[i].setChecked(soloed || active);
          }

          if (!active)
          {
            synthChecks[i].setEnabled(false);
            synthChecks[i].setTextColor(disabledTextColor);
          }
        }
      }
      else
      {
        synthChecks[i].setEnabled(false);
        synthChecks[i].setTextColor(disabledTextColor);
      }
    }

    // Select all and select none touch only enabled boxes, and the OK handler ignores disabled
    // ones too, so a disabled box's tick has no effect.
    dialogLayout.findViewById(ViewIds.selectAllButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        for (int i = 0; i < kitChecks.length; i++)
        {
          if (kitChecks[i].isEnabled())
          {
            kitChecks[i].setChecked(true);
          }
        }
        for (int i = 0; i < synthChecks.length; i++)
        {
          if (synthChecks[i].isEnabled())
          {
            synthChecks[i].setChecked(true);
          }
        }
      }
    });

    dialogLayout.findViewById(ViewIds.selectNoneButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        for (int i = 0; i < kitChecks.length; i++)
        {
          if (kitChecks[i].isEnabled())
          {
            kitChecks[i].setChecked(false);
          }
        }
        for (int i = 0; i < synthChecks.length; i++)
        {
          if (synthChecks[i].isEnabled())
          {
            synthChecks[i].setChecked(false);
          }
        }
      }
    });

    // A bounce shows the options panel at once; the other types reveal it through the show-options
    // button.
    if (bounceExport)
    {
      dialogLayout.findViewById(ViewIds.optionsPanel).setVisibility(View.VISIBLE);
      dialogLayout.findViewById(ViewIds.showOptionsButton).setVisibility(View.GONE);
    }
    else
    {
      final Button showOptionsButton = (Button) dialogLayout.findViewById(ViewIds.showOptionsButton);
      showOptionsButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          dialogLayout.findViewById(ViewIds.optionsPanel).setVisibility(View.VISIBLE);
          showOptionsButton.setVisibility(View.GONE);
        }
      });
    }

    final Spinner spinner = (Spinner) dialogLayout.findViewById(ViewIds.mappingSpinner);

    // The mapping controls belong to the MIDI export (type 8), and only when
    // DeviceSupport.isModeZeroTwoOrThree holds; otherwise the spinner gets no adapter.
    if (midiExport && DeviceSupport.isModeZeroTwoOrThree())
    {
      ((TextView) dialogLayout.findViewById(ViewIds.mappingHintText)).setText(res.getString(StringIds.mappingHint, ""));
      dialogLayout.findViewById(ViewIds.mappingHintArea).setVisibility(View.INVISIBLE);

      final Button showMappingButton = (Button) dialogLayout.findViewById(ViewIds.showMappingButton);
      showMappingButton.setVisibility(View.VISIBLE);
      showMappingButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          dialogLayout.findViewById(ViewIds.mappingPanel).setVisibility(View.VISIBLE);
          showMappingButton.setVisibility(View.GONE);
        }
      });

      ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, getBitDepthLabels());
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
      spinner.setSelection(0);

      dialogLayout.findViewById(ViewIds.mappingInfoButton).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          showExportHelpDialog(spinner.getSelectedItemPosition());
        }
      });
    }

    String dialogTitle;
    switch (exportType)
    {
      case 0:
        dialogTitle = res.getString(StringIds.mixExportTitle);
        break;
      case 1:
        dialogTitle = res.getString(StringIds.trackExportSelectionTitle);
        break;
      case 4:
        dialogTitle = res.getString(StringIds.multiTrackBounceTitle);
        break;
      case 8:
        dialogTitle = res.getString(StringIds.midiExportTitle);
        break;
      default:
        dialogTitle = null;
        break;
    }

    AlertDialog.Builder builder = new ExtendedAlertBuilder(activity).setTitle(dialogTitle).setView(dialogLayout);

    Dialog dialog = builder.setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        boolean multiFile = radio1.isChecked();

        IntList selectedKits = new IntList(24);
        for (int i = 0; i < kitChecks.length; i++)
        {
          // A box counts only when it is both checked and enabled.
          if (kitChecks[i].isChecked() && kitChecks[i].isEnabled())
          {
            selectedKits.add(i);
          }
        }

        IntList selectedSynths = new IntList(12);
        for (int i = 0; i < synthChecks.length; i++)
        {
          if (synthChecks[i].isChecked() && synthChecks[i].isEnabled())
          {
            selectedSynths.add(i);
          }
        }

        if (selectedKits.size + selectedSynths.size > 0)
        {
          int[] kitIndices = selectedKits.toArray();
          int[] synthIndices = selectedSynths.toArray();

          // Types 0 and 8 go on to the repeat options, type 1 straight to the format dialog, and
          // type 4 to the tail question.
          switch (exportType)
          {
            case 0:
              showExportOptionsDialog(0, multiFile, -1, null, kitIndices, synthIndices);
              break;
            case 1:
              exportAudioSelection(multiFile, kitIndices, synthIndices);
              break;
            case 4:
              showMidiExportConfirm(kitIndices, synthIndices);
              break;
            case 8:
              // When the mapping spinner was never given an adapter, getSelectedItemPosition
              // returns AdapterView.INVALID_POSITION, -1, which arrives as the mapping.
              showExportOptionsDialog(8, false, spinner.getSelectedItemPosition(), null, kitIndices, synthIndices);
              break;
          }
          return;
        }

        String title;
        String message;

        switch (exportType)
        {
          case 0:
            title = res.getString(StringIds.noTracksTitle);
            message = res.getString(StringIds.noMixTracksMessage);
            break;
          case 1:
            title = res.getString(StringIds.noTracksTitle);
            message = res.getString(StringIds.noExportTracksMessage);
            break;
          case 4:
            title = res.getString(StringIds.noTracksTitle);
            message = res.getString(StringIds.noBounceTracksMessage);
            break;
          case 8:
            title = res.getString(StringIds.noMidiTracksTitle);
            message = res.getString(StringIds.noMidiTracksMessage);
            break;
          default:
            title = null;
            message = null;
            break;
        }

        new ExtendedAlertBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(res.getString(StringIds.ok), DialogUtils.okListener)
            .show();
      }
    }).setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener).create();

    exportSelectionDialog = dialog;
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialogInterface)
      {
        exportSelectionDialog = null;
      }
    });
    dialog.show();
  }

  /**
   * Imports a pattern file, first asking the shared-storage question when IsolatedStorageUtils
   * says it is due, using the folder type and titles from buildExportRequest. checkUnsaved is
   * false for a merge, and importPattern checks for unsaved changes only for method 0.
   */
  @Override
  protected void applyRange(final int patternType, final int patternIdx, final int importMethod, final boolean useDocumentPicker)
  {
    boolean merge = (importMethod == 2);
    final boolean checkUnsaved = !merge;

    if (IsolatedStorageUtils.shouldShowSharedStorageConfirm(activity, 2))
    {
      ExportRequest request = buildExportRequest(patternType, importMethod, patternIdx);
      IsolatedStorageUtils.showLoadDialogFull(activity, request.exportType, request.titlePrefix, request.titleText, 2, new ConfirmCallback()
      {
        @Override
        public void onConfirm()
        {
          importPattern(patternType, patternIdx, importMethod, checkUnsaved, useDocumentPicker);
        }
      });
    }
    else
    {
      importPattern(patternType, patternIdx, importMethod, checkUnsaved, useDocumentPicker);
    }
  }

  /**
   * Asks for the repeat count, from 1 to 32, and for types 0 and 7 whether to add the tail. It
   * then routes by type: 0 and 7 to applySequence, 8 to exportSamplesToFolder and 9 to
   * showPatternMidiExportDialog. Types 8 and 9 keep the tail panel hidden and don't read the
   * checkbox; any other type reports an error and opens nothing.
   */
  protected void showExportOptionsDialog(final int exportType, final boolean multiFile, final int mapping,
                                         final int[] patternIndices, final int[] kitIndices, final int[] synthIndices)
  {
    Resources res = getResources();

    View view = LayoutInflater.from(activity).inflate(LayoutIds.repeatDialog, null);
    final CheckBox tailCheck = (CheckBox) view.findViewById(ViewIds.tailCheck);
    tailCheck.setChecked(true);

    repeatCount = 1;
    final TextView countText = (TextView) view.findViewById(ViewIds.repeatCountText);
    countText.setText(String.valueOf(repeatCount));

    view.findViewById(ViewIds.repeatUpButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (repeatCount < 32)
        {
          countText.setText(String.valueOf(++repeatCount));
        }
      }
    });

    view.findViewById(ViewIds.repeatDownButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (repeatCount > 1)
        {
          countText.setText(String.valueOf(--repeatCount));
        }
      }
    });

    TextView infoText = (TextView) view.findViewById(ViewIds.repeatInfoText);
    String dialogTitle;

    switch (exportType)
    {
      case 0:
        view.findViewById(ViewIds.tailPanel).setVisibility(View.VISIBLE);
        // The info text is built from parts: type 0 uses the multi-file prefix and the repeat
        // part, type 7 the loop and repeat parts, each in its multi-file form when multiFile is
        // set.
        infoText.setText(res.getString(StringIds.repeatInfoFormat,
            multiFile ? res.getString(StringIds.multiFilePrefix) : "",
            res.getString(multiFile ? StringIds.multiFileRepeatPart : StringIds.repeatPart)));
        dialogTitle = res.getString(StringIds.mixExportTitle);
        break;
      case 7:
        view.findViewById(ViewIds.tailPanel).setVisibility(View.VISIBLE);
        infoText.setText(res.getString(StringIds.repeatInfoFormat,
            res.getString(multiFile ? StringIds.multiFileLoopPart : StringIds.loopPart),
            res.getString(multiFile ? StringIds.multiFileRepeatPart : StringIds.repeatPart)));
        dialogTitle = res.getString(StringIds.multiPatternAudioTitle);
        break;
      case 8:
        infoText.setText(res.getString(StringIds.repeatInfoFormat, "", res.getString(StringIds.repeatPart)));
        dialogTitle = res.getString(StringIds.midiExportTitle);
        break;
      case 9:
        infoText.setText(res.getString(StringIds.repeatInfoFormat,
            res.getString(StringIds.loopPart), res.getString(StringIds.repeatPart)));
        dialogTitle = res.getString(StringIds.multiPatternMidiTitle);
        break;
      default:
        sendErrorMessage("Unknown Export Type!", null);
        return;
    }

    new ExtendedAlertBuilder(activity)
        .setTitle(dialogTitle)
        .setView(view)
        .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            if (exportType == 0 || exportType == 7)
            {
              boolean withTail = tailCheck.isChecked();
              applySequence(null, exportType, multiFile, patternIndices, kitIndices, synthIndices, -1, withTail, repeatCount, false);
            }
            else if (exportType == 8)
            {
              exportSamplesToFolder(repeatCount, mapping, kitIndices, synthIndices);
            }
            else if (exportType == 9)
            {
              showPatternMidiExportDialog(patternIndices, repeatCount, mapping);
            }
            else
            {
              sendErrorMessage("Unknown Export Type!", null);
            }
          }
        })
        .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
        .show();
  }

  /**
   * Imports a sample file with the unsaved-changes check on, showing the shared-storage question
   * first when IsolatedStorageUtils says it is due.
   */
  @Override
  protected void onPresetSelected(final boolean useDocumentPicker)
  {
    if (IsolatedStorageUtils.shouldShowSharedStorageConfirm(activity, 2))
    {
      IsolatedStorageUtils.showLoadDialog(activity, 1, 2, new ConfirmCallback()
      {
        @Override
        public void onConfirm()
        {
          importSampleFile(true, useDocumentPicker);
        }
      });
    }
    else
    {
      importSampleFile(true, useDocumentPicker);
    }
  }

  /**
   * Starts a track export with export type 1: no pattern list, no target track, one repeat and no
   * tail.
   */
  protected void exportAudioSelection(boolean multiFile, int[] kitIndices, int[] synthIndices)
  {
    applySequence(null, 1, multiFile, null, kitIndices, synthIndices, -1, false, 1, false);
  }

  /**
   * Opens a song file; the shared-storage question is skipped when the document picker is used.
   */
  @Override
  protected void onLockClick(final boolean useDocumentPicker)
  {
    if (!useDocumentPicker && IsolatedStorageUtils.shouldShowSharedStorageConfirm(activity, 0))
    {
      IsolatedStorageUtils.showLoadDialog(activity, 19, 0, new ConfirmCallback()
      {
        @Override
        public void onConfirm()
        {
          importSongFile(true, useDocumentPicker);
        }
      });
    }
    else
    {
      importSongFile(true, useDocumentPicker);
    }
  }

  /**
   * Continues a multi-pattern export once the patterns are known. An empty list shows the
   * no-patterns alert for type 7 or 9 and stops; otherwise the repeat dialog opens. Type 9 goes on
   * as a single file whatever the radio button said, and any type other than 7 or 9 with patterns
   * throws.
   */
  protected void exportSelection(int exportType, int[] patternIndices, boolean multiFile, int mapping)
  {
    if (patternIndices.length == 0)
    {
      Resources res = getResources();
      String warningTitle;
      String warningMessage;

      if (exportType == 7)
      {
        warningTitle = res.getString(StringIds.noPatternsAudioTitle);
        warningMessage = res.getString(StringIds.noPatternsAudioMessage);
      }
      else if (exportType == 9)
      {
        warningTitle = res.getString(StringIds.noPatternsMidiTitle);
        warningMessage = res.getString(StringIds.noPatternsMidiMessage);
      }
      else
      {
        warningTitle = null;
        warningMessage = null;
      }

      new ExtendedAlertBuilder(activity)
          .setTitle(warningTitle)
          .setMessage(warningMessage)
          .setPositiveButton(res.getString(StringIds.ok), DialogUtils.okListener)
          .show();

      return;
    }

    if (exportType == 7)
    {
      showExportOptionsDialog(exportType, multiFile, -1, patternIndices, null, null);
    }
    else if (exportType == 9)
    {
      showExportOptionsDialog(exportType, false, mapping, patternIndices, null, null);
    }
    else
    {
      throw new RuntimeException("ERROR: Unsupported exportType " + exportType);
    }
  }

  @Override
  public void attachViewGroup(ViewGroup viewGroup)
  {
    super.attachViewGroup(viewGroup);

    if (state != null)
    {
      // With the overlay enabled, the overlay is shown and afterExportCallback is scheduled.
      // Otherwise, if updates are enabled, playbackWatcher is scheduled.
      if (EmulatorCore.isSweepActive())
      {
        showOverlay();
        startSampleThread(afterExportCallback);
      }
      else if (EmulatorCore.isGlobalActive())
      {
        startSampleThread(playbackWatcher);
      }
    }
  }

  /**
   * Imports a scene file (folder type 20) into patternIdx, with a slot prefix in the
   * shared-storage question when an index is given.
   */
  @Override
  protected void onSlotClick(final int patternIdx, final boolean useDocumentPicker)
  {
    if (!useDocumentPicker && IsolatedStorageUtils.shouldShowSharedStorageConfirm(activity, 0))
    {
      String prefix = (patternIdx != -1) ? BaseCommonScreen.getPaddedText(patternIdx) + ": " : null;
      IsolatedStorageUtils.showLoadDialogWithName(activity, 20, prefix, 0, new ConfirmCallback()
      {
        @Override
        public void onConfirm()
        {
          importPatternFile(patternIdx, useDocumentPicker);
        }
      });
    }
    else
    {
      importPatternFile(patternIdx, useDocumentPicker);
    }
  }

  /**
   * Routes finished format settings to the flow for each export type, after an optional
   * sample-rate warning. The warning appears when the rate is at least 44100 and differs from the
   * engine's, or is above it: with the engine at 48000, 44100 and 96000 warn and 32000 does not.
   * Types outside 0 to 7 do nothing.
   */
  void dispatchExport(final AudioWriter.ExportSettings settings, final int exportType, final boolean multiFile,
                      final int[] patternIndices, final int[] kitIndices, final int[] synthIndices,
                      final int targetTrack, final boolean withTail, final int repeats, final boolean trackOption,
                      boolean checkSampleRate)
  {
    int engineRate = PlaybackSessionBase.primaryEngine.getOutputRate();

    if (checkSampleRate)
    {
      int rate = settings.sampleRate;
      if ((rate >= 44100 && rate != engineRate) || rate > engineRate)
      {
        Resources res = getResources();

        View view = LayoutInflater.from(activity).inflate(LayoutIds.sampleRateWarningDialog, null);

        boolean liveExport = (exportType == 6) || (exportType == 5);

        TextView line1 = (TextView) view.findViewById(ViewIds.rateWarningText1);
        TextView line2 = (TextView) view.findViewById(ViewIds.rateWarningText2);
        TextView line3 = (TextView) view.findViewById(ViewIds.rateWarningText3);

        line1.setText(res.getString(StringIds.rateWarningLine1, String.valueOf(settings.sampleRate), String.valueOf(engineRate),
            res.getString(liveExport ? StringIds.streamShortLabel : StringIds.projectLabel)));
        line2.setText(res.getString(StringIds.rateWarningLine2, String.valueOf(settings.sampleRate),
            res.getString(liveExport ? StringIds.streamRateLabel : StringIds.projectLabel)));
        line3.setText(res.getString(StringIds.rateWarningLine3,
            res.getString(liveExport ? StringIds.streamShortLabel : StringIds.projectLabel)));

        new ExtendedAlertBuilder(activity)
            .setTitle(res.getString(StringIds.rateWarningTitle))
            .setView(view)
            .setPositiveButton(res.getString(StringIds.rateWarningProceed), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Proceeding re-enters with checkSampleRate false, so the warning shows once and
                // the switch below runs.
                dispatchExport(settings, exportType, multiFile, patternIndices, kitIndices, synthIndices,
                    targetTrack, withTail, repeats, trackOption, false);
              }
            })
            .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
            .show();

        return;
      }
    }

    switch (exportType)
    {
      case 0:
        exportMixedSamples(settings, multiFile, kitIndices, synthIndices, withTail, repeats);
        break;
      case 1:
        showAudioExportDialog(settings, multiFile, kitIndices, synthIndices);
        break;
      case 2:
        // Type 2 takes the first kit index as the track, or -1 when the array is empty.
        showTrackExportDialog(settings, kitIndices.length != 0 ? kitIndices[0] : -1, trackOption);
        break;
      case 3:
        // Type 3 sends the first kit index and the first synth index, -1 where an array is empty.
        exportSingleTrackFile(settings, kitIndices.length == 0 ? -1 : kitIndices[0],
            synthIndices.length == 0 ? -1 : synthIndices[0], targetTrack, withTail);
        break;
      case 4:
        saveBounceSample(settings, kitIndices, synthIndices, targetTrack, withTail);
        break;
      case 5:
        showSongExportDialog(settings);
        break;
      case 6:
        showControlDialog();
        break;
      case 7:
        exportBouncedPatterns(settings, multiFile, patternIndices, withTail, repeats);
        break;
      default:
        break;
    }
  }

  /**
   * Adds the overlay text view across the top of the window root after a 110 ms delay; the anchor
   * height is read when the delayed runnable runs. overlayView and the state binding are set at
   * once, before the view is added. A zero height falls back to 60 or 120 pixels depending on
   * AppSettings.compactLayout, and the width -1 is MATCH_PARENT.
   */
  public void showOverlay()
  {
    final ViewGroup parent = getOverlayParent();
    if (parent == null)
    {
      return;
    }

    final DynamicSolidTextView overlayText = (DynamicSolidTextView) LayoutInflater.from(activity).inflate(LayoutIds.overlayText, null);
    overlayText.setTypeface(AppSettings.overlayTypeface);
    overlayText.setTextColor(ColorTheme.getShadowColor());
    overlayText.setBackgroundColor(ColorTheme.getOverlayColor());
    overlayText.setFocusable(false);
    overlayText.setClickable(false);

    parent.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        int height = getOverlayHeight();
        if (height == 0)
        {
          height = AppSettings.compactLayout ? 60 : 120;
        }

        parent.addView(overlayText, new ViewGroup.LayoutParams(-1, height));
        overlayText.setX(0.0F);
        overlayText.setY(0.0F);
      }
    }, 110L);

    overlayView = overlayText;

    OverlayBinding binding = new OverlayBinding();
    binding.textView = overlayText;
    state.setOverlay(binding);
  }

  /**
   * Finishes document-picker imports: request 101 goes to loadUriToSlot, 102 to loadUriToMixer,
   * 105 to loadUriToPattern and 106 to loadUriWithIndex. Each reads back the Bundle stored under
   * its code. Only RESULT_OK (-1) with an intent goes on, and a file of the wrong type returns
   * before super.onActivityResult.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    if (requestCode == 101)
    {
      // The stored bundle is removed whatever the result, so a cancelled pick leaves nothing
      // behind under its code.
      BaseBundle bundle = (Bundle) pendingBundles.get(requestCode);
      if (bundle != null)
      {
        pendingBundles.remove(requestCode);

        if (resultCode == -1 && intent != null)
        {
          final int patternType = bundle.getInt("patternType");
          final int folderType = bundle.getInt("folderType");
          int patternIndex = bundle.getInt("patternIndex");
          final int importMethod = bundle.getInt("ptrnImportMethod");
          final Uri uri = intent.getData();

          // A file of the wrong type has already shown an alert in importUri. Returning here also
          // skips super.onActivityResult.
          if (!importUri(uri, folderType))
          {
            return;
          }

          final String fileName = activity3.getDisplayName(uri);

          // A scene import (method 1) needs a slot: a stored index within 0 to threshold - 1 is
          // used, otherwise selectSlot asks for one; other methods pass -1.
          if (importMethod == 1)
          {
            if (patternIndex >= 0 && patternIndex < EmulatorCore.threshold)
            {
              activity3.loadUriToSlot(fileName, uri, folderType, patternType, patternIndex, importMethod, this);
            }
            else
            {
              selectSlot(new IndexCallback()
              {
                @Override
                public void onIndex(int index)
                {
                  activity3.loadUriToSlot(fileName, uri, folderType, patternType, index, importMethod, ExportDialogActivity.this);
                }
              });
            }
          }
          else
          {
            activity3.loadUriToSlot(fileName, uri, folderType, patternType, -1, importMethod, this);
          }
        }
      }
    }
    else if (requestCode == 102)
    {
      BaseBundle bundle = (Bundle) pendingBundles.get(requestCode);
      if (bundle != null)
      {
        pendingBundles.remove(requestCode);

        if (resultCode == -1 && intent != null)
        {
          int folderType = bundle.getInt("folderType");
          Uri uri = intent.getData();

          if (!importUri(uri, folderType))
          {
            return;
          }

          String fileName = activity3.getDisplayName(uri);
          activity3.loadUriToMixer(fileName, uri, folderType, this);
        }
      }
    }
    else if (requestCode == 105)
    {
      BaseBundle bundle = (Bundle) pendingBundles.get(requestCode);
      if (bundle != null)
      {
        pendingBundles.remove(requestCode);

        if (resultCode == -1 && intent != null)
        {
          int folderType = bundle.getInt("folderType");
          Uri uri = intent.getData();

          if (!importUri(uri, folderType))
          {
            return;
          }

          String fileName = activity3.getDisplayName(uri);
          activity3.loadUriToPattern(fileName, uri, folderType, this);
        }
      }
    }
    else if (requestCode == 106)
    {
      BaseBundle bundle = (Bundle) pendingBundles.get(requestCode);
      if (bundle != null)
      {
        pendingBundles.remove(requestCode);

        if (resultCode == -1 && intent != null)
        {
          int folderType = bundle.getInt("folderType");
          int patternIndex = bundle.getInt("patternIndex");
          Uri uri = intent.getData();

          if (!importUri(uri, folderType))
          {
            return;
          }

          String fileName = activity3.getDisplayName(uri);
          activity3.loadUriWithIndex(fileName, uri, folderType, patternIndex, this);
        }
      }
    }

    // Every other request code, and every path that didn't return early, reaches the base class.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Starts the song export. Type 5 is a live export, so canExportAudio runs, and dispatchExport
   * then opens showSongExportDialog. The index arrays are null, and that path doesn't read them.
   */
  @Override
  protected void onRefresh()
  {
    applySequence(null, 5, false, null, null, null, -1, false, 1, false);
  }

  /**
   * Imports a scene file (folder type 20) into patternIdx through the picker (request 106) or the
   * browser; in the browser, an index outside 0 to threshold - 1 makes selectSlot ask for one.
   */
  protected void importPatternFile(final int patternIdx, boolean useDocumentPicker)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    if (useDocumentPicker)
    {
      // "patternIndex" is read back under request code 106 in onActivityResult.
      Bundle bundle = new Bundle();
      bundle.putInt("patternIndex", patternIdx);
      openFileBrowser(106, 20, bundle);
      return;
    }

    new FileBrowserDialog(activity, 0)
        .setMode(20)
        .setRootEntryEnabled(SampleFileHelper.verbose)
        .setDefaultName(patternIdx != -1 ? BaseCommonScreen.getPaddedText(patternIdx) + ": " : null)
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(final String selectedPath)
          {
            if (patternIdx >= 0 && patternIdx < EmulatorCore.threshold)
            {
              loadScene(selectedPath, patternIdx);
            }
            else
            {
              selectSlot(new IndexCallback()
              {
                @Override
                public void onIndex(int index)
                {
                  loadScene(selectedPath, index);
                }
              });
            }
          }
        })
        .show3();
  }

  /**
   * Opens the manual page in a viewer, doing nothing when no app can handle it.
   */
  @Override
  protected void onShowDetails()
  {
    Resources res = getResources();

    try
    {
      startIntent(IntentUtils.createUriIntent(Intent.ACTION_VIEW,
          Uri.parse(res.getString(StringIds.manualUrlFormat, res.getString(StringIds.appName)))));
    }
    catch (ActivityNotFoundException e)
    {
    }
  }

  /**
   * Saves the sample in the current WaveformEditor as an instrument preset (folder type 16)
   * through saveSampleAsync. The suggested path comes from the sample's path. A file under the
   * audio editor directory gets none, and a built-in or embedded sample goes to the folder-16
   * directory. Any other sits beside its source, so /kits/snare.wav suggests /kits/snare with the
   * folder-16 extension.
   */
  protected void exportSinglePreset(final int exportIdx, final int presetIdx, final boolean overwrite)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    // Without a sample in the editor, nothing is exported.
    final WaveformEditor selection = currentFragment;
    if (selection == null)
    {
      return;
    }

    final Resources res = getResources();

    final Sample preset = selection.sampleSource;
    Annotation sample = selection.previousSample;

    String fullPath = sample.path;
    if (fullPath != null)
    {
      if (fullPath.startsWith(AppDirs.getAudioEditorDir(activity.getPackageName()).getAbsolutePath()))
      {
        fullPath = null;
      }
      else
      {
        String instrumentFileName = SampleFileHelper.getNameWithoutExtension(fullPath) + SampleFileHelper.getFolderExtension(16);

        if (!PluginFactory.isBuiltIn(sample.path) && !SamplePool.isEmbedded(sample.path))
        {
          fullPath = SampleFileHelper.joinPath(SampleFileHelper.getParentPath(fullPath), instrumentFileName);
        }
        else
        {
          fullPath = SampleFileHelper.joinPath(SampleFileHelper.getFolderPath(16), instrumentFileName);
        }
      }
    }

    new FileBrowserDialog(activity, 2)
        .setModeWithPath(16, fullPath)
        .setRootEntryEnabled(true)
        .setExtraButton(res.getString(StringIds.helpButton), new View.OnClickListener()
        {
          @Override
          public void onClick(View eventSource)
          {
            updateLayout();
          }
        })
        .setOverwriteMsgGen(new FileBrowserDialog.OverwriteMessageGen()
        {
          @Override
          public String generate(String fileName)
          {
            StringBuffer sb = new StringBuffer().append(res.getString(StringIds.fileExistsMessage,
                SampleFileHelper.getNameWithoutExtension(fileName), SampleFileHelper.getFolderDisplayName(16))).append("\n\n");

            return sb.append(res.getString(StringIds.storageHintFormat, res.getString(StringIds.instrumentHint))).toString();
          }
        })
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            saveSampleAsync(preset, selectedPath, exportIdx, presetIdx, overwrite, true);
          }
        })
        .show3();
  }

  /**
   * Imports a sound set (folder type 2) into patternIdx, going through the shared-storage question
   * when it is due and the picker isn't used.
   */
  @Override
  protected void onSequenceClick(final int patternIdx, final boolean useDocumentPicker)
  {
    if (!useDocumentPicker && IsolatedStorageUtils.shouldShowSharedStorageConfirm(activity, 0))
    {
      String prefix = (patternIdx != -1) ? BaseCommonScreen.getPaddedText(patternIdx) + ": " : null;
      IsolatedStorageUtils.showLoadDialogWithName(activity, 2, prefix, 0, new ConfirmCallback()
      {
        @Override
        public void onConfirm()
        {
          importPatternOfType(2, patternIdx, useDocumentPicker);
        }
      });
    }
    else
    {
      importPatternOfType(2, patternIdx, useDocumentPicker);
    }
  }

  /**
   * Imports a pattern file through the picker (request 101) or the browser. The browser's
   * PatternFileCallback receives whether this is a scene import, along with the index, type and
   * method, and merges get a help button.
   */
  protected void importPattern(final int patternType, final int patternIdx, final int importMethod,
                               boolean checkUnsaved, final boolean useDocumentPicker)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    boolean fromFile = (importMethod == 0);
    boolean asSequence = (importMethod == 1);
    boolean merge = (importMethod == 2);

    Resources res = getResources();
    ExportRequest request = buildExportRequest(patternType, importMethod, patternIdx);

    // Only a plain file import (method 0) with checkUnsaved set warns first; OK re-enters with the
    // check off, and scene and merge imports go straight on.
    if (fromFile && checkUnsaved && state.hasUnsavedChanges())
    {
      String typeName = SampleFileHelper.getFolderDisplayName(request.exportType);

      new ExtendedAlertBuilder(activity)
          .setTitleWithIcon(res.getString(StringIds.unsavedTitleFormat, typeName, "") + "?\n"
              + res.getString(StringIds.unsavedQuestion), SkinLoader.getDrawableById(DrawableIds.warningIcon))
          .setMessage(res.getString(StringIds.replaceWarningFormat, typeName, SampleFileHelper.getFolderDisplayName(19)))
          .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              importPattern(patternType, patternIdx, importMethod, false, useDocumentPicker);
            }
          })
          .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
          .show();

      return;
    }

    // The bundle carries the import parameters through the document picker. Request code 101 and
    // these keys are read back in onActivityResult.
    if (useDocumentPicker)
    {
      Bundle bundle = new Bundle();
      bundle.putInt("patternType", patternType);
      bundle.putInt("patternIndex", patternIdx);
      bundle.putInt("ptrnImportMethod", importMethod);
      openFileBrowser(101, request.exportType, bundle);
      return;
    }

    FileBrowserDialog b = new FileBrowserDialog(activity, 0)
        .setMode(request.exportType)
        .setRootEntryEnabled(SampleFileHelper.verbose)
        .setDefaultName(request.titlePrefix)
        .setExtraInfo(request.titleText)
        .setFileCallback(new PatternFileCallback(this, asSequence, patternIdx, patternType, importMethod));

    if (merge)
    {
      b.setExtraButton(res.getString(StringIds.helpButton), new View.OnClickListener()
      {
        @Override
        public void onClick(View eventSource)
        {
          updateLayout();
        }
      });
    }

    b.show3();
  }

  @Override
  protected void onTrackClick(int track, final boolean useDocumentPicker)
  {
    // No track (-1, from the menu) means the selected synth track, or 0, as a shared preset does.
    Sequencer2 selected = state.getSelectedTrack();
    final int trackIdx = (track != -1) ? track : ((selected != null) && (selected.sequencerType == 1)) ? selected.selectedIndex : 0;
    // The picker path skips the shared-storage question.
    if (!useDocumentPicker && IsolatedStorageUtils.shouldShowSharedStorageConfirm(activity, 0))
    {
      IsolatedStorageUtils.showLoadDialogWithName(activity, 3, BaseCommonScreen.getLabelText(trackIdx) + ": ", 0, new ConfirmCallback()
      {
        @Override
        public void onConfirm()
        {
          importTrackOfType(trackIdx, 3, useDocumentPicker);
        }
      });
    }
    else
    {
      importTrackOfType(trackIdx, 3, useDocumentPicker);
    }
  }

  /**
   * Imports a sample file (folder type 1) through the picker (request 102), or through the browser
   * and loadPatternSet. With checkUnsaved set and unsaved changes present, a warning comes first,
   * and OK re-enters with the check off.
   */
  protected void importSampleFile(boolean checkUnsaved, final boolean useDocumentPicker)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    Resources res = getResources();

    if (checkUnsaved && state.hasUnsavedChanges())
    {
      String typeName = SampleFileHelper.getFolderDisplayName(1);

      new ExtendedAlertBuilder(activity)
          .setTitleWithIcon(res.getString(StringIds.unsavedTitleFormat, res.getString(StringIds.sampleLabel), "") + "?\n"
              + res.getString(StringIds.unsavedQuestion), SkinLoader.getDrawableById(DrawableIds.warningIcon))
          .setMessage(res.getString(StringIds.replaceWarningFormat, typeName, SampleFileHelper.getFolderDisplayName(19)))
          .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              importSampleFile(false, useDocumentPicker);
            }
          })
          .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
          .show();

      return;
    }

    if (useDocumentPicker)
    {
      openFileBrowser(102, 1, null);
      return;
    }

    new FileBrowserDialog(activity, 0)
        .setMode(1)
        .setRootEntryEnabled(SampleFileHelper.verbose)
        .setExtraInfo(res.getString(StringIds.sampleImportHint))
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            loadPatternSet(selectedPath);
          }
        })
        .show3();
  }

  /**
   * Opens a song file (folder type 19) through the picker (request 105), or through the browser
   * and openProject, after the same unsaved-changes warning as importSampleFile.
   */
  protected void importSongFile(boolean checkUnsaved, final boolean useDocumentPicker)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    Resources res = getResources();

    if (checkUnsaved && state.hasUnsavedChanges())
    {
      String typeName = SampleFileHelper.getFolderDisplayName(19);

      new ExtendedAlertBuilder(activity)
          .setTitleWithIcon(res.getString(StringIds.unsavedTitleFormat, res.getString(StringIds.songLabel), "") + "?\n"
              + res.getString(StringIds.unsavedQuestion), SkinLoader.getDrawableById(DrawableIds.warningIcon))
          .setMessage(res.getString(StringIds.songReplaceWarningFormat, typeName))
          .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              importSongFile(false, useDocumentPicker);
            }
          })
          .setNegativeButton(res.getString(StringIds.cancel), DialogUtils.okListener)
          .show();

      return;
    }

    if (useDocumentPicker)
    {
      openFileBrowser(105, 19, null);
      return;
    }

    new FileBrowserDialog(activity, 0)
        .setMode(19)
        .setRootEntryEnabled(SampleFileHelper.verbose)
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            openProject(selectedPath);
          }
        })
        .show3();
  }

  /**
   * Asks for the file of a multi-track bounce in folder type 9 and runs it as mode 2, with one
   * repeat and no per-track files. The suggested name is state.origName plus PatternEditor's
   * suffix for state.getNameIndex of the chosen tracks. mkdir creates only the last folder level.
   */
  void saveBounceSample(final AudioWriter.ExportSettings settings, final int[] banks, final int[] sequences,
                        final int targetTrack, final boolean withTail)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    final Resources res = getResources();

    String folderPath = SampleFileHelper.getFolderPath(9);

    File folderFile = new File(folderPath);
    if (!folderFile.exists())
    {
      folderFile.mkdir();
    }

    String extension = SampleFileHelper.getFolderExtension(9);
    StringBuffer sb = new StringBuffer();
    String name = state.origName;
    String dialogPath = SampleFileHelper.joinPath(folderPath,
        sb.append(name == null ? "" : name).append(PatternEditor.formatIndexSuffix(state.getNameIndex(banks, sequences), state.getTrackCount())).toString() + extension);

    new FileBrowserDialog(activity, 2)
        .setModeWithPath(9, dialogPath)
        .setDefaultName(res.getString(StringIds.bouncePrefix) + ": ")
        .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck()
        {
          @Override
          public boolean check(String selectedPath)
          {
            String folder = SampleFileHelper.getParentPath(selectedPath);
            String fileName = SampleFileHelper.getNameWithoutExtension(selectedPath);

            return matchesNamePattern(false, true, fileName, folder, 9, banks, sequences);
          }
        })
        .setOverwriteMsgGen(new FileBrowserDialog.OverwriteMessageGen()
        {
          @Override
          public String generate(String fileName)
          {
            StringBuffer message = new StringBuffer()
                .append(res.getString(StringIds.filesExistMessage, MidiSetup.describeTarget(fileName, 9, false, true, banks, sequences))).append("\n\n");

            return message.append(res.getString(StringIds.storageHintFormat, res.getString(StringIds.bounceHint))).toString();
          }
        })
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            releaseResources3();

            settings.label = SampleFileHelper.getNameWithoutExtension(selectedPath);
            settings.details = SampleFileHelper.getParentPath(selectedPath);

            runExportWithProgress(settings, false, banks, sequences, targetTrack, withTail, 2, 1);
          }
        })
        .setExtraInfo(res.getString(StringIds.bounceInfo))
        .show3();
  }

  /**
   * Ends an instant export. The recording is taken out of state, and the slot value from
   * afterExportCallback goes with it to FinalInstantExportTask on queue 7. With nothing to take,
   * the engine's sink is stopped, an error is reported, and the task and overlay are released.
   */
  @Override
  protected void onSlotChanged(int slot)
  {
    AudioWriter.ExportSettings settings = state.takeInstantRecording();
    if (settings == null)
    {
      PlaybackSessionBase.primaryEngine.sink.stop();
      sendErrorMessage("ERROR: Unable to save instant recording!", new RuntimeException());
      releaseActiveTask();
      removeOverlay();
      return;
    }

    progressDrawer.showDeterminate(100);

    Resources res = getResources();
    OverlayHandler handler = new OverlayHandler(this);
    BackgroundTasks.execute(7, new FinalInstantExportTask(this, settings, handler, slot, res));
  }

  /**
   * Asks for the file of a single track sample in folder type 10, suggesting the name of the
   * track's synth, then runs exportTrackSample with the chosen label and folder.
   */
  void showTrackExportDialog(final AudioWriter.ExportSettings settings, final int trackIdx, final boolean trackOption)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    final Resources res = getResources();

    TrackEngine trackEngine = ((SynthTrack) state.instrumentTracks[trackIdx].currentPattern).synth;

    String folderPath = SampleFileHelper.getFolderPath(10);

    File folderFile = new File(folderPath);
    if (!folderFile.exists())
    {
      folderFile.mkdir();
    }

    String extension = SampleFileHelper.getFolderExtension(10);
    String dialogPath = SampleFileHelper.joinPath(folderPath, trackEngine.track.name + extension);

    new FileBrowserDialog(activity, 2)
        .setModeWithPath(10, dialogPath)
        .setDefaultName(BaseCommonScreen.getCaption(trackIdx) + ": ")
        .setOverwriteMsgGen(new FileBrowserDialog.OverwriteMessageGen()
        {
          @Override
          public String generate(String fileName)
          {
            StringBuffer sb = new StringBuffer().append(res.getString(StringIds.fileExistsMessage,
                SampleFileHelper.getNameWithoutExtension(fileName), SampleFileHelper.getFolderDisplayName(10))).append("\n\n");

            return sb.append(res.getString(StringIds.storageHintFormat, res.getString(StringIds.trackSampleHint))).toString();
          }
        })
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            releaseResources3();

            settings.label = SampleFileHelper.getNameWithoutExtension(selectedPath);
            settings.details = SampleFileHelper.getParentPath(selectedPath);

            exportTrackSample(settings, trackIdx, trackOption);
          }
        })
        .show3();
  }

  /**
   * Asks for the file of a single track bounce in folder type 9 and runs it as mode 1 with
   * per-track output requested. A synth index wins over a kit index in choosing the source track,
   * whose current pattern sets the suffix of the suggested name. A -1 index becomes an empty
   * array.
   */
  void exportSingleTrackFile(final AudioWriter.ExportSettings settings,
                             int bankIdx, int patternIdx,
                             final int targetTrack,
                             final boolean withTail)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    final Resources res = getResources();

    Sequencer2 track = (patternIdx != -1) ? state.audioTracks[patternIdx] : state.instrumentTracks[bankIdx];

    String folderPath = SampleFileHelper.getFolderPath(9);

    File folderFile = new File(folderPath);
    if (!folderFile.exists())
    {
      folderFile.mkdir();
    }

    String extension = SampleFileHelper.getFolderExtension(9);
    StringBuffer stringBuffer = new StringBuffer();
    String name = state.origName;
    String dialogPath = SampleFileHelper.joinPath(folderPath,
        stringBuffer.append(name == null ? "" : name).append(PatternEditor.formatIndexSuffix(track.getCurrentPattern(), state.getTrackCount())).toString() + extension);

    final int[] bankIndices = (bankIdx == -1) ? new int[0] : new int[]{bankIdx};
    final int[] patternIndices = (patternIdx == -1) ? new int[0] : new int[]{patternIdx};

    FileBrowserDialog b = new FileBrowserDialog(activity, 2).setModeWithPath(9, dialogPath);
    String trackName = (patternIdx != -1) ? BaseCommonScreen.getLabelText(patternIdx) : BaseCommonScreen.getCaption(bankIdx);

    b.setDefaultName(trackName + ": ")
        .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck()
        {
          @Override
          public boolean check(String selectedPath)
          {
            String folder = SampleFileHelper.getParentPath(selectedPath);
            String fileName = SampleFileHelper.getNameWithoutExtension(selectedPath);

            return matchesNamePattern(true, true, fileName, folder, 9, bankIndices, patternIndices);
          }
        })
        .setOverwriteMsgGen(new FileBrowserDialog.OverwriteMessageGen()
        {
          @Override
          public String generate(String targetFile)
          {
            StringBuffer sb = new StringBuffer().append(res.getString(StringIds.fileExistsMessage,
                SampleFileHelper.getNameWithoutExtension(targetFile), SampleFileHelper.getFolderDisplayName(9))).append("\n\n");

            return sb.append(res.getString(StringIds.storageHintFormat, res.getString(StringIds.bounceHint))).toString();
          }
        })
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            releaseResources3();

            settings.label = SampleFileHelper.getNameWithoutExtension(selectedPath);
            settings.details = SampleFileHelper.getParentPath(selectedPath);

            runExportWithProgress(settings, true, bankIndices, patternIndices, targetTrack, withTail, 1, 1);
          }
        })
        .setExtraInfo(res.getString(StringIds.multiFileExportInfo))
        .show3();
  }

  /**
   * Asks for the file of a song export in folder type 8. The overwrite check passes no indices,
   * and StartExportNameCallback takes over once a name is chosen.
   */
  void showSongExportDialog(AudioWriter.ExportSettings settings)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    Resources res = getResources();

    String saveFolder = SampleFileHelper.getFolderPath(8);
    String extension = SampleFileHelper.getFolderExtension(8);
    String name = state.origName;
    String existingPreset = SampleFileHelper.joinPath(saveFolder, (name == null ? "" : name) + extension);

    new FileBrowserDialog(activity, 2)
        .setModeWithPath(8, existingPreset)
        .setRootEntryEnabled(true)
        .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck()
        {
          @Override
          public boolean check(String selectedPath)
          {
            String folder = SampleFileHelper.getParentPath(selectedPath);
            String fileName = SampleFileHelper.getNameWithoutExtension(selectedPath);

            return matchesNamePattern(false, false, fileName, folder, 8, null, null);
          }
        })
        .setFileCallback(new StartExportNameCallback(this, res, settings))
        .show3();
  }

  /**
   * Asks for the base file of a multi-pattern audio export in folder type 8 and hands it to
   * exportAudioWithProgress, with extra info that depends on multiDevice.
   */
  void exportBouncedPatterns(final AudioWriter.ExportSettings settings, final boolean multiDevice,
                             final int[] exportIndices, final boolean withTail, final int repeats)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    final Resources res = getResources();

    String saveFolder = SampleFileHelper.getFolderPath(8);
    String extension = SampleFileHelper.getFolderExtension(8);
    String name = state.origName;
    String existingPreset = SampleFileHelper.joinPath(saveFolder, (name == null ? "" : name) + extension);

    FileBrowserDialog b = new FileBrowserDialog(activity, 2)
        .setModeWithPath(8, existingPreset)
        .setRootEntryEnabled(true)
        .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck()
        {
          @Override
          public boolean check(String selectedFile)
          {
            int count = exportIndices.length;
            String folder = SampleFileHelper.getParentPath(selectedFile);
            String baseName = SampleFileHelper.getNameWithoutExtension(selectedFile);

            // The overwrite check probes each pattern's name: selectAll picks its tracks, the
            // suffix comes from the pattern index, and the first existing name ends the search.
            // The saved selection is restored on both exits.
            state.saveTrackIndices();

            for (int i = 0; i < count; i++)
            {
              int pattern = exportIndices[i];

              state.selectAll(pattern);

              int[] banks = state.getSelectedKitTracks();
              int[] patterns = state.getSelectedSynthTracks();

              String fileName = baseName + PatternEditor.formatIndexSuffix(pattern, state.getTrackCount());
              if (matchesNamePattern(multiDevice, false, fileName, folder, 8, banks, patterns))
              {
                state.restoreIndices();
                return true;
              }
            }

            state.restoreIndices();
            return false;
          }
        })
        .setOverwriteMsgGen(new FileBrowserDialog.OverwriteMessageGen()
        {
          @Override
          public String generate(String fileName)
          {
            return res.getString(StringIds.filesExistMessage,
                MidiSetup.describeChannels(fileName, 8, multiDevice, exportIndices));
          }
        })
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedFile)
          {
            releaseResources3();

            settings.label = SampleFileHelper.getNameWithoutExtension(selectedFile);
            settings.details = SampleFileHelper.getParentPath(selectedFile);

            exportAudioWithProgress(settings, multiDevice, exportIndices, withTail, repeats);
          }
        });

    if (multiDevice)
    {
      b.setExtraInfo(res.getString(StringIds.perPatternMultiInfo));
    }
    else
    {
      b.setExtraInfo(res.getString(StringIds.perPatternInfo));
    }

    b.show3();
  }

  /**
   * Asks for the base file of a multi-pattern export in folder type 14 and hands it to
   * exportBankSamples. The overwrite check tries baseName plus each pattern's suffix and stops at
   * the first match.
   */
  protected void showPatternMidiExportDialog(final int[] patternIndices, final int repeats, final int mapping)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    final Resources res = getResources();

    String saveFolder = SampleFileHelper.getFolderPath(14);
    String extension = SampleFileHelper.getFolderExtension(14);
    String name = state.origName;
    String existingPreset = SampleFileHelper.joinPath(saveFolder, (name == null ? "" : name) + extension);

    FileBrowserDialog b = new FileBrowserDialog(activity, 2)
        .setModeWithPath(14, existingPreset)
        .setRootEntryEnabled(true)
        .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck()
        {
          @Override
          public boolean check(String selectedFile)
          {
            int count = patternIndices.length;
            String folder = SampleFileHelper.getParentPath(selectedFile);
            String baseName = SampleFileHelper.getNameWithoutExtension(selectedFile);

            state.saveTrackIndices();

            for (int i = 0; i < count; i++)
            {
              String fileName = baseName + PatternEditor.formatIndexSuffix(patternIndices[i], state.getTrackCount());
              if (matchesNamePattern(false, false, fileName, folder, 14, null, null))
              {
                state.restoreIndices();
                return true;
              }
            }

            state.restoreIndices();
            return false;
          }
        })
        .setOverwriteMsgGen(new FileBrowserDialog.OverwriteMessageGen()
        {
          @Override
          public String generate(String fileName)
          {
            return res.getString(StringIds.filesExistMessage,
                MidiSetup.describeChannels(fileName, 14, false, patternIndices));
          }
        })
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedFile)
          {
            releaseResources3();

            String fileName = SampleFileHelper.getNameWithoutExtension(selectedFile);
            String folder = SampleFileHelper.getParentPath(selectedFile);

            exportBankSamples(fileName, folder, patternIndices, repeats, mapping);
          }
        });

    b.setExtraInfo(res.getString(StringIds.midiPatternsInfo));
    b.show3();
  }

  /**
   * Asks for the file of a mix export in folder type 8 and runs it as mode 0 with no target track.
   * The suggested name adds PatternEditor's suffix for getNameIndex of the chosen tracks, and the
   * overwrite check calls matchesPattern with multiDevice passed twice.
   */
  void exportMixedSamples(final AudioWriter.ExportSettings settings, final boolean multiDevice,
                          final int[] presetBanks,
                          final int[] presetSequences,
                          final boolean withTail, final int repeats)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    final Resources res = getResources();

    String saveFolder = SampleFileHelper.getFolderPath(8);
    String extension = SampleFileHelper.getFolderExtension(8);
    StringBuffer sb = new StringBuffer();
    String name = state.origName;
    String existingPreset = SampleFileHelper.joinPath(saveFolder,
        sb.append(name == null ? "" : name).append(PatternEditor.formatIndexSuffix(state.getNameIndex(presetBanks, presetSequences), state.getTrackCount())).toString() + extension);

    FileBrowserDialog b = new FileBrowserDialog(activity, 2)
        .setModeWithPath(8, existingPreset)
        .setRootEntryEnabled(true)
        .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck()
        {
          @Override
          public boolean check(String selectedPath)
          {
            String folder = SampleFileHelper.getParentPath(selectedPath);
            String fileName = SampleFileHelper.getNameWithoutExtension(selectedPath);

            return matchesPattern(multiDevice, false, fileName, folder, 8, presetBanks, presetSequences, multiDevice);
          }
        })
        .setOverwriteMsgGen(new FileBrowserDialog.OverwriteMessageGen()
        {
          @Override
          public String generate(String fileName)
          {
            return res.getString(StringIds.filesExistMessage,
                MidiSetup.describeTarget(fileName, 8, multiDevice, false, presetBanks, presetSequences));
          }
        })
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            releaseResources3();

            settings.label = SampleFileHelper.getNameWithoutExtension(selectedPath);
            settings.details = SampleFileHelper.getParentPath(selectedPath);

            runExportWithProgress(settings, multiDevice, presetBanks, presetSequences, -1, withTail, 0, repeats);
          }
        });

    if (multiDevice)
    {
      b.setExtraInfo(res.getString(StringIds.multiFileExportInfo));
    }

    b.show3();
  }

  /**
   * Asks for the base file of an export type 8 run in folder type 14 and hands it to
   * exportSamplesToFile; this browser is given no overwrite check or message.
   */
  protected void exportSamplesToFolder(final int repeats, final int mapping, final int[] kitIndices, final int[] synthIndices)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }

    if (!canExport())
    {
      return;
    }

    String saveFolder = SampleFileHelper.getFolderPath(14);
    String extension = SampleFileHelper.getFolderExtension(14);
    StringBuffer sb = new StringBuffer();
    String name = state.origName;
    String dialogPath = SampleFileHelper.joinPath(saveFolder,
        sb.append(name == null ? "" : name).append(PatternEditor.formatIndexSuffix(state.getNameIndex(kitIndices, synthIndices), state.getTrackCount())).toString() + extension);

    new FileBrowserDialog(activity, 2)
        .setModeWithPath(14, dialogPath)
        .setRootEntryEnabled(true)
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            releaseResources3();

            String fileName = SampleFileHelper.getNameWithoutExtension(selectedPath);
            String folder = SampleFileHelper.getParentPath(selectedPath);

            exportSamplesToFile(fileName, folder, repeats, mapping, kitIndices, synthIndices);
          }
        })
        .show3();
  }

  /** Exports need ready storage and no load or save running. */
  boolean canExport()
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return false;
    }
    return !isBusy();
  }

  /**
   * A live export (song or stream) records what the audio engine plays, so it can't start while a
   * recording already runs; an offline export always can run.
   */
  boolean canExportAudio(boolean liveExport, boolean streamExport)
  {
    if (!liveExport)
    {
      return true;
    }
    if (!EmulatorCore.isAnyActive())
    {
      return true;
    }
    showErrorDialog();
    return false;
  }

  /** The view group the overlay goes into: the window's root frame, while this screen is attached. */
  ViewGroup getOverlayParent()
  {
    return container != null ? (ViewGroup) container.getRootView() : null;
  }

  /** The height of the overlay anchor; 0 while it is not laid out or absent. */
  int getOverlayHeight()
  {
    if (container == null)
    {
      return 0;
    }
    View anchor = container.findViewById(ViewIds.overlay_anchor);
    return anchor != null ? anchor.getHeight() : 0;
  }

  /**
   * Imports a file of folderType (a sound set) into pattern patternIdx, through the document picker
   * (request 103, read back by BaseEditorActivity.onActivityResult) or the file browser.
   */
  protected void importPatternOfType(final int folderType, final int patternIdx, boolean useDocumentPicker)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }
    if (useDocumentPicker)
    {
      Bundle bundle = new Bundle();
      bundle.putInt("patternIndex", patternIdx);
      openFileBrowser(103, folderType, bundle);
      return;
    }
    new FileBrowserDialog(activity, 0)
        .setMode(folderType)
        .setRootEntryEnabled(SampleFileHelper.verbose)
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            loadSoundSet(selectedPath, patternIdx);
          }
        })
        .show3();
  }

  /**
   * Imports a file of folderType (a synth preset) into track trackIdx, through the document picker
   * (request 104) or the file browser.
   */
  protected void importTrackOfType(final int trackIdx, int folderType, boolean useDocumentPicker)
  {
    if (!StorageUtils.isStorageReady(activity))
    {
      showErrorDialog();
      return;
    }
    if (useDocumentPicker)
    {
      Bundle bundle = new Bundle();
      bundle.putInt("synthSeqIndex", trackIdx);
      openFileBrowser(104, folderType, bundle);
      return;
    }
    new FileBrowserDialog(activity, 0)
        .setMode(folderType)
        .setRootEntryEnabled(SampleFileHelper.verbose)
        .setDefaultName(BaseCommonScreen.getLabelText(trackIdx) + ": ")
        .setFileCallback(new FileBrowserDialog.FileCallback()
        {
          @Override
          public void accept(String selectedPath)
          {
            loadPreset(selectedPath, trackIdx, false);
          }
        })
        .show3();
  }

  /** Hands a file to another app through this app's documents provider. */
  void openInViewer(String path)
  {
    // The authority is the package name plus ".docs", and the document id is encoded from the
    // path; the read grant lets the receiving app open that URI.
    Uri uri = DocumentsContract.buildDocumentUri(activity.getPackageName() + ".docs", AbsDocumentProvider.encodeDocId(path));
    Intent intent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, uri);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try
    {
      startIntent(intent);
    }
    catch (ActivityNotFoundException e)
    {
    }
  }

  protected ExportDialogActivity(GprdBaseActivity activity, ProgressDialogHelper progressHelper)
  {
    super(activity, progressHelper);
  }

  /**
   * Hands finished exports back to the screen. It holds the screen weakly and ignores a message
   * once the screen is gone or when its obj isn't an ExportJob. Otherwise it passes the job's
   * label as the file name and its details as the folder to onExportFinished.
   */
  static class ExportResultHandler extends MainHandler
  {
    private final WeakReference<ExportDialogActivity> owner;

    ExportResultHandler(ExportDialogActivity owner)
    {
      this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg)
    {
      ExportDialogActivity fragment = owner.get();
      if (fragment != null)
      {
        Object obj = msg.obj;
        if (obj instanceof ExportJob)
        {
          ExportJob exportJob = (ExportJob) obj;
          AudioWriter.ExportSettings settings = exportJob.settings;

          fragment.onExportFinished(settings.label, settings.details, exportJob.fileType,
              exportJob.kitIndices, exportJob.synthIndices, exportJob.targetTrack, exportJob.mode);
        }
      }
    }
  }

  /**
   * Turns message 0 into removeOverlay and message 1 into showOverlay on this handler's thread
   * while the screen is still referenced; other codes are ignored.
   */
  static class OverlayHandler extends MainHandler
  {
    private final WeakReference<ExportDialogActivity> owner;

    OverlayHandler(ExportDialogActivity owner)
    {
      this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg)
    {
      ExportDialogActivity fragment = owner.get();
      if (fragment != null)
      {
        switch (msg.what)
        {
          case 0:
            fragment.removeOverlay();
            break;
          case 1:
            fragment.showOverlay();
            break;
        }
      }
    }
  }

  /**
   * Import parameters built by buildExportRequest: the folder type, plus the prefix and hint for
   * the browser. The defaults stay when patternType is not 0, 1 or 2.
   */
  static class ExportRequest
  {
    int exportType = -1;
    String titlePrefix = null;
    String titleText = null;
  }

  /**
   * Runs the ConfirmCallback carried in msg.obj, as posted by loadMidiSettings, while the screen
   * is still referenced; any other obj, null included, is ignored.
   */
  static class CallbackHandler extends MainHandler
  {
    private final WeakReference<ExportDialogActivity> owner;

    CallbackHandler(ExportDialogActivity owner)
    {
      this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg)
    {
      if (owner.get() != null)
      {
        Object obj = msg.obj;
        if (obj instanceof ConfirmCallback)
        {
          ConfirmCallback callback = (ConfirmCallback) obj;

          if (callback != null)
          {
            callback.onConfirm();
          }
        }
      }
    }
  }

  /**
   * Result of an export, read by ExportResultHandler: settings supply the label and details, and
   * the other fields map one to one onto onExportFinished's file type, index arrays, target track
   * and mode.
   */
  static class ExportJob
  {
    AudioWriter.ExportSettings settings;
    int fileType;
    int[] kitIndices;
    int[] synthIndices;
    int targetTrack;
    int mode;
  }
}
