/*
 * Declares the client telemetry Feature at version 1 and a one-element array holding it.
 */
package ipc.compat;

import com.google.android.gms.common.Feature;

public final class TelemetryFeatures {

    public static final Feature clientTelemetryFeature = new Feature("CLIENT_TELEMETRY", 1L);

    public static final Feature[] features = { clientTelemetryFeature };
}
