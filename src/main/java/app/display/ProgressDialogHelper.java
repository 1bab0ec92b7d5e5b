package app.display;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;
import app.tasks.BackgroundTasks;
import timer.RepeatTimer;
import timer.TimerCallback;
import com.jalvilix.android.common.view.ImmersiveProgressDialog;
import com.jalvilix.android.common.view.ProgressDialog;

import java.lang.ref.WeakReference;

/**
 * Progress dialog management
 */
public class ProgressDialogHelper
{
  /**
   * Dismisses the dialog on message 0
   */
  static class DialogHandler extends MainHandler
  {
    /**
     * A weak reference, so a pending message does not keep the helper and its activity alive.
     */
    private final WeakReference<ProgressDialogHelper> dialogRef;

    DialogHandler(ProgressDialogHelper d) { this.dialogRef = new WeakReference<ProgressDialogHelper>(d); }
    
    @Override
    public void handleMessage(Message msg)
    {
      ProgressDialogHelper dialog = dialogRef.get();
      // Only message 0 dismisses. dismiss(false) keeps the shared progress state.
      if ((dialog != null) && (msg.what == 0))
        dialog.dismiss(false);
    }
  }
  
  Drawable progressDrawable;
  CharSequence message;
  Activity activity;
  ProgressDialog dialog;
  
  /** Base progress - is -1 when not set */
  static int startProgress = -1;
  
  /** Current progress - is -1 when not set */
  static int currentProgress = -1;
  
  /**
   * Progress state and the timer are static and shared by all helpers, so only one progress
   * sequence runs at a time.
   */
  static volatile boolean running;
  
  static volatile Thread timerThread;
  
  
  /**
   * Initialize progress dialog reference to be used with {@link #startTimer} and {@link #showIndeterminate()} methods.
   */
  public ProgressDialogHelper(Activity activity, Drawable progressDrawable)
  {
    this.activity = activity;
    this.progressDrawable = progressDrawable;
    this.message = activity.getResources().getString(StringIds.defaultProgressMessage);
  }

  static void advanceProgress(int increment) { currentProgress += increment; }
  
  static void beginProgress(int firstProgress)
  {
    startProgress = firstProgress;
    currentProgress = 0;
    running = true;
  }
  
  static void resetState() { running = false; startProgress = -1; currentProgress = -1; }
  
  /**
   * The thread is not interrupted. It sees the cleared field at its next check, up to 150 ms
   * later.
   */
  static void stopTimer()
  {
    // the timer thread ends once the reference is cleared
    if (timerThread != null)
      timerThread = null;
  }
  
  static void setCurrentProgress(int progress) { currentProgress = progress; }
  
  static void setStartProgress(int progress) { startProgress = progress; }
  
  private void updateProgress(final int progress)
  {
    if (dialog != null) {
    if (dialog.isIndeterminate())
      // switch to a determinate dialog on the UI thread
      postProgressAndWait(progress);
    else
    {
      // In a determinate dialog the value becomes the new maximum, not the current progress.
      dialog.setMax(progress);
      try
      {
        final ProgressBar progressBar = (ProgressBar)dialog.findViewById(ViewIds.progress);
        if (progressBar != null)
          progressBar.postInvalidate();
      }
      // dialog might already have been closed
      catch (Exception ex)
      { /* ignored */ }
    } }
    // Stored even without a dialog, so a later startTimer opens a determinate dialog with this
    // maximum.
    setStartProgress(progress);
  }
  
  /**
   * Must not run on the UI thread. The posted runnable needs that thread, so waiting on it would
   * block until the retry limit of about 1.1 s.
   */
  private void postProgressAndWait(final int progress)
  {
    View rootView = activity.getWindow().getDecorView();
    if (rootView != null)
    {
      rootView.post(new Runnable()
      {
        @Override
        public void run() { showDeterminate(progress); }
      });
      // wait until the determinate dialog is showing, at most 11 times 100 ms, as a dismissed
      // dialog never shows
      int i = 0;
      while (true)
      {
        ProgressDialog current = dialog;
        if (current != null)
          if (!current.isIndeterminate() && current.isShowing())
            return;
        BackgroundTasks.sleep(100L);
        if (++i > 10)
          return;
      }
    }
  }
  
  /**
   * Does nothing unless running is set, which only beginProgress does, or while a timer thread
   * already exists.
   */
  public void startTimer()
  {
    // don't allow concurrent timers
    if (running)
    if (timerThread == null)
    {
      if (startProgress < 0)
        showIndeterminateDialog(false);
      else
        showDeterminateDialog(startProgress, false);
      // let UI handle dialog dismissal
      final DialogHandler handler = new DialogHandler(this);
      // Every 150 ms the thread copies currentProgress into the dialog, until running is cleared
      // or the timer is stopped, then dismisses after 600 ms.
      timerThread = BackgroundTasks.createThread(3, new Runnable()
      {
        @Override
        public void run()
        {
          while (running)
          {
            // timer was stopped
            if (timerThread == null)
              return;
            // setcurr is false, so the thread only displays the shared value and never writes it
            // back.
            applyProgressValue(currentProgress, false);
            try
            { Thread.sleep(150L); }
            catch (InterruptedException ex)
            { /* ignored */ }
          }
          // dismiss the dialog after a delay
          new RepeatTimer(600, new TimerCallback()
          {
            @Override
            public void onTimer()
            { handler.sendEmptyMessage(0); }
          });
        }
      });
      timerThread.start();
    }
  }
  
