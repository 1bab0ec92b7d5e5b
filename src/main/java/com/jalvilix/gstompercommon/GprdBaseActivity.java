/*
 * Ties a PatternEditor, read from SecondaryPlaybackSession.secondaryWindow, to one of two screen
 * controllers, chosen in initScreens by AppSettings.sessionActive; back keys, activity results and
 * permission results go to whichever controller is set. Incoming file or content URIs are routed
 * by handleIncomingUri: it works out a type code, shows a confirm dialog, and only on confirmation
 * hands the path, or a package copy of the content, to a loader on the active controller.
 * saveAndFinish writes the project into a fixed autosave folder; onStart later restores it through
 * restoreAutosave when BaseActivity.cleanupPending is set. onStop stops playback and running
 * capture unless the activity is only rotating or launching, and in one case starts a timer that
 * waits for the device lock.
 */
package com.jalvilix.gstompercommon;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.view.KeyEvent;

import app.display.AppSettings;
import app.sequencer2.PatternEditor;
import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.core.SecondaryPlaybackSession;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.effects.EffectBase;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import app.fileio.StorageException;
import app.midi.MidiParamTables;
import app.sequencer2.MidiSetup;
import prefs.PreferenceChecker;
import sampler.AudioEncoder;
import sampler.AudioSource;
import app.sequencer.Sequencer2;
import app.sequencer.EmulatorCore;
import timer.RepeatTimer;
import timer.TimerCallback;
import app.touch.BaseScreen;
import app.ui.ConfirmCallback;
import app.ui.IndexCallback;

import java.io.File;

/**
 * initScreens keeps only the controller that matches AppSettings.sessionActive, and
 * getActiveController reads the same flag, so most methods need initScreens to have run first.
 */
public abstract class GprdBaseActivity extends BaseActivity {

    /**
     * Set only when AppSettings.sessionActive is true; onDestroy releases its views and nulls it.
     */
    BaseGprdPanel tabletController;

    /**
     * Set only when AppSettings.sessionActive is false; onDestroy closes it and nulls it, and
     * handleBack, notifyControllerLater and the result forwarders check for null first.
     */
    FilterPage phoneController;

    /**
     * Cast from SecondaryPlaybackSession.secondaryWindow in initScreens; origName and origPath on
     * it are written into the autosave and restored from it.
     */
    PatternEditor appState;

    /**
     * Non-null only while a lock-watch timer runs; cancelKeyguardWatch cancels the timer and
     * clears the field.
     */
    RepeatTimer keyguardWatch = null;

    /** Footer layouts of the main screen; getFooterHeight/getFooterContainer read the first that is set. */
    PrimaryLayout primaryLayout;

    SecondaryLayout secondaryLayout;

