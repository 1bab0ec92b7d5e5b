/*
 * Holds the static descriptors for the two sign-in APIs, each pairing a name with a client builder
 * and its own client key, plus the profile and email scopes. The keys are created in field
 * initializers, which run in text order before the static block, so both are set when the
 * descriptors are built.
 */
package signin;

import com.google.android.gms.common.api.Scope;

public final class SignInApis
{

    public static final api.ApiDescriptor.ClientKey signInClientKey = new api.ApiDescriptor.ClientKey();
    public static final api.ApiDescriptor.ClientKey internalClientKey = new api.ApiDescriptor.ClientKey();
    public static final api.ApiDescriptor.ClientBuilder signInClientBuilder;
    static final api.ApiDescriptor.ClientBuilder internalClientBuilder;
    public static final Scope profileScope;
    public static final Scope emailScope;
    public static final api.ApiDescriptor signInApi;
    public static final api.ApiDescriptor internalSignInApi;

    static 
    {
        signInClientBuilder = new SignInClientFactory();
        internalClientBuilder = new ClientBuilderStub();
        profileScope = new Scope("profile");
        emailScope = new Scope("email");
        signInApi = new api.ApiDescriptor("SignIn.API", signInClientBuilder, signInClientKey);
        internalSignInApi = new api.ApiDescriptor("SignIn.INTERNAL_API", internalClientBuilder, internalClientKey);
    }
}
