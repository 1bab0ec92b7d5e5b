/*
 * Google Play services API client that sends TelemetryData. sendData builds a TaskApiCall
 * declaring the client telemetry feature, with missing features not resolved automatically, then
 * runs a TelemetryRequest and submits it through doWrite, returning the task. The static block
 * creates the Api from a new ClientKey and a TelemetryClientBuilder.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryData;

import api.Api;
import api.GoogleApi;

import client.ApiClient;
import client.ClientSettings;

import ipc.compat.TelemetryFeatures;

import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi implements ApiClient {
	public static final int API_VERSION;
	private static final Api.ClientKey CLIENT_KEY;
	private static final Api.AbstractClientBuilder SERVICE_FACTORY;
	private static final Api API;

	public TelemetryClient(Context context, ClientSettings clientSettings) {
		super(context, API, clientSettings, GoogleApi.Settings.DEFAULT_SETTINGS);
	}

	@Override
	public final Task<Void> sendData(TelemetryData telemetryData) {
		com.google.android.gms.common.api.internal.TaskApiCall.Builder registrationBuilder = com.google.android.gms.common.api.internal.TaskApiCall.builder();
		registrationBuilder.setFeatures(TelemetryFeatures.clientTelemetryFeature);
		registrationBuilder.setAutoResolveMissingFeatures(false);
		registrationBuilder.run(new TelemetryRequest(telemetryData));
		return doWrite(registrationBuilder.build());
	}

	static {
		// Assigned here rather than in its declaration, so API_VERSION is not a compile-time
		// constant and reading it from another class runs this block.
		API_VERSION = 0;
		Api.ClientKey clientKey = new Api.ClientKey<>();
		CLIENT_KEY = clientKey;
		TelemetryClientBuilder telemetryClientBuilder = new TelemetryClientBuilder();
		SERVICE_FACTORY = telemetryClientBuilder;
		API = new Api<>("ClientTelemetry.API", telemetryClientBuilder, clientKey);
	}
}