    /**
     * Static, so it can run before any instance exists; it builds the same autosave folder path as
     * saveAndFinish and restoreAutosave, so all three agree on the location.
     */
    public static void flagExistingAutosave(String packageName) {
        try {
            File autosaveDir = AppDirs.getAutosaveDir(packageName);
            String autosaveFolder = SampleFileHelper.joinPath(
                    autosaveDir.getAbsolutePath(), ("autosave" + SampleFileHelper.getFolderExtension(19, true)));
            // A null joined path sets no flag; any exception above, such as a storage failure, is
            // swallowed and also leaves the flag as it was.
            if (autosaveFolder == null) {
                return;
            } else if (new File(autosaveFolder).exists()) {
                // The flag is only ever set to true here; restoreAutosave is what clears it.
                BaseActivity.cleanupPending = true;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void saveAndFinish(final boolean finish) {
        // origName and origPath are read before the save starts, so the callback records the
        // values as they were when the save began.
        try {
            BaseEditorActivity controller = getActiveController();
            // Despite its name this holds the absolute path of the autosave directory, which
            // writeAutosaveOrigin and the readAutosaveOrig methods take to find their data.
            final String autosavePackageName = AppDirs.getAutosaveDir(getPackageName()).getAbsolutePath();
            String autosaveFolder = SampleFileHelper.joinPath(
                    autosavePackageName, ("autosave" + SampleFileHelper.getFolderExtension(19, true)));
            final String origName = appState.origName;
            final String origPath = appState.origPath;
            controller.saveProjectFile(autosaveFolder, true, false, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    writeAutosaveOrigin(origName, origPath, autosavePackageName);
                    if (finish) {
                        // On the success path the activity finishes only from the save callback,
                        // not right after saveProjectFile returns.
                        finishDelayed();
                    }
                }
            });
        } catch (StorageException e) {
            // Every failure branch still finishes when asked to, so a failed autosave never keeps
            // the activity open; a missing controller from getActiveController lands in the
            // NullPointerException branch.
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

    /**
     * Throws NullPointerException when the controller for the current flag is null, for example
     * before initScreens or after onDestroy.
     */
    protected BaseEditorActivity getActiveController() {
        if (AppSettings.sessionActive) {
            return tabletController.getPrimaryPanel().panel;
        }
        return phoneController.getOwnerPage().panel;
    }

    public void handleBack() {
        // In the panel layout, and whenever no compact controller exists, back goes straight to
        // the dialog.
        if (AppSettings.sessionActive) {
            showDialog();
        } else if (phoneController != null) {
            // The compact flow tries three things in turn: popPage first, and if it returns true
            // nothing more happens; an empty pool shows the dialog; otherwise the last page is
            // restored, unless the activity is already finishing.
            if (phoneController.popPage()) {
                // nothing to do here
            } else if (phoneController.isPoolEmpty()) {
                showDialog();
            } else if (!isFinishing()) {
                phoneController.restoreLastPage();
            }
        } else {
            showDialog();
        }
    }

    public void onBack() {
        handleBack();
    }

    public void notifyControllerLater(final int id) {
        if (phoneController != null) {
            if (isFinishing()) {
                return;
            }
            // Posting defers the page change until the handler's current message has finished;
            // nothing is posted once finishing has begun.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    phoneController.navigateTo(id);
                }});
        }
    }

