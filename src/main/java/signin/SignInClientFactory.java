/*
 * Builds the public sign-in client. buildClient casts the options to SignInOptions, so other types
 * fail. It then creates a SignInClientImpl from the context, looper, settings and a bundle derived
 * from those settings, plus both callbacks.
 */
package signin;

import android.content.Context;
import android.os.Looper;

final class SignInClientFactory extends api.ApiDescriptor.ClientBuilder
{

    SignInClientFactory()
    {
    }

    @Override
    public final api.ApiDescriptor.Client buildClient(Context context, Looper looper, common.ClientSettings settings, Object obj, api.ApiClient.ConnectionCallbacks callbacks, api.ApiClient.ConnectionFailedListener failedListener)
    {
        SignInOptions signinoptions = (SignInOptions)obj;
        return new com.google.android.gms.signin.internal.SignInClientImpl(context, looper, true, settings, com.google.android.gms.signin.internal.SignInClientImpl.createBundleFromClientSettings(settings), callbacks, failedListener);
    }
}
