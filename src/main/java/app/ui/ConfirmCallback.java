package app.ui;

/**
 * Called when the user confirms, or when the step it stands for is done.
 */
public interface ConfirmCallback {
    void onConfirm();
}
