package api;

import android.content.Context;
import android.os.Looper;

/**
 * An API that clients connect to: its name, the builder of its clients and the key they are
 * kept under.
 */
public final class ApiDescriptor {

    private final String name;
    private final ClientBuilder clientBuilder;
    private final ClientKey clientKey;

    public ApiDescriptor(String name, ClientBuilder clientBuilder, ClientKey clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }

    /** Identifies the clients of one API. */
    public static final class ClientKey {
    }

    public static abstract class ClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, common.ClientSettings settings, Object options, ApiClient.ConnectionCallbacks callbacks, ApiClient.ConnectionFailedListener failedListener);
    }

    public interface Client {
    }

    /** The options a client is built with. */
    public interface Options {
    }
}
