/*
 * Reads a stored sign-in account from a private SharedPreferences file through one lazily created
 * instance. Each read takes the instance's lock. getLastSignedInAccount performs two reads: first
 * the default account id, then the record saved under that id.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import java.util.Objects;

public class SignInAccountStore {

    @GuardedBy("sLk")
    private static SignInAccountStore instance;
    private static final Lock instanceLock = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences preferences;
    private final Lock lock;

    SignInAccountStore(Context context) {
        this.lock = new ReentrantLock();
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Builds the instance on the first call from the application context. Later calls return that
     * same instance whatever context they pass, though a null context still throws.
     */
    public static SignInAccountStore getInstance(Context context) {
        Objects.requireNonNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private static final String buildKey(String dataName, String str) {
        return dataName + ":" + str;
    }

    /**
     * Returns null when no default id is stored or it is empty, when no record exists under
     * "googleSignInAccount:<id>", or when GoogleSignInAccount.o throws JSONException.
     */
    public GoogleSignInAccount getLastSignedInAccount() {
        String defaultAccount = this.getStoredString("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(defaultAccount)) {
            String storedString = this.getStoredString(buildKey("googleSignInAccount", defaultAccount));
            if (storedString != null) {
                try {
                    return GoogleSignInAccount.o(storedString);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    protected final String getStoredString(String key) {
        this.lock.lock();
        try {
            return this.preferences.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }
}
