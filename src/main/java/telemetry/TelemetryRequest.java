/*
 * Remote call body run by the client's TaskApiCall: it sends the stored TelemetryData over the
 * service binder and completes the task.
 */
package telemetry;

import com.google.android.gms.common.internal.TelemetryData;

import remote.RemoteCallback;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryRequest implements RemoteCallback {
	public final TelemetryData telemetryData;

	public TelemetryRequest(TelemetryData telemetryData2) {
		this.telemetryData = telemetryData2;
	}

	@Override // remote.RemoteCallback
	public final void accept(Object obj, Object obj2) {
		com.google.android.gms.common.internal.BaseGmsClient serviceClient = (TelemetryServiceClient) obj;
		TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
		// Reading the field makes sure TelemetryClient is initialized.
		int apiVersion = TelemetryClient.API_VERSION;
		((ITelemetryService) serviceClient.getService()).sendTelemetry(this.telemetryData);
		// The task succeeds with null once sendTelemetry returns. An exception thrown by the send
		// leaves the result unset.
		taskCompletionSource.setResult(null);
	}
}
