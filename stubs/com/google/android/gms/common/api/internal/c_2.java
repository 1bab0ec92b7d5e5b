package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.Feature;

import remote.RemoteCallback;

/**
 * Stand-in for Google Play services' task-call registration (play-services-base, AAR only), under
 * the minified names the code calls: the call to run on the client, and the features it needs.
 */
public final class c_2 {

    private final RemoteCallback call;
    private final Feature[] features;
    private final boolean flag;

    private c_2(RemoteCallback call, Feature[] features, boolean flag) {
        this.call = call;
        this.features = features;
        this.flag = flag;
    }

    public static a_2 a() {
        return new a_2();
    }

    /** Runs the call with the client and the completion source of its task. */
    public void run(Object client, Object completionSource) {
        call.accept(client, completionSource);
    }

    public static final class a_2 {
        private RemoteCallback call;
        private Feature[] features;
        private boolean flag;

        a_2() {
        }

        public a_2 d(Feature... features) {
            this.features = features;
            return this;
        }

        public a_2 c(boolean flag) {
            this.flag = flag;
            return this;
        }

        public a_2 b(RemoteCallback call) {
            this.call = call;
            return this;
        }

        public c_2 a() {
            return new c_2(call, features, flag);
        }
    }
}
