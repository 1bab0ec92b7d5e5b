/*
 * Sign-in client contract that adds disconnect and result delivery to SignInCallbacks on top of
 * the base client.
 */
package signin;

import signin2.SignInCallbacks;

public interface SignInClient
    extends api.ApiDescriptor.Client
{

    public abstract void disconnect();

    public abstract void deliverResult(SignInCallbacks signincallbacks);
}
