/*
 * Base activity that manages lifecycle, exit and background shutdown for the app's screens.
 * Stopping without a pending launch, finish or restart arms a pause timer that saves and finishes
 * and a stop timer that finishes with backgroundTimeout set; onStart cancels both.
 * Screen-configuration changes are compared with a static snapshot and debounced into a relaunch
 * through a please-wait activity, with skins reloaded in the next onCreate. onDestroy starts
 * whichever activity the launchPending or restartPending flags ask for, and kills the process
 * after an explicit finish(). Static fields carry pending-import data, the start state and the
 * configuration snapshot across activity instances in the same process.
 */
package com.jalvilix.gstompercommon;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ConfirmCallback;
import app.ui.InputStreamProvider;
import com.jalvilix.audio.DynamicAudioTrackOutput;
import app.audio.util.DeviceSupport;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.AppSettings;
import app.display.FullscreenHelper;
import app.display.HandlerFactory;
import app.display.IntentUtils;
import app.display.Prefs;
import app.display.ScreenMetrics;
import app.display.SkinLoader;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import plugin.Annotation;
import app.util.ResettableInputStream;
import app.util.DialogController;
import app.tasks.BackgroundTasks;
import timer.RepeatTimer;
import timer.TimerCallback;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class BaseActivity extends Activity
{
    /**
     * Gates dynamicTuningEnabled: only when this is set do the focus handlers and the focus timer
     * switch DynamicAudioTrackOutput tuning on and off.
     */
    static final boolean debugMode = DeviceSupport.isAndroidNougatOrLater();
    /**
     * Static, so an import queued through setPendingImport outlives the activity that queued it
     * for as long as the process lives.
     */
    protected static Uri pendingUri = null;
    protected static String pendingName = null;
    /**
     * Set by showPleaseWait and consumed by the next onCreate, which clears the skin bitmap cache
     * and reopens the skin screen.
     */
    private static boolean pendingSkinReload;
    /**
     * When true, the next showConfirmDialog skips the dialog and accepts at once; it is reset
     * after that single use.
     */
    private static boolean autoConfirm = false;
    protected static boolean cleanupPending = false;

    Handler handler = HandlerFactory.newMainHandler();
    FullscreenHelper performanceHelper = null;
    RepeatTimer focusTouchTimer = null;
    RepeatTimer pauseTimer = null;
    RepeatTimer stopTimer = null;
    /**
     * Set only when finishDelayed finishes the activity from the background stop timer;
     * cleanupAfterExit then keeps the autosaves.
     */
    protected boolean backgroundTimeout = false;
    /**
     * Set by the public finish(); onDestroy then discards the autosave and kills the process.
     * finishActivity leaves it false.
     */
    protected boolean finishRequested = false;
    protected boolean launchPending = false;
    protected boolean restartPending = false;

    /**
     * Stores the import for a later screen to pick up; passing confirm as true makes the next
     * import confirmation accept without asking.
     */
    public static void setPendingImport(Uri uri, String name, boolean confirm)
    {
        pendingUri = uri;
        pendingName = name;
        autoConfirm = confirm;
    }

    /**
     * Passes whether DeviceSupport classifies the exception as audio-related, so the error dialog
     * can treat that case apart.
     */
    protected static final void reportError(Context ctx, String msg, Exception ex)
    {
        DialogUtils.showErrorDialogWithDefault(ctx, msg, ex, DeviceSupport.isAudioException(ex));
    }

    protected abstract void saveAndFinish(boolean resetAutosave);

    protected abstract boolean hasPendingTasks();

    protected abstract boolean isSaving();

    protected abstract boolean isLightVersion();

    protected abstract boolean isSessionActive();

    protected abstract void discardAutosave();

    /**
     * Builds the store URI from three strings in order: the store prefix resource, the resource
     * given by source, and the application's purchase parameter. It then opens that URI with an
     * ACTION_VIEW intent.
     */
    private void openPurchasePage(int source)
    {
        Resources res = getResources();
        startActivity(IntentUtils.createUriIntent(Intent.ACTION_VIEW,
            Uri.parse(res.getString(StringIds.storeUrlPrefix) + res.getString(source) + getBaseApplication().getPurchaseParam("inapp", "qtdlg"))));
    }

    /**
     * Looks up runFinalizersOnExit by reflection and calls it; any lookup or invocation failure is
     * caught and ignored, so process shutdown continues either way.
     */
    private void runFinalizers()
    {
        try
        {
            System.class.getMethod("runFinalizersOnExit", boolean.class).invoke(null, true);
        }
        catch (Exception ex2)
        {
        }
    }

    /**
     * Opens a fresh buffered data stream on the content URI each time it is asked. A missing
     * document surfaces as an unchecked RuntimeException, because the provider interface declares
     * no checked exceptions.
     */
    private class UriInputStream implements InputStreamProvider
    {
        private final Uri uri;

        UriInputStream(Uri uri)
        {
            this.uri = uri;
        }

        public DataInputStream openInputStream()
        {
            try
            {
                return new DataInputStream(new BufferedInputStream(getContentResolver().openInputStream(uri)));
            }
            catch (FileNotFoundException fne)
            {
                throw new RuntimeException(fne);
            }
        }
    }

    private ResettableInputStream createUriStream(Uri uri)
    {
        return new ResettableInputStream(new UriInputStream(uri));
    }

    private void startStopTimer()
    {
        if (stopTimer != null)
            stopTimer.restart();
        else
        {
            // Background shutdown: the callback waits until pending tasks end, then waits twice
            // for any save to finish, with a pause before each wait. It finishes the activity only
            // if no session is active and cancelStopTimer has not cleared the timer meanwhile.
            stopTimer = new RepeatTimer(305000, 1, new TimerCallback()
            {
                public void onTimer()
                {
                    while (hasPendingTasks())
                        BackgroundTasks.sleep(1000);

                    BackgroundTasks.sleep(3000);

                    while (isSaving())
                        BackgroundTasks.sleep(1000);

                    BackgroundTasks.sleep(3000);

                    while (isSaving())
                        BackgroundTasks.sleep(1000);

                    // A null stopTimer here means onStart cancelled the shutdown while the
                    // callback was waiting, so the activity stays alive.
                    if (isSessionActive() || stopTimer == null)
                        return;

                    // Cleared before finishDelayed so a later onStart or cancelTimers finds no
                    // timer left to cancel.
                    stopTimer = null;
                    finishDelayed();
                }
            });
        }
    }

    private void startPauseTimer()
    {
        if (pauseTimer != null)
            pauseTimer.restart();
        else
        {
            // Background save: once no tasks are pending and no save is running, and if no session
            // is active, it posts saveAndFinish(false) to the main handler so the UI work runs on
            // the main thread.
            pauseTimer = new RepeatTimer(5000, 1, new TimerCallback()
            {
                public void onTimer()
                {
                    while (hasPendingTasks())
                        BackgroundTasks.sleep(1000);

                    while (isSaving())
                        BackgroundTasks.sleep(1000);

                    // A null pauseTimer means onStart or cancelTimers cancelled it during the
                    // waits above, so nothing is saved or finished.
                    if (isSessionActive() || pauseTimer == null)
                        return;

                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            saveAndFinish(false);
                        }
                    });

                    pauseTimer = null;
                }
            });
        }
    }

    // Periodically injects an off-screen touch while the window has focus
    private void startFocusTimer()
    {
        // cancelFocusTimer clears instrumentation along with the timer, so both branches create it
        // again lazily before the timer runs.
        if (focusTouchTimer != null)
        {
            if (instrumentation == null)
                instrumentation = new Instrumentation();

            focusTouchTimer.restart();
        }
        else
        {
            if (instrumentation == null)
                instrumentation = new Instrumentation();

            focusTouchTimer = new RepeatTimer(2000, 1, new TimerCallback()
            {
                public void onTimer()
                {
                    // The timer can outlive focus, so each tick checks again: with focus it sends
                    // the touch and, under debugMode, enables tuning; without focus it only
                    // disables tuning.
                    if (instrumentation != null && focusTouchTimer != null && hasWindowFocus())
                    {
                        try
                        {
                            long uptime;
                            // Down time and event time are both the same current uptime; the
                            // coordinates (-100, -100) lie off-screen. Failures from sending are
                            // swallowed so the timer keeps running.
                            MotionEvent ev = MotionEvent.obtain(uptime = SystemClock.uptimeMillis(), uptime, MotionEvent.ACTION_DOWN, -100, -100, 0);
                            instrumentation.sendPointerSync(ev);
                            ev.recycle();
                        }
                        catch (Exception ex2)
                        {
                        }

                        if (debugMode)
                            DynamicAudioTrackOutput.dynamicTuningEnabled = true;
                    }
                    else
                    {
                        if (debugMode)
                            DynamicAudioTrackOutput.dynamicTuningEnabled = false;
                    }
                }
            }, true);
        }
    }

    private void cancelStopTimer()
    {
        if (stopTimer != null)
        {
            stopTimer.cancel();
            stopTimer = null;
        }
    }

    private void cancelPauseTimer()
    {
        if (pauseTimer != null)
        {
            pauseTimer.cancel();
            pauseTimer = null;
        }
    }

    private void cancelFocusTimer()
    {
        if (focusTouchTimer != null)
        {
            focusTouchTimer.cancel();
            focusTouchTimer = null;
            // Dropped only together with a live timer; startFocusTimer creates a new
            // Instrumentation before the next timer starts.
            instrumentation = null;
        }
    }

    protected void showConfirmDialog(String filename, int type, String deviceName, DialogInterface.OnClickListener fade)
    {
        // The listener is invoked with a null dialog and which set to 0, so any listener passed
        // here must tolerate a null dialog.
        if (autoConfirm)
        {
            fade.onClick(null, 0);
            autoConfirm = false;
        }
        else
        {
            Resources res = getResources();
            // A null deviceName shows as an empty string in the title. The cancel button has an
            // empty listener and only dismisses the dialog.
            new ExtendedAlertBuilder(this)
                .setTitle(res.getString(StringIds.importTitle, deviceName != null ? deviceName : ""))
                .setMessage(res.getString(StringIds.importMessage, SampleFileHelper.getFolderDisplayName(type), filename))
                .setPositiveButton(res.getString(StringIds.ok), fade)
                .setNegativeButton(res.getString(StringIds.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();
        }
    }

    protected void showDialog()
    {
        showPromoDialog(false);
    }

    /**
     * Builds the exit dialog: an optional promo block, a title that may sit inside a banner, and
     * Exit, Save and Exit and Cancel buttons. Every way of closing the dialog hides the banner
     * again.
     */
    protected void showPromoDialog(boolean showPromo)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(LayoutIds.exitDialog, null);

        // The casts below assume exitDialog's root is a LinearLayout with promoContainer as a
        // direct child; removing the container hides the promo block entirely.
        if (showPromo)
        {
            TextView promo = (TextView) layout.findViewById(ViewIds.promoText);
            ImageView logo = (ImageView) layout.findViewById(ViewIds.promoImage);
            boolean promoEng = false;
            int param = -1;

            // The DeviceSupport checks run in this order and the first match picks the text, image
            // and target app id. If none matches, the container is removed and no click handlers
            // are set.
            if (promoEng = (DeviceSupport.isModeTwo() || DeviceSupport.isModeZero()))
            {
                promo.setText("Looking for a full-featured Music Production Suite with Graphical Multi-Track Song Arranger, Drum Machine, Virtual Analog Synth, Tonal Grid Sequencers and more? Click here to try the free demo of G\u2011Stomper Producer!");
                logo.setImageDrawable(getBaseApplication().getBackgroundDrawableF());
                param = StringIds.producerAppId;
            }
            else
            if (DeviceSupport.isModeOne())
            {
                promoEng = true;
                promo.setText("Looking for a full-featured Groovebox Workstation with Drum Machine, Virtual Analog Synth, Grid Sequencers, Pattern/Song Arranger and more? Click here to try the free demo of G\u2011Stomper Studio!");
                logo.setImageDrawable(getBaseApplication().getBackgroundDrawableD());
                param = StringIds.studioAppId;
            }
            else
            if (DeviceSupport.isModeThree())
            {
                promoEng = true;
                promo.setText("Looking for a pure Drum Machine? Click here to get G\u2011Stomper Rhythm, the free, full featured Rhythm Composer for your Android device!");
                logo.setImageDrawable(getBaseApplication().getBackgroundDrawableB());
                param = StringIds.rhythmAppId;
            }
            else
                ((LinearLayout) layout).removeView(layout.findViewById(ViewIds.promoContainer));

            if (promoEng)
            {
                final int source = param;
                View.OnClickListener onPromoClick = new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openPurchasePage(source);
                    }
                };

                // Both the image and the text open the same store page, using the app id chosen
                // above.
                logo.setOnClickListener(onPromoClick);
                promo.setOnClickListener(onPromoClick);
            }
        }
        else
            ((LinearLayout) layout).removeView(layout.findViewById(ViewIds.promoContainer));

        Resources res = getResources();
        View titleView;
        View aboutView;
        String about = res.getString(StringIds.appTitle);

        // The light version's title carries an extra note on a second line, and uses a different
        // title layout.
        if (isLightVersion())
        {
            aboutView = inflater.inflate(LayoutIds.titleLight, null);
            ((TextView) aboutView).setText(about + "\n" + res.getString(StringIds.lightVersionNote));
        }
        else
        {
            aboutView = inflater.inflate(LayoutIds.title, null);
            ((TextView) aboutView).setText(about);
        }

        final BaseApplication app = getBaseApplication();
        // When showBannerInLayout returns a container, the title view is inserted at index 0 so it
        // sits above the banner, and the container becomes the custom title.
        final ViewGroup adView = app.showBannerInLayout(11);

        if (adView != null)
        {
            adView.addView(aboutView, 0);
            titleView = adView;
        }
        else
            titleView = aboutView;

        Dialog d = new ExtendedAlertBuilder(this)
                .setCustomTitle(titleView)
                .setView(layout)
                .setPositiveButton(res.getString(StringIds.exit),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            app.hideBanner();
                            // Calls the overridden finish(), so finishRequested is set and
                            // onDestroy later kills the process.
                            finish();
                        }
                    })
                .setNeutralButton(res.getString(StringIds.saveAndExit),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            app.hideBanner();
                            confirmExit();
                        }
                    })
                .setNegativeButton(res.getString(StringIds.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            app.hideBanner();
                        }
                    }).create();

        // Cancelling by back press or outside touch bypasses the button listeners, so the banner
        // is hidden here too.
        d.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                app.hideBanner();
            }
        });

        d.show();
    }

    /**
     * Static snapshot of the last seen configuration; onCreate fills it once per process and
     * onConfigurationChanged overwrites it after each comparison.
     */
    static final Configuration lastConfiguration = new Configuration();
    /**
     * These three classes are supplied by initialize and read in onDestroy to choose which
     * activity to launch next.
     */
    Class<? extends BaseActivity> primaryActivityClass;
    Class<? extends BaseActivity> secondaryActivityClass;
    Class<? extends BaseInitActivity> initActivityClass;
    Instrumentation instrumentation;
    /**
     * Records a relevant configuration change that has not yet led to a relaunch; onResume re-arms
     * the debounce while it is still set.
     */
    static boolean configChanged = false;
    /**
     * Static and shared by all instances: true between onStart and onStop, and checked before any
     * configuration relaunch runs.
     */
    static boolean started = false;
    static boolean configCaptured = false;

    /**
     * Finishes without setting finishRequested, so onDestroy neither discards the autosave nor
     * kills the process. showPleaseWait relies on this.
     */
    protected void finishActivity()
    {
        super.finish();
    }

    /**
     * Runs on the main thread; it rechecks started because the activity may have stopped between
     * posting and running.
     */
    Runnable restartTask = new Runnable()
    {
        public void run()
        {
            if (!started)
                return;

            configChanged = false;
            showPleaseWait(true);
        }
    };

    TimerCallback debounceCallback = new TimerCallback()
    {
        public void onTimer()
        {
            // Cleared first so a change arriving after this tick creates a new timer instead of
            // restarting a spent one.
            configTimer = null;

            if (!started)
                return;

            handler.post(restartTask);
        }
    };

    RepeatTimer configTimer = null;

    /**
     * Debounce: a burst of changes keeps restarting the same timer, so only one relaunch follows
     * the last change.
     */
    void startConfigTimer()
    {
        if (configTimer == null)
            configTimer = new RepeatTimer(50, debounceCallback);
        else
            configTimer.restart();
    }

    void stopConfigTimer()
    {
        if (configTimer != null)
        {
            configTimer.cancel();
            configTimer = null;
        }
    }

    /**
     * Returns the stored file's text only if the file exists, is under 1024 bytes and is
     * non-empty. Any read failure yields null, the same as an absent file.
     */
    protected String readAutosaveOrigName(String autosaveDir)
    {
        String file = SampleFileHelper.joinPath(autosaveDir, "autosaveOrigName.txt");
        File fdata = new File(file);

        if (fdata.exists())
        {
            long flen = fdata.length();

            if (flen < 1024)
            {
                try
                {
                    byte[] fbytes = AppSettings.userProfile.readBytes(file);
                    // Decoded with the platform default charset, matching getBytes in
                    // writeAutosaveOrigin.
                    String fname = new String(fbytes);

                    if (fname.length() > 0)
                        return fname;
                }
                catch (Exception ex)
                {
                }
            }
        }

        return null;
    }

    protected String readAutosaveOrigPath(String autosaveDir)
    {
        String file = SampleFileHelper.joinPath(autosaveDir, "autosaveOrigPath.txt");
        File fdata = new File(file);

        if (fdata.exists())
        {
            long flen = fdata.length();

            if (flen < 1024)
            {
                try
                {
                    byte[] fbytes = AppSettings.userProfile.readBytes(file);
                    String fname = new String(fbytes);

                    if (fname.length() > 0)
                        return fname;
                }
                catch (Exception ex)
                {
                }
            }
        }

        return null;
    }

    protected void writeAutosaveOrigin(String origName, String origPath, String autosaveDir)
    {
        try
        {
            String outfile;

            // A null or empty value writes nothing and leaves any existing file as it was. Write
            // errors are swallowed for both files.
            if (origName != null && origName.length() > 0)
            {
                outfile = SampleFileHelper.joinPath(autosaveDir, "autosaveOrigName.txt");
                DialogController.writeBytes(origName.getBytes(), outfile);
            }

            if (origPath != null && origPath.length() > 0)
            {
                outfile = SampleFileHelper.joinPath(autosaveDir, "autosaveOrigPath.txt");
                DialogController.writeBytes(origPath.getBytes(), outfile);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Cancels only the background pause and stop timers; the focus and configuration timers are
     * left running.
     */
    protected void cancelTimers()
    {
        cancelPauseTimer();
        cancelStopTimer();
    }

    /**
     * Returns true after showing the notice when FeatureFlags is enabled, so the caller can stop
     * the action; otherwise it returns false without showing anything.
     */
    protected boolean showRestrictedDialogIfNeeded()
    {
        if (FeatureFlags.isEnabled())
        {
            Resources res = getResources();
            new ExtendedAlertBuilder(this)
                .setTitle(res.getString(StringIds.restrictedTitle))
                .setMessage(res.getString(StringIds.restrictedMessage))
                .setPositiveButton(res.getString(StringIds.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();
            return true;
        }
        else
            return false;
    }

    protected void cleanupAfterExit()
    {
        cleanupPending = false;

        // After a background timeout the autosaves are kept, so the session can be picked up again
        // on the next start.
        if (!backgroundTimeout)
            AppDirs.clearAutosaves(getPackageName());
    }

    /**
     * Finishes after a short delay on the main handler. The flag is set before finish() so
     * onDestroy and cleanupAfterExit can tell this exit from a user exit.
     */
    protected void finishDelayed()
    {
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                backgroundTimeout = true;
                finish();
            }
        }, 100);
    }

    protected void confirmExit()
    {
        Resources res = getResources();
        Prefs.Reader prefs = Prefs.getDefaultPrefs(this);

        // The preference key is also passed to the checkbox dialog, so ticking the box there turns
        // off this confirmation. Both paths call saveAndFinish(true).
        if (prefs.getBoolean("showAutoSaveExitConfirm", true))
        {
            DialogUtils.showConfirmDialogWithCheckbox(this, res.getString(StringIds.saveAndExit), res.getString(StringIds.saveAndExitMessage, AppSettings.languageCode),
                "showAutoSaveExitConfirm", new ConfirmCallback()
                {
                    public void onConfirm()
                    {
                        saveAndFinish(true);
                    }
                }, false);
        }
        else
            saveAndFinish(true);
    }

    @Override
    public void finish()
    {
        finishRequested = true;
        super.finish();
    }

    public BaseApplication getBaseApplication()
    {
        return (BaseApplication) getApplication();
    }

    protected String getUriType(Uri uri)
    {
        return getContentResolver().getType(uri);
    }

    /**
     * Reads DISPLAY_NAME from the first row only. It returns null for a null cursor, an empty
     * result or a missing column, and the cursor is closed in every case.
     */
    protected String getDisplayName(Uri uri)
    {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        String name = null;

        if (cursor == null)
            return null;

        try
        {
            if (cursor.moveToFirst())
            {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                if (nameIdx >= 0)
                    name = cursor.getString(nameIdx);
            }
        }
        finally
        {
            cursor.close();
        }
        return name;
    }

    /**
     * Expected to run before focus changes arrive, so performanceHelper exists for hiding. Keeping
     * the screen on holds for the activity's whole lifetime.
     */
    protected void initialize(Class<? extends BaseInitActivity> initActivityClass, Class<? extends BaseActivity> primaryActivityClass, Class<? extends BaseActivity> secondaryActivityClass)
    {
        performanceHelper = FullscreenHelper.attach(getWindow(), handler);
        this.initActivityClass = initActivityClass;
        this.secondaryActivityClass = secondaryActivityClass;
        this.primaryActivityClass = primaryActivityClass;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (lastConfiguration != null)
        {
            // Only these eight fields count as a relevant change. Other changes, such as locale or
            // font scale, are absorbed without a relaunch.
            if (newConfig.densityDpi != lastConfiguration.densityDpi ||
                newConfig.screenLayout != lastConfiguration.screenLayout ||
                newConfig.screenHeightDp != lastConfiguration.screenHeightDp ||
                newConfig.screenWidthDp != lastConfiguration.screenWidthDp ||
                newConfig.smallestScreenWidthDp != lastConfiguration.smallestScreenWidthDp ||
                newConfig.touchscreen != lastConfiguration.touchscreen ||
                newConfig.uiMode != lastConfiguration.uiMode ||
                newConfig.orientation != lastConfiguration.orientation)
            {
                configChanged = true;

                // When the activity is stopped only the flag is kept; onResume starts the debounce
                // later.
                if (started)
                    startConfigTimer();
            }
        }

        // Copied even when nothing relevant changed, so the next comparison uses the newest
        // values.
        lastConfiguration.setTo(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean infoChanged = ScreenMetrics.measure(this);

        // configCaptured is static, so the baseline is taken from the first activity created in
        // the process and never again.
        if (!configCaptured)
        {
            lastConfiguration.setTo(getResources().getConfiguration());
            configCaptured = true;
        }

        // A relaunch for new screen metrics or a requested skin reload drops cached skin bitmaps
        // and reopens the skin screen.
        if (infoChanged || pendingSkinReload)
        {
            pendingSkinReload = false;
            SkinLoader.clearBitmapCache();
            AppSettings.openScreen(this, Skins.class, null);
        }
    }

    @Override
    protected void onDestroy()
    {
        // An explicit finish or a restart ends the current session, so its autosave is discarded.
        if (finishRequested || restartPending)
            discardAutosave();

        // The follow-up activity is started before super.onDestroy; the secondary class is used
        // while a session is active, otherwise the primary class.
        if (launchPending)
        {
            launchPending = false;
            startActivity(IntentUtils.createExplicitIntent(this,
                (AppSettings.sessionActive ? secondaryActivityClass : primaryActivityClass)));
        }

        if (restartPending)
        {
            restartPending = false;
            startActivity(IntentUtils.createExplicitIntent(this, initActivityClass));
        }

        super.onDestroy();

        // Runs after super.onDestroy; only an explicit finish() reaches here, and the process then
        // kills itself.
        if (finishRequested)
        {
            runFinalizers();
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        // Clears the bundle without calling super, so no saved state is applied when the activity
        // is recreated.
        if (bundle != null)
            bundle.clear();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Picks up a configuration change that arrived while the activity was stopped.
        if (configChanged)
            startConfigTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        if (bundle != null)
            bundle.clear();
    }

    @Override
    protected void onStart()
    {
        // Coming back to the foreground cancels any pending background save or shutdown.
        cancelStopTimer();
        cancelPauseTimer();
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop()
    {
        stopConfigTimer();
        started = false;

        // Background timers are armed only when the stop is not caused by a launch, finish or
        // restart.
        if (!launchPending && !finishRequested && !restartPending)
        {
            // A set tabletLayout flag is consumed here: it is reset and this one stop arms no
            // timers.
            if (BaseCommonScreen.tabletLayout)
                BaseCommonScreen.tabletLayout = false;
            else
            {
                startPauseTimer();
                startStopTimer();
            }
        }

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
        {
            if (performanceHelper != null)
                performanceHelper.postHide(handler);

            // Requested only on API 24 and later, where the method exists.
            if (Build.VERSION.SDK_INT >= 24)
                getWindow().setSustainedPerformanceMode(true); // api 24

            // The periodic touch timer runs only where DeviceSupport.isAndroid6To7() holds; losing
            // focus always cancels it.
            if (DeviceSupport.isAndroid6To7())
                startFocusTimer();

            if (debugMode)
                DynamicAudioTrackOutput.dynamicTuningEnabled = true;
        }
        else
        {
            if (debugMode)
                DynamicAudioTrackOutput.dynamicTuningEnabled = false;
            cancelFocusTimer();
        }
    }

    /**
     * Relaunches through a please-wait screen: launchPending keeps onStop from arming background
     * timers and makes onDestroy start the next activity. finishActivity avoids the process kill.
     */
    public void showPleaseWait(boolean loadSkin)
    {
        Resources res = getResources();
        Toast.makeText(this, res.getString(StringIds.pleaseWait), Toast.LENGTH_SHORT).show();
        launchPending = true;
        pendingSkinReload = loadSkin;
        startActivity(IntentUtils.createExplicitIntent(this, (AppSettings.sessionActive ?
                        PleaseWaitPortrait.class : PleaseWaitLandscape.class)));
        finishActivity();
    }

    /**
     * Location is the URI authority followed by the decoded document id. For example, if authority
     * is auth and the decoded path is /dir, filename s.wav gives auth/dir/s.wav; if the path
     * already ends with s.wav, nothing is appended.
     */
    protected Annotation buildFileInfo(String filename, Uri filetreeUri, String treePath)
    {
        String content = filetreeUri.getAuthority() + AbsDocumentProvider.decodeDocId(filetreeUri.getPath());

        if (!content.endsWith(filename))
            content = content + "/" + filename;

        Annotation info = new Annotation();
        info.path = treePath;
        info.location = content;
        info.name = SampleFileHelper.getNameWithoutExtension(treePath);
        return info;
    }

    /**
     * Copies the document into a newly created package directory and returns the destination path.
     * Reading happens through the resettable URI stream.
     */
    protected String copyUriToPackageFile(Uri uri, String filename)
    {
        ResettableInputStream isSrc = createUriStream(uri);
        File dstDir = AppDirs.createNewDir(getPackageName());
        String dstFile = dstDir.getAbsolutePath() + "/" + filename;

        try
        {
            String dirPath = dstDir.getCanonicalPath();

            // The canonical path must lie strictly inside the directory. A name such as ../x
            // resolves outside it, and an empty name resolves to the directory itself, without the
            // trailing separator; both throw IllegalArgumentException before anything is written.
            if (!new File(dstFile).getCanonicalPath().startsWith(dirPath + File.separator))
                throw new IllegalArgumentException("Invalid file name: " + filename);
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
        DialogController.writeStream(isSrc, dstFile);
        return dstFile;
    }
}
