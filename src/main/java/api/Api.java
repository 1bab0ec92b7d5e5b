package api;

import android.content.Context;
import android.os.Looper;

import client.ConnectionCallbacks;

import remote.ConnectionFailedListener;
import remote.ConnectionListener;

/**
 * An API with options of type O: its name, the builder of its clients and the key they are kept
 * under.
 */
public final class Api<O> {

    private final String name;
    final AbstractClientBuilder clientBuilder;
    private final ClientKey<?> clientKey;

    public Api(String name, AbstractClientBuilder clientBuilder, ClientKey<?> clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }

    /** Identifies the clients of one API. */
    public static final class ClientKey<C extends Client> {
    }

    public static abstract class AbstractClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, ConnectionCallbacks connectionCallbacks, Object options, ConnectionListener connectionListener, ConnectionFailedListener connectionFailedListener);
    }

    public interface Client {
    }
}
