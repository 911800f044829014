// Stands in for the fused location provider: it passes the GPS and network fixes of Android's
// LocationManager to the callback, at the request's interval and minimum distance.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Both providers feed every request, whatever its priority; a fix closer than the minimum distance to the last one passed on is dropped. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            private Location last;

            @Override
            public void onLocationChanged(Location location) {
                if (last != null && last.distanceTo(location) < request.minUpdateDistanceMeters) return;
                last = location;
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        List<String> available = manager.getAllProviders();
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!available.contains(provider)) continue;
            try {
                manager.requestLocationUpdates(provider, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper);
            } catch (SecurityException e) {
                // Coarse permission alone does not cover GPS; the network provider still feeds.
            }
        }
    }

    /** Ends the updates that the callback gets from both providers. */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }
}
