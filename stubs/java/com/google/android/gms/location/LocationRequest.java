// Stands in for the fused location provider's update request: interval and minimum distance.
package com.google.android.gms.location;

public final class LocationRequest {
    final long intervalMillis;
    final float minUpdateDistanceMeters;

    private LocationRequest(long intervalMillis, float minUpdateDistanceMeters) {
        this.intervalMillis = intervalMillis;
        this.minUpdateDistanceMeters = minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final long intervalMillis;
        private float minUpdateDistanceMeters;

        /** The priority is accepted but not used: the stand-in listens to both GPS and network. */
        public Builder(int priority, long intervalMillis) { this.intervalMillis = intervalMillis; }

        public Builder setMinUpdateDistanceMeters(float meters) { this.minUpdateDistanceMeters = meters; return this; }
        public LocationRequest build() { return new LocationRequest(intervalMillis, minUpdateDistanceMeters); }
    }
}
