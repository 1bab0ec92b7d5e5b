package app.ui;

/**
 * Receives the index the user picked.
 */
public interface IndexCallback {
    void onIndex(int index);
}
