package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (play-services-location, AAR only): holds the
 * priority and intervals that the settings check reads.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    final int priority;
    final long intervalMs;
    final long minIntervalMs;

    LocationRequest(int priority, long intervalMs, long minIntervalMs) {
        this.priority = priority;
        this.intervalMs = intervalMs;
        this.minIntervalMs = minIntervalMs;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMs;
        private long minIntervalMs;

        public Builder(int priority, long intervalMs) {
            this.priority = priority;
            this.intervalMs = intervalMs;
            this.minIntervalMs = intervalMs;
        }

        /** The shortest interval between updates. */
        public Builder setMinUpdateIntervalMillis(long minIntervalMs) {
            this.minIntervalMs = minIntervalMs;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, intervalMs, minIntervalMs);
        }
    }
}
