package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.Feature;

import remote.RemoteCallback;

/**
 * Stand-in for Google Play services' task-call registration, TaskApiCall (play-services-base, AAR
 * only): the call to run on the client, and the features it needs.
 */
public final class TaskApiCall {

    private final RemoteCallback call;
    private final Feature[] features;
    private final boolean flag;

    private TaskApiCall(RemoteCallback call, Feature[] features, boolean flag) {
        this.call = call;
        this.features = features;
        this.flag = flag;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Runs the call with the client and the completion source of its task. */
    public void run(Object client, Object completionSource) {
        call.accept(client, completionSource);
    }

    public static final class Builder {
        private RemoteCallback call;
        private Feature[] features;
        private boolean flag;

        Builder() {
        }

        public Builder setFeatures(Feature... features) {
            this.features = features;
            return this;
        }

        public Builder setAutoResolveMissingFeatures(boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder run(RemoteCallback call) {
            this.call = call;
            return this;
        }

        public TaskApiCall build() {
            return new TaskApiCall(call, features, flag);
        }
    }
}
