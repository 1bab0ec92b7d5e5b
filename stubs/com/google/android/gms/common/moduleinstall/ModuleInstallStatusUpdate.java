package com.google.android.gms.common.moduleinstall;

/**
 * Stand-in for Google Play services' ModuleInstallStatusUpdate (play-services-base, AAR only): the
 * values its parcel creator reads.
 */
public final class ModuleInstallStatusUpdate {

    private final int sessionId;
    private final int installState;
    private final Long bytesDownloaded;
    private final Long totalBytesToDownload;
    private final int errorCode;

    public ModuleInstallStatusUpdate(int sessionId, int installState, Long bytesDownloaded,
            Long totalBytesToDownload, int errorCode) {
        this.sessionId = sessionId;
        this.installState = installState;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.errorCode = errorCode;
    }
}
