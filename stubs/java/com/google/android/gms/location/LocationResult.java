// Stands in for the fused location provider's batch of location fixes, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) { this.locations = List.copyOf(locations); }

    public Location getLastLocation() { return locations.isEmpty() ? null : locations.get(locations.size() - 1); }

    @Override public String toString() { return "LocationResult" + locations; }
}
