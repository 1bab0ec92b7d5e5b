/*
 * Ties an Android screen's lifecycle to the shared sequencer engine: starting, stopping, saving
 * and loading files. When the screen starts, it posts work that either handles a Uri left in the
 * BaseActivity static fields or restores the autosave. When it stops, it either starts a
 * lock-screen watch and keeps playing, or stops playback and ends any running recording. Incoming
 * files are sorted by folder type into confirm dialogs. A confirmed content Uri is copied into a
 * package file and handed to an editor loader. Autosave uses one of three formats chosen by the
 * DeviceSupport mode, and title and artist are stored beside it and read back on restore.
 */
package com.jalvilix.gstompercommon;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.KeyEvent;

import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.core.TertiaryPlaybackSession;
import app.audio.util.DeviceSupport;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.effects.EffectBase;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import app.fileio.StorageException;
import app.midi.MidiParamTables;
import prefs.PreferenceChecker;
import app.sequencer.PatternPlayer;
import app.sequencer.TrackSet;
import app.sequencer2.MidiSetup;
import app.sequencer2.SequencerPanel;
import sampler.AudioEncoder;
import sampler.AudioSource;
import sampler.AudioWriter;
import timer.RepeatTimer;
import timer.TimerCallback;
import app.ui.ConfirmCallback;

public abstract class GstBaseActivity extends BaseActivity
{
    /**
     * onKeyUp, onStart, onStop and isSessionActive check this for null, but the confirm dialogs,
     * restoreAutosave's callbacks and isLightVersion use it directly, so those need it set.
     */
    SequencerPanel engine;

    /**
     * Null while no lock-screen watch is running. startKeyguardWatch and stopKeyguardWatch keep at
     * most one timer alive through this field.
     */
    RepeatTimer keyguardTimer = null;

