package app.display;

import android.content.Context;

import app.filebrowser.FileBrowserDialog;

/**
 * Preview settings that a value dialog relies on: the file browser's auto-preview and item size
 * are read back from the preferences before the dialog is built.
 */
public final class PreviewConfig {

    private PreviewConfig() {
    }

    public static void apply(Context context) {
        FileBrowserDialog.loadPreferences(context);
    }
}
