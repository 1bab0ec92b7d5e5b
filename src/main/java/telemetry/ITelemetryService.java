package telemetry;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.internal.TelemetryData;

import ipc.compat.RemoteProxy;

/**
 * Proxy of the client telemetry service: sends telemetry data in a one-way call.
 */
public class ITelemetryService extends RemoteProxy {

    public ITelemetryService(IBinder remote) {
        super(remote, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    public void sendTelemetry(TelemetryData telemetryData) {
        Parcel data = newParcel();
        data.writeInt(telemetryData != null ? 1 : 0);
        if (telemetryData != null) {
            telemetryData.writeToParcel(data, 0);
        }
        transactOneway(1, data);
    }
}
