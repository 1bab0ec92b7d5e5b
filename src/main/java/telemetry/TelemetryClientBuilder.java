/*
 * Factory the Api uses to create one TelemetryServiceClient per connection, passing context,
 * looper and listeners through.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import api.Api;

import client.ClientSettings;
import client.ConnectionCallbacks;

import remote.ConnectionFailedListener;
import remote.ConnectionListener;

final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
	TelemetryClientBuilder() {
	}

	@Override // api.Api.AbstractClientBuilder
	public final Api.Client buildClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks, Object obj, ConnectionListener connectionListener, ConnectionFailedListener connectionFailedListener) {
		// The options object must be ClientSettings; anything else fails the cast.
		return new TelemetryServiceClient(context, looper, connectionCallbacks, (ClientSettings) obj, connectionListener, connectionFailedListener);
	}
}
