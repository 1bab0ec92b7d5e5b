/*
 * Client builder that SignInApis pairs with the internal sign-in key. buildClient first casts its
 * options argument to NoSignInOptions, so any other non-null options type fails with
 * ClassCastException.
 */
package signin;

import android.content.Context;
import android.os.Looper;

final class ClientBuilderStub extends api.ApiDescriptor.ClientBuilder
{

    ClientBuilderStub()
    {
    }

    @Override
    public final api.ApiDescriptor.Client buildClient(Context context, Looper looper, common.ClientSettings settings, Object obj, api.ApiClient.ConnectionCallbacks callbacks, api.ApiClient.ConnectionFailedListener failedListener)
    {
        NoSignInOptions nosigninoptions = (NoSignInOptions)obj;
        int i = com.google.android.gms.signin.internal.SignInClientImpl.M;
        throw null;
    }
}