    /**
     * Depends on GprdBaseInitActivity.initAudioFlags having stored a PatternEditor in
     * SecondaryPlaybackSession.secondaryWindow, because the cast below requires it.
     */
    protected void initScreens(Class<? extends GprdBaseInitActivity> appInitClass, Class<? extends GprdBaseActivity> appPhoneClass, Class<? extends GprdBaseActivity> appTabletClass, FilterPage phoneController, BaseGprdPanel tabletController, int rootLayout) {
        // The parent's initialize runs before secondaryWindow is read.
        super.initialize(appInitClass, appPhoneClass, appTabletClass);
        appState = (PatternEditor)SecondaryPlaybackSession.secondaryWindow;

        // appState is passed as both of the first two arguments.
        MidiSetup.connectMidiDevices(appState, appState, handler, getApplicationContext(), this, false);
        // Portrait mode (the compact layout) is locked to portrait, else landscape. updateAvailable
        // chooses the sensor-following variant.
        if (AppSettings.sessionActive) {
            setRequestedOrientation(AppSettings.updateAvailable ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(AppSettings.updateAvailable ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // create interfaces

        if (AppSettings.sessionActive) {
            // The controller that does not match the flag is dropped, so its field stays null, and
            // onActivityResult, onRequestPermissionsResult and onDestroy choose their path by that
            // null.
            this.tabletController = tabletController;
            setContentView(this.tabletController.rootView);
            this.tabletController.applyPanelLayout(rootLayout);
        } else {
            this.phoneController = phoneController;
            setContentView(this.phoneController.rootView);
            this.phoneController.showPage(rootLayout);
        }
    }

    // load data

    void loadUriWithOptions(String label, Uri uri, int fileType, int parameterIndex, BaseEditorActivity caller) {
        // Each loadUri method below works the same way: it grants this package read access to the
        // URI, copies the content into a package file with copyUriToPackageFile, and passes that
        // path to a single loader on caller. A RuntimeException from either step is reported with
        // loadErrorFormat, filled with the type's folder display name and the label.
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String tempPath = copyUriToPackageFile(uri, label);
            // buildFileInfo joins the label, the URI and the copied path; loadSample takes
            // parameterIndex first and then fileType.
            caller.loadSample(buildFileInfo(label, uri, tempPath), parameterIndex, fileType);
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    /**
     * fileType is used only in the error message; loadMidiFile gets just the copied path.
     */
    void loadUriToTarget(String label, Uri uri, int fileType, BaseEditorActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String tempPath = copyUriToPackageFile(uri, label);
            caller.loadMidiFile(tempPath);
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    /**
     * The group, layer and latch indexes go straight to exportSampleFile; confirmAndLoadSlot
     * always passes -1 for the layer and 0 for the latch.
     */
    void loadUriToSlot(String label, Uri uri, int fileType, int groupIndex, int layerIndex, int latchIndex, ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String tempPath = copyUriToPackageFile(uri, label);
            caller.exportSampleFile(tempPath, groupIndex, layerIndex, latchIndex);
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    /**
     * Reached from confirmAndLoadMixer for content URIs of type 1.
     */
    void loadUriToMixer(String label, Uri uri, int fileType, ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String tempPath = copyUriToPackageFile(uri, label);
            caller.loadPatternSet(tempPath);
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    /**
     * Reached from confirmAndLoadPattern for content URIs of type 19.
     */
    void loadUriToPattern(String label, Uri uri, int fileType, ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String tempPath = copyUriToPackageFile(uri, label);
            caller.openProject(tempPath);
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    /**
     * A sceneIndex outside 0 to EmulatorCore.threshold-1 makes the user pick a slot. For
     * example, the -1 from confirmAndLoadBank always opens the picker.
     */
    void loadUriWithIndex(String label, Uri uri, int fileType, int sceneIndex, final ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The copy is made before the slot is decided, so when the picker opens the file is
            // already in the package.
            String tempPath = copyUriToPackageFile(uri, label);
            // With sceneIndex 0, and EmulatorCore.threshold above 0, the else branch loads
            // straight into slot 0 and no picker opens.
            if ((sceneIndex < 0) || (sceneIndex >= EmulatorCore.threshold)) {
                // ask slot
                caller.selectSlot(new IndexCallback() {
                    @Override
                    public void onIndex(int choiceIndex) {
                        // The picker's callback can run after this method has returned, so an
                        // exception thrown by loadScene on that path is not caught by this try.
                        caller.loadScene(tempPath, choiceIndex);
                    }
                });
            } else {
                // use given slot
                caller.loadScene(tempPath, sceneIndex);
            }
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    void loadUriWithSlot(String label, Uri uri, int fileType, BaseEditorActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String tempPath = copyUriToPackageFile(uri, label);
            // No slot or track index is passed; loadSampleFile receives only the file info and the
            // type.
            caller.loadSampleFile(buildFileInfo(label, uri, tempPath), fileType);
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    void loadUriWithTrack(String label, Uri uri, int fileType, int trackIndex, BaseEditorActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String tempPath = copyUriToPackageFile(uri, label);
            // confirmAndLoadStep passes -1 as trackIndex, the same value confirmAndLoadLength
            // passes for file paths.
            caller.loadSoundSet(tempPath, trackIndex);
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    void loadUriWithBank(String label, Uri uri, int fileType, int groupIndex, int layerIndex, BaseEditorActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String tempPath = copyUriToPackageFile(uri, label);
            // Like loadUriWithOptions, but loadSample gets a group index and a layer index before
            // fileType.
            caller.loadSample(buildFileInfo(label, uri, tempPath), groupIndex, layerIndex, fileType);
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    void loadUriWithLength(String label, Uri uri, int fileType, int trackIndex, BaseEditorActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            String tempPath = copyUriToPackageFile(uri, label);
            // The track index comes from confirmAndLoadLoop, and the last argument is always false
            // here.
            caller.loadPreset(tempPath, trackIndex, false);
        } catch (RuntimeException e1) {
            String errorPrefix = getResources().getString(
                    StringIds.loadErrorFormat,
                    SampleFileHelper.getFolderDisplayName(fileType), label);
            BaseActivity.reportError(GprdBaseActivity.this, errorPrefix, e1);
        }
    }

    /**
     * Consumes pendingUri and pendingName, clearing both before any loading starts, so a URI is
     * handled once even when loading throws. pendingUri must be non-null, because getScheme is
     * called on it; onStart calls this only in that case and catches any RuntimeException.
     */
    void handleIncomingUri() {
        Resources resources = getResources();
        Uri origUri = pendingUri;
        pendingUri = null;
        String overrideType = pendingName;
        pendingName = null;
        String scheme = origUri.getScheme();
        // For file URIs the path is used in place: no permission is granted and nothing is copied.
        // Controllers that are not an ExportDialogActivity ignore the URI entirely.
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            final BaseEditorActivity controller = getActiveController();
            if (controller instanceof ExportDialogActivity) {
                final ExportDialogActivity caller = (ExportDialogActivity)controller;
                final String tempPath = origUri.getPath();
                final String genericLabel = origUri.getLastPathSegment();
                int fileType = caller.findPatternTypeByName(tempPath);
                // Types 0, 6 and 7 become sample exports into groups 0, 1 and 2. For example, type
                // 6 leads to confirmAndLoadIndex with group 1 and then exportSampleFile(path, 1,
                // -1, 0). Unknown types are dropped silently on this path.
                switch (fileType) {
                    case 0: {
                        confirmAndLoadIndex(tempPath, genericLabel, fileType, 0, caller);
                        break;
                    }
                    case 1: {
                        confirmAndLoadName(tempPath, genericLabel, fileType, caller);
                        break;
                    }
                    case 2: {
                        confirmAndLoadLength(tempPath, genericLabel, fileType, caller);
                        break;
                    }
                    case 3: {
                        confirmAndLoadSync(tempPath, genericLabel, fileType, caller);
                        break;
                    }
                    case 6: {
                        confirmAndLoadIndex(tempPath, genericLabel, fileType, 1, caller);
                        break;
                    }
                    case 7: {
                        confirmAndLoadIndex(tempPath, genericLabel, fileType, 2, caller);
                        break;
                    }
                    case 17: {
                        confirmAndLoadPath(tempPath, genericLabel, fileType, caller);
                        break;
                    }
                    case 19: {
                        confirmAndLoadTrack(tempPath, genericLabel, fileType, caller);
                        break;
                    }
                    case 20: {
                        confirmAndLoadChoice(tempPath, genericLabel, fileType, caller);
                        break;
                    }
                    default: {
                        // cannot import other types
                        break;
                    }
                }
            }
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // For content URIs the label is the provider's display name, and the copy to a package
            // file happens only after the user confirms.
            final String uriLabel = getDisplayName(origUri);
            final Uri uri = origUri;
            final BaseEditorActivity controller = getActiveController();
            if (controller instanceof ExportDialogActivity) {
                final ExportDialogActivity caller = (ExportDialogActivity)controller;
                int patternType = caller.findPatternTypeOrNull(overrideType);
                // -999 is the value that makes the label decide the type, so a type found from
                // pendingName takes precedence over the display name.
                if (patternType == -999) {
                    patternType = caller.findPatternTypeByName(uriLabel);
                }
                // Same type-to-action mapping as the file branch, but through the URI variants,
                // which grant permission and copy on confirmation; for example, type 7 leads to
                // loadUriToSlot with group 2.
                switch (patternType) {
                    case 0: {
                        confirmAndLoadSlot(uriLabel, uri, patternType, 0, caller);
                        break;
                    }
                    case 1: {
                        confirmAndLoadMixer(uriLabel, uri, patternType, caller);
                        break;
                    }
                    case 2: {
                        confirmAndLoadStep(uriLabel, uri, patternType, caller);
                        break;
                    }
                    case 3: {
                        confirmAndLoadLoop(uriLabel, uri, patternType, caller);
                        break;
                    }
                    case 6: {
                        confirmAndLoadSlot(uriLabel, uri, patternType, 1, caller);
                        break;
                    }
                    case 7: {
                        confirmAndLoadSlot(uriLabel, uri, patternType, 2, caller);
                        break;
                    }
                    case 17: {
                        confirmAndLoadUri(uriLabel, uri, patternType, caller);
                        break;
                    }
                    case 19: {
                        confirmAndLoadPattern(uriLabel, uri, patternType, caller);
                        break;
                    }
                    case 20: {
                        confirmAndLoadBank(uriLabel, uri, patternType, caller);
                        break;
                    }
                    default: {
                        // Unlike the file branch, an unknown content type shows a message naming
                        // the label and the app; the OK listener is empty.
                        new ExtendedAlertBuilder(GprdBaseActivity.this)
                                .setTitle(resources.getString(StringIds.errorTitle, uriLabel))
                                .setMessage(resources.getString(StringIds.errorMessageFormat, uriLabel, resources.getString(StringIds.appName)))
                                .setPositiveButton(resources.getString(StringIds.okLabel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                })
                                .show();
                        break;
                    }
                }
            }
        }
    }

    // stops the activity as soon as the device gets locked
    void startKeyguardWatch() {
        // Cancelling first means a restart replaces the running timer instead of adding a second
        // one.
        cancelKeyguardWatch();
        keyguardWatch = new RepeatTimer(700, 1, new TimerCallback() {
            @Override public void onTimer() {
                if (((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
                    cancelKeyguardWatch();
                    // onStop is called directly here. onStop cleared
                    // BaseCommonScreen.landscapeLayout before it started this watch, so this call
                    // takes its other branch, which stops playback when the session is still
                    // active and stopping is not suppressed.
                    onStop();
                }}}, true);
    }

    /**
     * Each confirmAndLoad method runs its load only from the dialog's click listener. The URI
     * variants grant read access before showing the dialog, and the load step grants it again; the
     * path variants give the path to caller directly.
     */
    void confirmAndLoadUri(final String label, final Uri uri, final int fileType, final ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                loadUriToTarget(label, uri, fileType, caller);
            }});
    }

    void confirmAndLoadPath(final String path, final String label, int fileType, final ExportDialogActivity caller) {
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                // File-scheme twin of confirmAndLoadUri, with no copy step.
                caller.loadMidiFile(path);
            }});
    }

    void confirmAndLoadSlot(final String label, final Uri uri, final int fileType, final int groupIndex, final ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                // Layer -1 and latch 0 are fixed for every incoming sample; only the group varies
                // with the type.
                loadUriToSlot(label, uri, fileType, groupIndex, -1, 0, caller);
            }});
    }

    void confirmAndLoadChoice(final String path, final String label, int fileType, final ExportDialogActivity caller) {
        // Two stages: ChoiceClickListener opens the slot picker on confirmation, and
        // ChoiceIndexListener then loads the scene from this path into the chosen index.
        showConfirmDialog(label, fileType, null, new ChoiceClickListener(this, caller, path));
    }

    void confirmAndLoadIndex(final String path, final String label, int fileType, int groupIndex, final ExportDialogActivity caller) {
        // groupIndex is not declared final, so it is copied into a final local that the anonymous
        // listener can capture; lpath in confirmAndLoadLength and confirmAndLoadSync exists for
        // the same reason.
        final int lgroupIndex = groupIndex;
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                caller.exportSampleFile(path, lgroupIndex, -1, 0);
            }});
    }

