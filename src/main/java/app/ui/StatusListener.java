/*
 * Callbacks reporting that an operation started and its integer progress.
 */
package app.ui;

public interface StatusListener {
    void onProgress(int progress);
    void onStart();
}
