package com.jalvilix.gstompercommon;

import app.filebrowser.FileBrowserDialog;
import app.ui.IndexCallback;
import app.sequencer.EmulatorCore;

/**
 * Imports the pattern file picked in the file browser, as the document picker's result does for
 * request 101: an import as a sequence needs a pattern index and asks for one when the given
 * index is outside 0..patternCount-1; other imports pass -1.
 */
class PatternFileCallback implements FileBrowserDialog.FileCallback {

    final ExportDialogActivity screen;
    final boolean asSequence;
    final int patternIdx;
    final int patternType;
    final int importMethod;

    PatternFileCallback(ExportDialogActivity screen, boolean asSequence, int patternIdx, int patternType, int importMethod) {
        this.screen = screen;
        this.asSequence = asSequence;
        this.patternIdx = patternIdx;
        this.patternType = patternType;
        this.importMethod = importMethod;
    }

    @Override
    public void accept(final String path) {
        if (!asSequence) {
            screen.importPattern(path, patternType, -1, importMethod, null);
        } else if (patternIdx >= 0 && patternIdx < EmulatorCore.threshold) {
            screen.importPattern(path, patternType, patternIdx, importMethod, null);
        } else {
            screen.selectSlot(new IndexCallback() {
                @Override
                public void onIndex(int index) {
                    screen.importPattern(path, patternType, index, importMethod, null);
                }
            });
        }
    }
}
