package api;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Runs calls of one Api on a client built for the given options.
 */
public class GoogleApi {

    private final Context context;
    private final Api api;
    private final Object options;

    public GoogleApi(Context context, Api api, Object options, Settings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();
    }

    /**
     * Runs the call with a new client and the completion source of the returned task. A call that
     * fails at once fails the task.
     */
    protected Task<Void> doWrite(TaskApiCall call) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Api.Client client = api.clientBuilder.buildClient(context, context.getMainLooper(), null, options, null, null);
        try {
            call.run(client, source);
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
