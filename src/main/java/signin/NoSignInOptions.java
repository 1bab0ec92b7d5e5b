/*
 * Options type that ClientBuilderStub casts its options argument to for the internal sign-in API.
 */
package signin;

public final class NoSignInOptions implements api.ApiDescriptor.Options
{

    @Override
    public final boolean equals(Object obj)
    {
        throw null;
    }

    @Override
    public final int hashCode()
    {
        throw null;
    }
}