  /** Hide progress dialog, stop the timer and end the progress: the next screens show none */
  public void dismissDialog() { dismiss(true); }
  
  /** Hide progress dialog, stop the timer and reset the progress state */
  public void dismissAndReset() { dismiss(true); }
  
  /** With reset false, as a closing screen does, the next screen's startTimer shows a running progress again */
  public void dismiss(boolean reset)
  {
    // Dismiss failures, such as a window that is already gone, are swallowed; the field is cleared
    // either way.
    if (dialog != null)
      try
      {
        dialog.dismiss();
      }
      catch (Exception ex)
      { /* ignored */ }
      finally
      { dialog = null; }
    if (reset)
      resetState();
    // The timer is stopped even when no dialog was showing.
    stopTimer();
  }
  
  /**
   * Increment the progress of the dialog and the stored progress.
   */
  public void incrementProgress(int increment) { advance(increment, true); }
  
  void advance(int increment, boolean visual)
  {
    // only a determinate dialog shows progress
    if ((dialog != null) && !dialog.isIndeterminate())
      dialog.incrementProgressBy(increment);
    // With visual false only the dialog moves, and the shared currentProgress is left as it is.
    if (visual)
      advanceProgress(increment);
  }
  
  /**
   * Update the active dialog progress to the new maximum.
   * @param progress progress value, added to the start progress if set
   */
  public void setProgress(int progress)
  {
    int dialogMax;
    // Example: a startProgress of 40 and a progress of 60 give a maximum of 100. With no start set
    // (-1) the maximum is 60.
    if (startProgress >= 0)
      dialogMax = startProgress + progress;
    else
      dialogMax = progress;
    updateProgress(dialogMax);
  }
  
  public boolean isShowing() { return dialog != null; }
  
  /**
   * Display wait message without progress.
   */
  public void showIndeterminate() { showIndeterminateDialog(true); }
  
  void showIndeterminateDialog(boolean visual)
  {
    // dismiss a displayed dialog; the progress state is reset only for a visual call
    if (dialog != null)
      dismiss(visual);
    dialog = new ImmersiveProgressDialog(activity);
    dialog.setMessage(message);
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    try
    {
      dialog.show();
    }
    catch (RuntimeException ex)
    {
      // The first show failure switches off immersive mode and retries once; a second failure is
      // rethrown.
      if (ImmersiveProgressDialog.immersiveDisabled)
        throw ex;
      ImmersiveProgressDialog.immersiveDisabled = true;
      // The retry already calls beginProgress, hence the return.
      showIndeterminateDialog(visual);
      return;
    }
    // beginProgress(-1) sets running but records no start progress, so startTimer reopens an
    // indeterminate dialog.
    if (visual)
      beginProgress(-1);
  }
  
  /**
   * Display progress message with progress counter starting at zero.
   * @param progress maximum progress value
   */
  public void showDeterminate(int progress) { showDeterminateDialog(progress, true); }
  
  /**
   * progress becomes the maximum and the bar starts at 0. The same single retry as for the
   * indeterminate dialog applies.
   */
  void showDeterminateDialog(final int progress, boolean visual)
  {
    // dismiss a displayed dialog; the progress state is reset only for a visual call
    if (dialog != null)
      dismiss(visual);
    dialog = new ImmersiveProgressDialog(activity);
    dialog.setMessage(message);
    dialog.setProgressStyle(1); // horizontal
    dialog.setMax(progress);
    dialog.setProgress(0);
    dialog.setCancelable(false);
    try
    {
      dialog.show();
    }
    catch (RuntimeException ex)
    {
      if (ImmersiveProgressDialog.immersiveDisabled)
        throw ex;
      ImmersiveProgressDialog.immersiveDisabled = true;
      showDeterminateDialog(progress, visual);
      return;
    }
    
    // set custom progress drawable
    try
    {
      final ProgressBar progressBar = (ProgressBar)dialog.findViewById(ViewIds.progress);
      if (progressBar != null)
        if (progressDrawable != null)
          progressBar.setProgressDrawable(progressDrawable);
    }
    catch (Exception ex)
    { /* ignored */ }
    
    if (visual)
      beginProgress(progress);
  }
  
  /**
   * Set absolute progress value to be displayed.
   * Progress never moves backwards.
   * @param progress to be displayed
   */
  public void setProgressValue(int progress) { applyProgressValue(progress, true); }
  
  void applyProgressValue(int progress, boolean setcurr)
  {
    // Progress never moves backwards and is ignored while indeterminate. The stored value is still
    // updated when setcurr is true.
    ProgressDialog current = dialog;
    if (current != null)
    { if (!current.isIndeterminate())
      if (progress > current.getProgress())
        current.setProgress(progress);
    }
    if (setcurr)
      setCurrentProgress(progress);
  }
}