    void confirmAndLoadMixer(final String label, final Uri uri, final int fileType, final ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                loadUriToMixer(label, uri, fileType, caller);
            }});
    }

    void confirmAndLoadName(final String path, final String label, int fileType, final ExportDialogActivity caller) {
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                caller.loadPatternSet(path);
            }});
    }

    void confirmAndLoadPattern(final String label, final Uri uri, final int fileType, final ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                loadUriToPattern(label, uri, fileType, caller);
            }});
    }

    void confirmAndLoadTrack(final String path, final String label, int fileType, final ExportDialogActivity caller) {
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                caller.openProject(path);
            }});
    }

    void confirmAndLoadBank(final String label, final Uri uri, final int fileType, final ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                // Here the copy happens after confirmation but before the slot is picked.
                loadUriWithIndex(label, uri, fileType, -1, caller);
            }});
    }

    void confirmAndLoadStep(final String label, final Uri uri, final int fileType, final ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                // The content counterpart of confirmAndLoadLength; both pass -1 as the track
                // index.
                loadUriWithTrack(label, uri, fileType, -1, caller);
            }});
    }

    void confirmAndLoadLength(String path, final String label, int fileType, final ExportDialogActivity caller) {
        final String lpath = path;
        showConfirmDialog(label, fileType, null, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                caller.loadSoundSet(lpath, -1);
            }});
    }

    void confirmAndLoadLoop(final String label, final Uri uri, final int fileType, final ExportDialogActivity caller) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Sequencer2 track = appState.getSelectedTrack();
        // The index is fixed before the dialog opens, so the label prefix and the load use the
        // same value. For example, a selected track with sequencerType 1 and selectedIndex 3 gives
        // the prefix getLabelText(3) + ": " and a later loadPreset with 3; no selected track, or
        // any other type, gives 0.
        final int trackIndex = ((track != null) && (track.sequencerType == 1)) ?
                track.selectedIndex : 0;
        showConfirmDialog(label, fileType, BaseCommonScreen.getLabelText(trackIndex) +": ", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                loadUriWithLength(label, uri, fileType, trackIndex, caller);
            }});
    }

    void confirmAndLoadSync(String path, final String label, int fileType, final ExportDialogActivity caller) {
        Sequencer2 track = appState.getSelectedTrack();
        // Same track rule as confirmAndLoadLoop, but the preset loads straight from the file path.
        final int trackIndex = ((track != null) && (track.sequencerType == 1)) ?
                track.selectedIndex : 0;
        final String lpath = path;
        showConfirmDialog(label, fileType, BaseCommonScreen.getLabelText(trackIndex) + ": ", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                caller.loadPreset(lpath, trackIndex, false);
            }});
    }

    @Override
    protected boolean hasPendingTasks() {
        // Reads a static state of BaseEditorActivity rather than the active controller.
        return BaseEditorActivity.isBusy();
    }

    @Override
    protected boolean isSaving() {
        return BaseEditorActivity.isLocked();
    }

    @Override
    protected boolean isLightVersion() {
        // Returns the playback state of appState, so it throws NullPointerException before
        // initScreens has set appState.
        return appState.isPlaybackActive();
    }

    @Override
    protected void discardAutosave() {
        // A failure while clearing temp files is ignored so that the static resets below still
        // run.
        try {
            AppDirs.clearTempExcept(getPackageName());
            cleanupAfterExit();
        } catch (RuntimeException e) {
            // ignored
        }
        // Resets the same static state as GprdBaseInitActivity.onBeforeExit, after first enabling
        // MIDI and releasing the playback session.
        MidiSetup.enableMidi(getApplicationContext(), this);
        SecondaryPlaybackSession.releaseSession();
        EffectBase.clearBufferCache();
        AppSettings.reset();
        MidiParamTables.resetAllMaps();
        PreferenceChecker.reset();
    }

    @Override
    protected boolean isSessionActive() {
        return ((appState != null) && appState.sessionActive);
    }

    void restoreAutosave() {
        // One-shot: the flag is cleared before the load is attempted, so a failed restore is not
        // retried on the next onStart.
        if (!BaseActivity.cleanupPending) {
            return;
        }
        BaseActivity.cleanupPending = false;
        try {
            BaseEditorActivity controller = getActiveController();
            final String autosavePackageName = AppDirs.getAutosaveDir(getPackageName()).getAbsolutePath();
            String autosaveFolder = SampleFileHelper.joinPath(
                    autosavePackageName, ("autosave" + SampleFileHelper.getFolderExtension(19, true)));
            if (new File(autosaveFolder).exists()) {
                controller.loadProjectFile(autosaveFolder, new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        String restoredOrigName = readAutosaveOrigName(autosavePackageName);
                        String restoredOrigPath = null;
                        // The origin path is read only when a name exists, so origPath is null
                        // whenever origName is null.
                        if (restoredOrigName != null) {
                            restoredOrigPath = readAutosaveOrigPath(autosavePackageName);
                        }
                        appState.origName = restoredOrigName;
                        appState.origPath = restoredOrigPath;
                    }
                });
            }
        } catch (StorageException e) {
            // ignored
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In the panel layout only bottomView gets the result; the compact layout forwards it to
        // the current page and to the secondary panel, each when present.
        if (tabletController != null) {
            tabletController.bottomView.onActivityResult(requestCode, resultCode, data);
        } else if (phoneController != null) {
            BaseScreen screen = phoneController.currentPage;
            if (screen != null) {
                screen.onActivityResult(requestCode, resultCode, data);
            }
            BaseScreen aux = phoneController.secondaryPanel;
            if (aux != null) {
                aux.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Timers and the lock watch stop before the views go away; nulling the controllers makes
        // later calls take their no-controller paths.
        cancelTimers();
        cancelKeyguardWatch();
        if (tabletController != null) {
            tabletController.releaseAllViews();
            tabletController = null;
        }
        if (phoneController != null) {
            phoneController.close();
            phoneController = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is taken over only once appState is initialized; before that the key goes to the
        // default handling.
        if ((appState != null) && appState.initialized && (keyCode == KeyEvent.KEYCODE_BACK)) {
            handleBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // In the compact layout up to three screens get the result: the current page, the
        // secondary panel and the primary panel.
        if (tabletController != null) {
            tabletController.bottomView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (phoneController != null) {
            BaseScreen screen = phoneController.currentPage;
            if (screen != null) {
                screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            BaseScreen aux = phoneController.secondaryPanel;
            if (aux != null) {
                aux.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            BaseScreen side = phoneController.primaryPanel;
            if (side != null) {
                side.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onStart() {
        // Back in the foreground, so any pending lock watch is dropped.
        cancelKeyguardWatch();
        super.onStart();
        PreferenceChecker.setActive(true);
        PatternEditor.setHintsEnabled(true);
        if (appState != null) {
            appState.refreshAll();
            // With a pending navigation, landscapeLayout is set and any pending URI is dropped;
            // the next onStop then clears the flag instead of stopping playback.
            if (appState.hasPendingNavigation()) {
                BaseCommonScreen.landscapeLayout = true;
                pendingUri = null;
                pendingName = null;
            } else {
                // Posting runs the import or the restore after onStart returns. An incoming URI
                // takes precedence over the autosave, and if handling it throws, a generic error
                // is shown and cleanupAfterExit is skipped.
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (pendingUri != null) {
                            try {
                                handleIncomingUri();
                                cleanupAfterExit();
                            } catch (RuntimeException e) {
                                DialogUtils.showGenericErrorDialog(GprdBaseActivity.this);
                            }
                        } else {
                            restoreAutosave();
                        }
                    }});
            }
        }
    }

    @Override
    protected void onStop() {
        // When launchPending is set, none of the stop logic runs and only the parent's onStop
        // does.
        if (!launchPending) {
            // The flag is consumed here, so the stop is skipped only once; the lock watch starts
            // only in the tablet layout, with a live, initialized and not suppressed session.
            if (BaseCommonScreen.landscapeLayout) {
                BaseCommonScreen.landscapeLayout = false;
                if ((appState != null) && appState.initialized && appState.sessionActive && !appState.stopSuppressed) {
                    if (BaseCommonScreen.tabletLayout) {
                        startKeyguardWatch();
                    }
                }
            } else {
                if ((appState != null) && appState.initialized && appState.sessionActive && !appState.stopSuppressed) {
                    appState.stopPlayback(false, false, false);
                }
                // Preference checks and hints stay on while a session is active.
                if ((appState == null) || !appState.sessionActive) {
                    PreferenceChecker.setActive(false);
                    PatternEditor.setHintsEnabled(false);
                }
                AudioEncoder encoder = PlaybackSessionBase.primaryEngine;
                // A running encoder sink is handed to the controller with onSlotChanged(1) when it
                // is an ExportDialogActivity, and to detachPanel otherwise; without appState the
                // sink is simply stopped.
                if ((encoder != null) && (encoder.sink != null) && encoder.sink.isRunning()) {
                    if (appState != null) {
                        BaseEditorActivity controller = getActiveController();
                        boolean saveResult = false;
                        if (controller instanceof ExportDialogActivity) {
                            controller.onSlotChanged(1);
                            saveResult = true;
                        }
                        if (!saveResult) {
                            appState.detachPanel(null);
                        }
                        else if (!saveResult) {
                            PlaybackSessionBase.primaryEngine.sink.stop();
                        }
                    } else {
                        PlaybackSessionBase.primaryEngine.sink.stop();
                    }
                } else {
                    AudioSource source = PlaybackSession.currentEngine;
                    if (source != null) {
                        // The same handling for a running capture writer: saveCapturedSample(1) on
                        // an ExportDialogActivity, detachRecording otherwise, and a plain stop
                        // when appState is null.
                        if ((source.writer != null) && source.writer.isRunning()) {
                            if (appState != null) {
                                BaseEditorActivity controller = getActiveController();
                                boolean saveResult = false;
                                if (controller instanceof ExportDialogActivity) {
                                    controller.saveCapturedSample(1);
                                    saveResult = true;
                                }
                                if (!saveResult) {
                                    appState.detachRecording(null);
                                }
                                else if (!saveResult) {
                                    PlaybackSession.currentEngine.writer.stop();
                                }
                            } else {
                                PlaybackSession.currentEngine.writer.stop();
                            }
                        }
                    }
                }
            }
        }
        super.onStop();
    }

    void cancelKeyguardWatch() {
        // Safe to call repeatedly; only a live timer is cancelled.
        if (keyguardWatch != null) {
            keyguardWatch.cancel();
            keyguardWatch = null;
        }
    }

    }
