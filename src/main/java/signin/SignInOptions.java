/*
 * Immutable options for the public sign-in API, with a shared defaultOptions instance. Because the
 * constructor ignores its arguments, every instance holds the same values: false flags and null
 * strings and times.
 */
package signin;

import java.util.Objects;

public final class SignInOptions implements api.ApiDescriptor.Options
{

    public static final SignInOptions defaultOptions = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
    private final boolean forceCodeRequest;
    private final boolean offlineAccess;
    private final String serverClientId;
    private final boolean idTokenRequested;
    private final boolean hostedDomainSet;
    private final String accountName;
    private final String hostedDomain;
    private final Long timeoutMs;
    private final Long createdMs;

    // The arguments are ignored; every option keeps its default value.
    SignInOptions(boolean paramBoolean1, boolean paramBoolean2, String paramString1, boolean paramBoolean3, String paramString2, String paramString3, boolean paramBoolean4, Long paramLong1, Long paramLong2, Object paramObject)
    {
        forceCodeRequest = false;
        offlineAccess = false;
        serverClientId = null;
        idTokenRequested = false;
        accountName = null;
        hostedDomain = null;
        hostedDomainSet = false;
        timeoutMs = null;
        createdMs = null;
    }

    @Override
    public final boolean equals(Object obj)
    {
        // Any SignInOptions passes when its forceCodeRequest matches, and that field is always
        // false, so every two instances compare equal.
        if (obj == this)
        {
            return true;
        }
        if ((obj instanceof SignInOptions))
        {
            return ((SignInOptions)obj).forceCodeRequest == forceCodeRequest && Objects.equals(null, null) && Objects.equals(null, null) && Objects.equals(null, null) && Objects.equals(null, null) && Objects.equals(null, null);
        } else
        {
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        // Hashes fixed values, so all instances share one hash code, which is consistent with
        // equals treating them all as equal.
        return Objects.hash(new Object[] {
            Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false), null, null, null, null
        });
    }

}
