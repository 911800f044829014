/*
 * Gives a Capacitor web layer the device location through plugin calls and a watchPosition event.
 * getCurrentLocation reads cached fixes from the network and GPS providers. startListener and the
 * permission callback register the plugin for live updates, and onLocationChanged pushes each new
 * fix to JavaScript. Both paths overwrite one set of instance fields holding the last fix.
 * getStats reports the provider flags as those paths last recorded them.
 */
package com.calnorio.calnorio;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Declares two permission aliases: LOCATION asks for both coarse and fine access, COARSE_LOCATION
 * for coarse only. getCurrentLocation and the permission callback require LOCATION, while
 * startListener also accepts COARSE_LOCATION alone.
 */
@CapacitorPlugin(
        name = "AAGeolocation",
        permissions = {
                @Permission(
                        strings = {
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        alias = AAGeolocationPlugin.LOCATION
                ),
                @Permission(
                        strings = { Manifest.permission.ACCESS_COARSE_LOCATION },
                        alias = AAGeolocationPlugin.COARSE_LOCATION
                )
        }
)
public class AAGeolocationPlugin extends Plugin implements LocationListener {

    private AAGeolocation implementation = new AAGeolocation();

    static final String LOCATION = "location";
    static final String COARSE_LOCATION = "coarseLocation";
    private static final int REQUEST_CODE_PERMISSION = 2;
    protected LocationManager locationManager;
    Location location;

    // These fields hold the last fix, shared by getCurrentLocation and onLocationChanged. Until a
    // fix arrives the numbers are 0 and provider is null, and a read returns exactly those.
    double latitude;
    double longitude;
    float speed;
    float accuracy;
    long timestamp;
    double bearing;
    double altitude;
    String provider;
    // These flags are written by getCurrentLocation and startLocationServices and read back only
    // by getStats. They describe provider state at the last of those calls.
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;

    // Zero time and zero distance ask each provider for updates as often as it produces them,
    // however small the movement.
    private static final long MIN_TIME_BW_UPDATES = 0;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // meters
    String mPermission = Manifest.permission.ACCESS_FINE_LOCATION;


    @PluginMethod
    public void getCurrentLocation(PluginCall call) {

        try {

            // Coarse access alone is not enough here, unlike in startListener.
            if (getPermissionState(LOCATION) != PermissionState.GRANTED) {
                requestPermissionForAlias(
                        AAGeolocationPlugin.LOCATION,
                        call,
                        "locationPermsCallback"
                );
                // locationPermsCallback answers the call once the user has.
                return;
            }
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // The network fix is read first so that a GPS fix, read next, overwrites it. With both
            // cached, the result carries provider "gps".
            if (this.isNetworkEnabled && locationManager != null) {
                // getLastKnownLocation returns a cached fix without waiting for a new one. It may
                // be old, as its timestamp shows, or null, in which case the stored fields stay as
                // they were.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    speed = location.getSpeed();
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    bearing = location.getBearing();
                    timestamp = location.getTime();
                    provider = location.getProvider();
                }
            }

            if (this.isGPSEnabled && locationManager != null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    speed = location.getSpeed();
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    bearing = location.getBearing();
                    timestamp = location.getTime();
                    provider = location.getProvider();
                }
            }
        } catch (Exception e) {
            // A failure rejects the call instead of resolving with the stored values.
            e.printStackTrace();
            call.reject(e.getMessage(), e);
            return;
        }
        // The result is built from the stored fields, not from location. It is sent even when
        // neither provider had a fix, carrying earlier or default values.
        JSObject result = new JSObject();
        result.put("longitude", longitude);
        result.put("latitude", latitude);
        result.put("speed", speed);
        result.put("accuracy", accuracy);
        result.put("provider", provider);
        result.put("timestamp", timestamp);
        result.put("bearing", bearing);
        result.put("altitude", altitude);

        call.resolve(result);
    }

    @PluginMethod
    public void startListener(PluginCall call) {

        // Either alias is enough to start updates here, whereas locationPermsCallback starts them
        // only when LOCATION is granted.
        if (getPermissionState(LOCATION) != PermissionState.GRANTED && getPermissionState(COARSE_LOCATION) != PermissionState.GRANTED) {
            requestPermissionForAlias(
                    AAGeolocationPlugin.LOCATION,
                    call,
                    "locationPermsCallback"
            );
        } else {
            this.startLocationServices();
        }
        // Resolves with configured true right away, before the user answers any prompt and whether
        // or not startLocationServices managed to register.
        JSObject result = new JSObject();
        result.put("configured", true);
        call.resolve(result);
    }

    // Registers this plugin as the LocationListener for each enabled provider, so
    // onLocationChanged can receive fixes from both network and GPS, each overwriting the shared
    // fields. Exceptions, such as a SecurityException when permission is missing, are only
    // printed.
    public void startLocationServices() {
        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (this.isNetworkEnabled && locationManager != null) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }

            // canGetLocation reflects GPS alone and is never reset to false. A device with only
            // the network provider enabled still gets updates but reports false.
            if (this.isGPSEnabled && locationManager != null) {
                this.canGetLocation = true;
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Provider flags are reported as last recorded, not rechecked, next to live permission states.
    // Before any read or listener start, all three flags are false.
    @PluginMethod
    public void getStats(PluginCall call) {
        JSObject result = new JSObject();
        result.put("is_gps_enabled", this.isGPSEnabled);
        result.put("is_network_enabled", this.isNetworkEnabled);
        result.put("can_get_location", this.canGetLocation);
        result.put(
                "ACCESS_FINE_LOCATION",
                getPermissionState(LOCATION) == PermissionState.GRANTED
        );
        result.put(
                "ACCESS_COARSE_LOCATION",
                getPermissionState(COARSE_LOCATION) == PermissionState.GRANTED
        );
        call.resolve(result);
    }

    // Overrides the base Plugin method so JavaScript gets a prompt for LOCATION and an immediate
    // result with prompted true, without waiting for the user's choice.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        requestPermissionForAlias(
                AAGeolocationPlugin.LOCATION,
                call,
                "locationPermsCallback"
        );
        JSObject result = new JSObject();
        result.put("prompted", true);
        call.resolve(result);
    }

    // Capacitor runs this after a prompt started from any of the three request sites. On grant it
    // starts live updates, and for a saved getCurrentLocation call it reruns that method so the
    // caller gets a fix.
    @PermissionCallback
    private void locationPermsCallback(PluginCall call) {
        if (getPermissionState(LOCATION) == PermissionState.GRANTED) {
            this.startLocationServices();
            // requestPermissions has already resolved its call, which then comes back as null.
            if (call != null && "getCurrentLocation".equals(call.getMethodName())) {
                getCurrentLocation(call);
            }
        } else {
            call.reject("Permission is required to use location services");
        }
    }

    // Updates started by startLocationServices end with the plugin.
    @Override
    protected void handleOnDestroy() {
        ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        speed = location.getSpeed();
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        bearing = location.getBearing();
        timestamp = location.getTime();
        provider = location.getProvider();

        JSObject result = new JSObject();
        result.put("longitude", longitude);
        result.put("latitude", latitude);
        result.put("speed", speed);
        result.put("accuracy", accuracy);
        result.put("timestamp", timestamp);
        result.put("bearing", bearing);
        result.put("altitude", altitude);
        result.put("provider", provider);
        // JavaScript receives each fix through listeners added for the watchPosition event, with
        // the same keys as a getCurrentLocation result.
        notifyListeners("watchPosition", result);
    }
}
