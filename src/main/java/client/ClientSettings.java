package client;

import android.os.Bundle;

/**
 * Options of the client telemetry API. None are set, so the connection arguments are empty.
 */
public class ClientSettings {

    public Bundle buildArgs() {
        return new Bundle();
    }
}
