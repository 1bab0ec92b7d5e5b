package api;

/**
 * The listeners that a client built by an ApiDescriptor reports its connection to.
 */
public final class ApiClient {

    private ApiClient() {
    }

    public interface ConnectionCallbacks {
    }

    public interface ConnectionFailedListener {
    }
}
