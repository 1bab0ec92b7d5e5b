/*
 * Shows or hides a horizontal progress bar by storing the wanted state and posting
 * updateVisibility, which applies it on the bar's message-queue thread.
 */
package app.ui2;

import android.view.View;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;

public class ProgressPanel extends BasePanel {
    public HorizontalProgressBar progressBar;

    boolean visible;

    public void setProgressVisible(boolean visible) {
        this.visible = visible;
        progressBar.post(updateVisibility);
    }

    private Runnable updateVisibility = new Runnable() {
        @Override
        public void run() {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the bar's layout space. The reset to 0 makes the bar reappear
                // empty.
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
            }
        }
    };
}
