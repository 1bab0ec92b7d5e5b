package remote;

/**
 * A call run on a connected client, given the client and the completion source of its task.
 */
public interface RemoteCallback {

    void accept(Object client, Object completionSource);
}
