package client;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

/**
 * A client that sends telemetry data.
 */
public interface ApiClient {

    Task<Void> sendData(TelemetryData telemetryData);
}