    /**
     * Results from started activities are ignored.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
    }

    /**
     * Saves the session to the autosave folder and, if finish is set, closes the screen. The
     * device mode picks the format: mode one uses the folder-6 extension with savePattern kind 1,
     * mode two uses folder 7 with kind 2, and any other mode saves the whole pattern set under the
     * folder-1 extension. restoreAutosave uses the same pairs, so changing one side means changing
     * the other.
     */
    @Override
    protected void saveAndFinish(final boolean finish) {
        try {
            final EditorActivityBase editor = getEditor();
            final String autosaveDir = AppDirs.getAutosaveDir(getPackageName()).getAbsolutePath();
            if (DeviceSupport.isModeOne()) {
                final String autosaveFile = SampleFileHelper.joinPath(autosaveDir, "autosave" + SampleFileHelper.getFolderExtension(6, true));
                final TrackSet trackSet = engine.getTrackSet();
                // Title and artist are copied now because onConfirm may run later, after the track
                // set has changed.
                final String title = trackSet.title;
                final String artist = trackSet.artist;
                // Finishing happens only inside onConfirm, so the screen closes only once
                // savePattern calls the callback.
                editor.savePattern(trackSet, autosaveFile, 1, 0 ,true, false, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Writes the captured title and artist beside the autosave.
                        // restoreAutosave reads them back through readAutosaveOrigName and
                        // readAutosaveOrigPath.
                        writeAutosaveOrigin(title, artist, autosaveDir);
                        if (finish) {
                            finishDelayed();
                        }
                    }
                });
            } else if (DeviceSupport.isModeTwo()) {
                final String autosaveFile = SampleFileHelper.joinPath(autosaveDir, "autosave" + SampleFileHelper.getFolderExtension(7, true));
                final TrackSet trackSet = engine.getTrackSet();
                final String title = trackSet.title;
                final String artist = trackSet.artist;
                editor.savePattern(trackSet, autosaveFile, 2, 0 ,true, false, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        writeAutosaveOrigin(title, artist, autosaveDir);
                        if (finish) {
                            finishDelayed();
                        }
                    }
                });
            } else {
                final String autosaveFile = SampleFileHelper.joinPath(autosaveDir, "autosave" + SampleFileHelper.getFolderExtension(1, true));
                // For pattern-set saves, the engine's sourceName and sourceData play the part that
                // title and artist play for track sets.
                final PatternPlayer pattern = engine;
                final String title = pattern.sourceName;
                final String artist = pattern.sourceData;
                editor.savePatternSet(autosaveFile, true, false, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        writeAutosaveOrigin(title, artist, autosaveDir);
                        if (finish) {
                            finishDelayed();
                        }
                    }
                });
            }
        } catch (StorageException e) {
            if (finish) {
                finishDelayed();
            }
        } catch (NullPointerException e) {
            if (finish) {
                finishDelayed();
            }
        } catch (RuntimeException e) {
            if (finish) {
                finishDelayed();
            }
        }
    }

    protected EditorActivityBase getEditor() {
        if (AppSettings.sessionActive) {
            throw null;
        }
        throw null;
    }

    public void leaveApp() {
        if (AppSettings.sessionActive) {
            showDialog();
        } else {
            showDialog();
        }
    }

    /**
     * The load methods share one shape: grant read permission on the Uri, copy it into a package
     * file with copyUriToPackageFile, then call one editor loader. Any RuntimeException is
     * reported with the K9 string, formatted with the folder's display name and the file name.
     * This one loads a sample into the given slot.
     */
    void loadSongSlot(final String displayName, final Uri contentUri, final int recordFolder, final int slotIndex, final EditorActivityBase editor) {
        // The grant comes first because the copy on the next line reads contentUri.
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // buildFileInfo gets the display name, the original Uri and the copied file's path.
            // The editor receives slot then folder, in that order.
            editor.loadSampleIntoSlot(buildFileInfo(displayName, contentUri, copyUriToPackageFile(contentUri, displayName)), slotIndex, recordFolder);
        } catch (RuntimeException e) {
            reportError(this, getResources().getString(StringIds.K9, SampleFileHelper.getFolderDisplayName(recordFolder), displayName), e);
        }
    }

    /**
     * Used for folder type 17 from a content Uri. The copy is opened as a MIDI file.
     */
    void loadSongFile(String displayName, Uri contentUri, int recordFolder, EditorActivityBase editor) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String fileName = copyUriToPackageFile(contentUri, displayName);
            editor.loadMidiFile(fileName);
        } catch (RuntimeException e) {
            reportError(this, getResources().getString(StringIds.K9, SampleFileHelper.getFolderDisplayName(recordFolder), displayName), e);
        }
    }

    /**
     * Reached from confirmLoadContent for folder types 0, 6 and 7, with slotIndex 0, 1 and 2.
     * trackIndex is the one captured when the dialog was shown, not the current one.
     */
    void loadPatternFromUri(String displayName, Uri contentUri, int recordFolder, int slotIndex, boolean deferRebuild, final int trackIndex, InstantRecordScreen screen) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String fileName = copyUriToPackageFile(contentUri, displayName);
            screen.loadPattern(fileName, slotIndex, trackIndex, deferRebuild);
        } catch (RuntimeException e) {
            reportError(this, getResources().getString(StringIds.K9, SampleFileHelper.getFolderDisplayName(recordFolder), displayName), e);
        }
    }

    /**
     * Used for folder type 1 from a content Uri. The copy is loaded as a pattern set.
     */
    void loadSequenceFileSimple(String displayName, Uri contentUri, int recordFolder, InstantRecordScreen screen) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String fileName = copyUriToPackageFile(contentUri, displayName);
            screen.loadPatternSet(fileName);
        } catch (RuntimeException e) {
            reportError(this, getResources().getString(StringIds.K9, SampleFileHelper.getFolderDisplayName(recordFolder), displayName), e);
        }
    }

    /**
     * Same steps as loadSongSlot, but no slot is passed, only the folder.
     */
    void loadSongSlotAlt(String displayName, Uri contentUri, int recordFolder, EditorActivityBase editor) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            editor.loadSampleInto(buildFileInfo(displayName, contentUri, copyUriToPackageFile(contentUri, displayName)), recordFolder);
        } catch (RuntimeException e) {
            reportError(this, getResources().getString(StringIds.K9, SampleFileHelper.getFolderDisplayName(recordFolder), displayName), e);
        }
    }

    /**
     * Used for folder type 2 from a content Uri. slotIndex is the track index captured when the
     * confirm dialog was shown.
     */
    void loadSongSlotAt(String displayName, Uri contentUri, int recordFolder, int slotIndex, EditorActivityBase editor) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String fileName = copyUriToPackageFile(contentUri, displayName);
            editor.loadSoundSet(fileName, slotIndex);
        } catch (RuntimeException e) {
            reportError(this, getResources().getString(StringIds.K9, SampleFileHelper.getFolderDisplayName(recordFolder), displayName), e);
        }
    }

    /**
     * Passes both a slot and an oscillator index along with the folder.
     */
    void loadSongSlotWithTarget(String displayName, Uri contentUri, int recordFolder, int slotIndex, int oscIndex, EditorActivityBase editor) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            editor.loadSampleToOsc(buildFileInfo(displayName, contentUri, copyUriToPackageFile(contentUri, displayName)), slotIndex, oscIndex, recordFolder);
        } catch (RuntimeException e) {
            reportError(this, getResources().getString(StringIds.K9, SampleFileHelper.getFolderDisplayName(recordFolder), displayName), e);
        }
    }

    /**
     * Used for folder type 3 from a content Uri. slotIndex is the parameter index from
     * confirmLoadTarget, and false is passed as loadPreset's third argument.
     */
    void loadSongSlotPlain(String displayName, Uri contentUri, int recordFolder, int slotIndex, EditorActivityBase editor) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String fileName = copyUriToPackageFile(contentUri, displayName);
            editor.loadPreset(fileName, slotIndex, false);
        } catch (RuntimeException e) {
            reportError(this, getResources().getString(StringIds.K9, SampleFileHelper.getFolderDisplayName(recordFolder), displayName), e);
        }
    }

    /**
     * Handles one incoming file. It works only when the editor is an InstantRecordScreen and
     * ignores schemes other than file and content. The caller must make sure pendingUri is
     * non-null, which onStart checks before calling.
     */
    void handleIncomingUri() {
        final Resources res = getResources();
        final String mimeType;
        Uri contentUri = BaseActivity.pendingUri;
        // Both static fields are cleared before any processing, so a failure below cannot make a
        // later onStart handle the same Uri again.
        BaseActivity.pendingUri = null;
        // pendingName is used as the MIME type here, not as a file name.
        mimeType = BaseActivity.pendingName;
        BaseActivity.pendingName = null;
        String scheme = contentUri.getScheme();
        if ("file".equals(scheme)) {
            EditorActivityBase editor = getEditor();
            if (editor instanceof InstantRecordScreen) {
                final InstantRecordScreen screen = (InstantRecordScreen) editor;
                String filePath = contentUri.getPath();
                String displayName = contentUri.getLastPathSegment();
                int recordFolder = screen.resolveFolderTypeByName(filePath);
                // Folder types map to loaders as follows: 0, 6 and 7 load a pattern into slot 0, 1
                // or 2; 1 loads a pattern set; 2 loads a sound set at the current track; 3 loads a
                // preset at the current parameter; 17 loads a MIDI file. Any other value is
                // silently ignored for file Uris.
                switch (recordFolder) {
                    case 0:
                        // A file path can be read directly, so the file branch neither grants
                        // permission nor copies the file.
                        confirmLoadFileSlot(filePath, displayName, recordFolder, 0, screen);
                        break;
                    case 1:
                        confirmLoadSequenceFile(filePath, displayName, recordFolder, screen);
                        break;
                    case 2:
                        confirmLoadSequenceAt(filePath, displayName, recordFolder, screen);
                        break;
                    case 3:
                        confirmLoadTargetFile(filePath, displayName, recordFolder, screen);
                        break;
                    case 6:
                        confirmLoadFileSlot(filePath, displayName, recordFolder, 1, screen);
                        break;
                    case 7:
                        confirmLoadFileSlot(filePath, displayName, recordFolder, 2, screen);
                        break;
                    case 17:
                        confirmLoadFileBackup(filePath, displayName, recordFolder, screen);
                        break;
                }
            }
        } else if ("content".equals(scheme)) {
            String displayName = getDisplayName(contentUri);
            EditorActivityBase editor = getEditor();
            if (editor instanceof InstantRecordScreen) {
                final InstantRecordScreen screen = (InstantRecordScreen) editor;
                // The MIME type decides first. -999 means it was not recognised, and the display
                // name is then resolved the same way as in the file branch. For example, a name
                // that resolves to 1 goes to confirmLoadSequence.
                int recordFolder = screen.resolveMimeFolderType(mimeType);
                    if (recordFolder == -999) {
                       recordFolder = screen.resolveFolderTypeByName(displayName);
                    }

                switch (recordFolder) {
                    case 0:
                        confirmLoadContent(displayName, contentUri, recordFolder, 0, screen);
                        break;
                    case 1:
                        confirmLoadSequence(displayName, contentUri, recordFolder, screen);
                        break;
                    case 2:
                        confirmLoadSequenceSlot(displayName, contentUri, recordFolder, screen);
                        break;
                    case 3:
                        confirmLoadTarget(displayName, contentUri, recordFolder, screen);
                        break;
                    case 6:
                        confirmLoadContent(displayName, contentUri, recordFolder, 1, screen);
                        break;
                    case 7:
                        confirmLoadContent(displayName, contentUri, recordFolder, 2, screen);
                        break;
                    case 17:
                        confirmLoadFileContent(displayName, contentUri, recordFolder, screen);
                        break;
                    // Unlike the file branch, an unknown type here shows a dialog built from the
                    // display name and AppSettings.languageCode. Its only button just closes the
                    // dialog.
                    default:
                        new ExtendedAlertBuilder(this)
                        .setTitle(res.getString(StringIds.P9, displayName))
                        .setMessage(res.getString(StringIds.O9, displayName, AppSettings.languageCode))
                        .setPositiveButton(res.getString(StringIds.s6), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .show();
                }
            }
        }
    }

    /**
     * Replaces any running watch, then polls the KeyguardManager. Once the device is locked, the
     * timer stops itself and calls onStop directly. onStop cleared landscapeLayout before starting
     * this watch, so that call takes the branch that stops playback and recordings, unless
     * launchPending is set.
     */
    void startKeyguardWatch() {
        stopKeyguardWatch();
        keyguardTimer = new RepeatTimer(700, 1, new TimerCallback() {
            @Override
            public void onTimer() {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (km.isKeyguardLocked()) {
                    stopKeyguardWatch();
                    onStop();
                }
            }
        }, true);
    }

    /**
     * Can be called any number of times. Once the timer is cancelled and cleared, later calls do
     * nothing.
     */
    void stopKeyguardWatch() {
        if (keyguardTimer != null) {
            keyguardTimer.cancel();
            keyguardTimer = null;
        }
    }

    /**
     * Runs only when cleanupPending is set. The flag is cleared before loading, so a failed load
     * is not retried on the next start. The file is loaded only if it exists, using the same
     * mode-to-format pairs as saveAndFinish. Only StorageException is caught here; other
     * exceptions reach the caller.
     */
    void restoreAutosave() {
        if (!BaseActivity.cleanupPending) {
            return;
        }
        BaseActivity.cleanupPending = false;
        try {
            final EditorActivityBase editor = getEditor();
            final String autosaveDir = AppDirs.getAutosaveDir(getPackageName()).getAbsolutePath();
            if (DeviceSupport.isModeOne()) {
                final String autosaveFile = SampleFileHelper.joinPath(autosaveDir, "autosave" + SampleFileHelper.getFolderExtension(6, true));
                final java.io.File file = new java.io.File(autosaveFile);
                if (file.exists()) {
                    // Kind 1 and the folder-6 extension must match what saveAndFinish writes in
                    // mode one.
                    editor.loadPatternInternal(autosaveFile, 1, 0, false, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            String title = readAutosaveOrigName(autosaveDir);
                            String artist = null;
                            // The artist is read only when a title was found. Otherwise both
                            // become null, which also clears any title and artist left on the
                            // engine.
                            if (title != null) {
                                artist = readAutosaveOrigPath(autosaveDir);
                            }
                            // Assumes engine is non-null when the load calls back.
                            TrackSet trackSet = engine.getTrackSet();
                            trackSet.title = title;
                            trackSet.artist = artist;
                        }
                    });
                }
            } else if (DeviceSupport.isModeTwo()) {
                final String autosaveFile = SampleFileHelper.joinPath(autosaveDir, "autosave" + SampleFileHelper.getFolderExtension(7, true));
                final java.io.File file = new java.io.File(autosaveFile);
                if (file.exists()) {
                    editor.loadPatternInternal(autosaveFile, 2, 0, false, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            String title = readAutosaveOrigName(autosaveDir);
                            String artist = null;
                            if (title != null) {
                                artist = readAutosaveOrigPath(autosaveDir);
                            }
                            TrackSet trackSet = engine.getTrackSet();
                            trackSet.title = title;
                            trackSet.artist = artist;
                        }
                    });
                }
            } else {
                final String autosaveFile = SampleFileHelper.joinPath(autosaveDir, "autosave" + SampleFileHelper.getFolderExtension(1, true));
                final java.io.File file = new java.io.File(autosaveFile);
                if (file.exists()) {
                    editor.loadPatternSetInternal(autosaveFile, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            String title = readAutosaveOrigName(autosaveDir);
                            String artist = null;
                            if (title != null) {
                                artist = readAutosaveOrigPath(autosaveDir);
                            }
                            PatternPlayer pattern = engine;
                            pattern.sourceName = title;
                            pattern.sourceData = artist;
                        }
                    });
                }
            }
        } catch (StorageException e) {
            // ignore
        }
    }

    /**
     * In the confirm methods, the load runs only when the dialog's click listener fires. Content
     * variants grant read permission up front; file variants pass the path straight to the screen.
     * This one handles folder type 17 from a content Uri.
     */
    void confirmLoadFileContent(final String displayName, final Uri contentUri, final int recordFolder, final InstantRecordScreen screen) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null prefix means no track or parameter label in front of the name.
        showConfirmDialog(
            displayName,
            recordFolder,
            null,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadSongFile(displayName, contentUri, recordFolder, screen);
                }
            });
    }

    /**
     * Folder type 17 from a file path: the MIDI file is loaded from its original location.
     */
    void confirmLoadFileBackup(final String filePath, final String displayName, final int recordFolder, final InstantRecordScreen screen) {
        showConfirmDialog(
            displayName,
            recordFolder,
            null,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    screen.loadMidiFile(filePath);
                }
            });
    }

    /**
     * Handles folder types 0, 6 and 7 from a content Uri. The prefix is the padded track index
     * followed by ": ".
     */
    void confirmLoadContent(final String displayName, final Uri contentUri, final int recordFolder, final int slotIndex, final InstantRecordScreen screen) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Captured before the dialog opens, so changing track while it is showing does not change
        // where the load goes.
        final int trackIndex = engine.getTrackIndex();
        showConfirmDialog(
            displayName,
            recordFolder,
            BaseCommonScreen.getPaddedText(trackIndex) + ": ",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadPatternFromUri(displayName, contentUri, recordFolder, slotIndex, false, trackIndex, screen);
                }
            });
    }

    /**
     * File-path version of confirmLoadContent. It captures the track index the same way and calls
     * loadPattern directly, with false as the last argument.
     */
    void confirmLoadFileSlot(final String filePath, final String displayName, final int recordFolder, final int slotIndex, final InstantRecordScreen screen) {
        final int trackIndex = engine.getTrackIndex();
        showConfirmDialog(
            displayName,
            recordFolder,
            BaseCommonScreen.getPaddedText(trackIndex) + ": ",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    screen.loadPattern(filePath, slotIndex, trackIndex, false);
                }
            });
    }

    /**
     * Folder type 1 from a content Uri, with no label prefix.
     */
    void confirmLoadSequence(final String displayName, final Uri contentUri, int recordFolder, final InstantRecordScreen screen) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        showConfirmDialog(
            displayName,
            recordFolder,
            null,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadSequenceFileSimple(displayName, contentUri, recordFolder, screen);
                }
            });
    }

    /**
     * Folder type 1 from a file path: the pattern set is loaded straight from filePath.
     */
    void confirmLoadSequenceFile(final String filePath, final String displayName, int recordFolder, final InstantRecordScreen screen) {
        showConfirmDialog(
            displayName,
            recordFolder,
            null,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    screen.loadPatternSet(filePath);
                }
            });
    }

    /**
     * Folder type 2 from a content Uri. The captured track index becomes the sound-set slot.
     */
    void confirmLoadSequenceSlot(final String displayName, final Uri contentUri, final int recordFolder, final InstantRecordScreen screen) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final int trackIndex = engine.getTrackIndex();
        showConfirmDialog(
            displayName,
            recordFolder,
            BaseCommonScreen.getPaddedText(trackIndex) + ": ",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadSongSlotAt(displayName, contentUri, recordFolder, trackIndex, screen);
                }
            });
    }

    /**
     * Folder type 2 from a file path, using the track index captured before the dialog.
     */
    void confirmLoadSequenceAt(final String filePath, final String displayName, final int recordFolder, final InstantRecordScreen screen) {
        final int trackIndex = engine.getTrackIndex();
        showConfirmDialog(
            displayName,
            recordFolder,
            BaseCommonScreen.getPaddedText(trackIndex) + ": ",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    screen.loadSoundSet(filePath, trackIndex);
                }
            });
    }

    /**
     * Folder type 3 from a content Uri. The parameter index is captured and labelled with
     * getLabelText instead of the padded track text.
     */
    void confirmLoadTarget(final String displayName, final Uri contentUri, final int recordFolder, final InstantRecordScreen screen) {
        grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final int paramIndex = engine.getParamIndex();
        showConfirmDialog(
            displayName,
            recordFolder,
            BaseCommonScreen.getLabelText(paramIndex) + ": ",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadSongSlotPlain(displayName, contentUri, recordFolder, paramIndex, screen);
                }
            });
    }

    /**
     * Folder type 3 from a file path, passing the captured parameter index to loadPreset.
     */
    void confirmLoadTargetFile(final String filePath, final String displayName, final int recordFolder, final InstantRecordScreen screen) {
        final int paramIndex = engine.getParamIndex();
        showConfirmDialog(
            displayName,
            recordFolder,
            BaseCommonScreen.getLabelText(paramIndex) + ": ",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    screen.loadPreset(filePath, paramIndex, false);
                }
            });
    }

    /**
     * The lock-screen watch is stopped so its callback cannot call onStop on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        cancelTimers();
        stopKeyguardWatch();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyevent) {
        PatternPlayer pattern = engine;
        // Key code 4 is KEYCODE_BACK. While initialized is set, Back goes through leaveApp and
        // the event is consumed.
        if (pattern != null && pattern.initialized && i == 4) {
            leaveApp();
            return true;
        }
        return super.onKeyUp(i, keyevent);
    }

    /**
     * Permission results are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[]) {
    }

    /**
     * Any lock-screen watch is stopped first because the screen is visible again.
     */
    @Override
    protected void onStart() {
        stopKeyguardWatch();
        super.onStart();
        PreferenceChecker.setActive(true);
        SequencerPanel.setGlobalMute(true);
        if (engine != null) {
            engine.handleMenu();
            // When a restore was requested, landscapeLayout is set and the pending Uri dropped.
            // The next onStop then takes the landscape branch instead of stopping playback.
            if (engine.restoreRequested) {
                BaseCommonScreen.landscapeLayout = true;
                BaseActivity.pendingUri = null;
                BaseActivity.pendingName = null;
            } else {
                // The work is posted to the handler, so it runs after onStart returns. A pending
                // Uri takes priority over restoring the autosave. cleanupAfterExit runs only if
                // handleIncomingUri finished without throwing; a RuntimeException there shows the
                // generic error dialog instead.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseActivity.pendingUri != null) {
                            try {
                                handleIncomingUri();
                                cleanupAfterExit();
                            } catch (RuntimeException e) {
                                DialogUtils.showGenericErrorDialog(GstBaseActivity.this);
                            }
                        } else {
                            restoreAutosave();
                        }
                    }
                });
            }
        }
    }

    /**
     * Takes one of three paths: nothing beyond super when launchPending is set; a one-time
     * landscape pass; or a full stop.
     */
    @Override
    protected void onStop() {
        // Read before any state changes in this method.
        boolean tablet = BaseCommonScreen.tabletLayout;
        if (launchPending) {
        } else if (BaseCommonScreen.landscapeLayout) {
            // One-time flag: it is cleared here, so the following onStop takes the full-stop
            // branch. Playback is not stopped; the lock-screen watch starts only when the engine
            // is initialized and running, overdub is off, and the tablet layout is in use.
            BaseCommonScreen.landscapeLayout = false;
            if (engine != null && engine.initialized && engine.running && !engine.overdubEnabled && tablet) {
                startKeyguardWatch();
            }
        } else {
            // Playback is stopped only when initialized is set, it is running and overdub is off.
            if (engine != null && engine.initialized && engine.running && !engine.overdubEnabled) {
                engine.switchState(false, false, false);
            }
            PatternPlayer pattern = engine;
            // Checked after the possible switchState, so it sees whatever running state that call
            // left.
            if (pattern == null || !pattern.running) {
                PreferenceChecker.setActive(false);
                SequencerPanel.setGlobalMute(false);
            }
            AudioEncoder encoder = PlaybackSessionBase.primaryEngine;
            AudioWriter writer;
            // A recording running on the primary encoder's sink is handled first. The current
            // source's writer is checked only when the encoder has no running recording.
            if (encoder != null && (writer = encoder.sink) != null && writer.isRunning()) {
                if (engine != null) {
                    EditorActivityBase editor = getEditor();
                    boolean handled = false;
                    // An InstantRecordScreen editor ends the recording through onPatternLoaded(1).
                    // Any other editor leaves it to engine.saveRecording(null).
                    if (editor instanceof InstantRecordScreen) {
                        editor.onPatternLoaded(1);
                        handled = true;
                    }
                    if (!handled) {
                        engine.saveRecording(null);
                    } else if (!handled) {
                        PlaybackSessionBase.primaryEngine.sink.stop();
                    }
                } else {
                    // With no engine, the sink is stopped without saving.
                    PlaybackSessionBase.primaryEngine.sink.stop();
                }
            } else {
                // Same structure as the encoder branch, using saveCapturedSample(1) or
                // saveRecordingAlt(null). Without an engine, the writer is just stopped.
                AudioSource sourceEngine = PlaybackSession.currentEngine;
                if (sourceEngine != null && sourceEngine.writer != null && sourceEngine.writer.isRunning()) {
                    if (engine != null) {
                        EditorActivityBase editor = getEditor();
                        boolean handled = false;
                        if (editor instanceof InstantRecordScreen) {
                            editor.saveCapturedSample(1);
                            handled = true;
                        }
                        if (!handled) {
                            engine.saveRecordingAlt(null);
                        } else if (!handled) {
                            PlaybackSession.currentEngine.writer.stop();
                        }
                    } else {
                        PlaybackSession.currentEngine.writer.stop();
                    }
                }
            }
        }
        super.onStop();
    }

    @Override
    protected boolean hasPendingTasks() {
        return EditorActivityBase.isPaused();
    }

    @Override
    protected boolean isSaving() {
        return EditorActivityBase.isTaskRunning();
    }

    /**
     * Needs engine to be non-null.
     */
    @Override
    protected boolean isLightVersion() {
        return engine.isLightLayout();
    }

    /**
     * Counts as active only while the engine exists and is running.
     */
    @Override
    protected boolean isSessionActive() {
        PatternPlayer pattern = engine;
        return pattern != null && pattern.running;
    }

    @Override
    protected void discardAutosave() {
        // Failures while clearing temp files or running cleanup are ignored, so the MIDI setup and
        // the static resets below still run.
        try {
            AppDirs.clearTempExcept(getPackageName());
            cleanupAfterExit();
        } catch (RuntimeException e) { }
        MidiSetup.enableMidi(getApplicationContext(), this);
        TertiaryPlaybackSession.releaseSession();
        EffectBase.clearBufferCache();
        AppSettings.reset();
        MidiParamTables.resetAllMaps();
        PreferenceChecker.reset();
    }
}
