/*
 * GmsClient that binds to the client telemetry service. It names the service descriptor and start
 * action, enables dynamic lookup and requires a minimum service version. It also reports
 * TelemetryFeatures.features as its API features and adds extra request arguments from
 * ClientSettings.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import client.ClientSettings;
import client.ConnectionCallbacks;

import ipc.compat.TelemetryFeatures;

import remote.ConnectionFailedListener;
import remote.ConnectionListener;

public final class TelemetryServiceClient extends com.google.android.gms.common.internal.GmsClient {
	private final ClientSettings clientOptions;

	public TelemetryServiceClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks, ClientSettings clientSettings, ConnectionListener connectionListener, ConnectionFailedListener connectionFailedListener) {
		super(context, looper, 270, connectionCallbacks, connectionListener, connectionFailedListener);
		this.clientOptions = clientSettings;
	}

	@Override
	protected final String getServiceDescriptor() {
		// Must equal the descriptor passed to queryLocalInterface in createServiceInterface(), or an
		// in-process service would never be found.
		return "com.google.android.gms.common.internal.service.IClientTelemetryService";
	}

	@Override
	protected final String getStartServiceAction() {
		return "com.google.android.gms.common.telemetry.service.START";
	}

	@Override
	protected final boolean getUseDynamicLookup() {
		return true;
	}

	@Override
	public final int getMinApkVersion() {
		// Connection requires the service APK at this version code or higher.
		return 203400000;
	}

	@Override
	protected final IInterface createServiceInterface(IBinder iBinder) {
		// No binder yields no interface. Otherwise an in-process implementation is reused, and a
		// remote binder is wrapped in an ITelemetryService proxy.
		if (iBinder == null) {
			return null;
		}
		IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
		return queryLocalInterface instanceof ITelemetryService ? (ITelemetryService) queryLocalInterface : new ITelemetryService(iBinder);
	}

	@Override
	public final Feature[] getApiFeatures() {
		return TelemetryFeatures.features;
	}

	@Override
	protected final Bundle getGetServiceRequestExtraArgs() {
		// Arguments come from buildArgs on the stored settings each time the service request is
		// made.
		return this.clientOptions.buildArgs();
	}
}
