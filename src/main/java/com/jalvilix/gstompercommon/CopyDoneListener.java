package com.jalvilix.gstompercommon;

/**
 * Called after a pattern copy or apply has finished.
 */
public interface CopyDoneListener {
    void onCopyDone();
}
