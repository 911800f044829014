/*
 * Runs an Android foreground service that confirms location permission in onCreate, posts a
 * low-importance notification and then subscribes to fused location updates. Each fix that arrives
 * is stored through AppStorage and starts background refreshes of the current-location widgets
 * through WidgetRefresher. lastLocation carries the previous fix from one callback to the next so
 * each new fix can be measured against it. onCreate must set up the client and the request before
 * startLocationUpdates runs, and onDestroy unsubscribes the same callback object that was
 * registered.
 */
package com.jalnotor.widget.values.widget.backgroundWorkers

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.WidgetRefresher
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocationForegroundService : Service() {

    /**
     * Set only in onCreate after the permission check passes, so it stays uninitialized when
     * startup is aborted; onDestroy tests for that.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Null until the first fix arrives, which makes the first fix always count as a significant
     * change.
     */
    private var lastLocation: Location? = null

    private lateinit var locationRequest: LocationRequest
    /**
     * Called on the main looper given in startLocationUpdates, so the storage write runs on the
     * main thread and widget refreshes are moved to Dispatchers.Default.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            Log.d("LocationService", "✅Location result callback: $result")
            // A result without a last location is ignored, leaving lastLocation unchanged.
            val location = result.lastLocation ?: return

            AppStorage(applicationContext).setLastKnownLocation(location)

            CoroutineScope(Dispatchers.Default).launch {
                WidgetRefresher.refreshCurrentLocationWidgets(
                    false,
                    applicationContext
                )
            }

            // Compares against the previous fix before lastLocation is overwritten below;
            // reordering these steps would make every check measure zero distance.
            if (isSignificantChange(location)) {
                CoroutineScope(Dispatchers.Default).launch {
                    WidgetRefresher.refreshCurrentLocationWidgets(
                        false,
                        applicationContext
                    )
                }
            }

            lastLocation = location
        }
    }

    /**
     * Order matters: permissions are checked first, the request is built, the service goes
     * foreground, and only then are updates requested.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("LocationService", "Location service created")

        // ✅ Check required permissions first
        if (!checkAndRequestForegroundServiceLocationPermission()) {
            Log.d("LocationService", "🚫Permissions missing, stopping service startup")
            // Returning right after stopSelf leaves fusedLocationClient and locationRequest
            // uninitialized.
            stopSelf()
            return
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Asks for balanced-power fixes about every 300000 ms, and only when the device has moved
        // at least 500 m since the last delivered fix.
        locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            5 * 60 * 1000L  // 5 minutes interval
        )
            .setMinUpdateDistanceMeters(500f)
            .build()

        // startForeground is called before updates are requested so the service is already in the
        // foreground when fixes start arriving.
        startForegroundNotification()
        startLocationUpdates()
    }

    /**
     * ✅ Check if we have all required permissions to start foreground location service
     * - API 34+: Need FOREGROUND_SERVICE_LOCATION + (ACCESS_FINE_LOCATION OR ACCESS_COARSE_LOCATION)
     * - Below API 34: Need (ACCESS_FINE_LOCATION OR ACCESS_COARSE_LOCATION)
     */
    private fun checkAndRequestForegroundServiceLocationPermission(): Boolean {
        // On API 34 and later, FOREGROUND_SERVICE_LOCATION is also required; below that, either
        // fine or coarse location is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34+: Check both foreground location service and regular location permissions
            val hasForegroundLocationPermission = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

            val hasFineLocation = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

            val hasCoarseLocation = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

            // Fails if the foreground-service permission is missing, or if both fine and coarse
            // are missing; having only coarse plus the foreground permission passes.
            if (!hasForegroundLocationPermission || (!hasFineLocation && !hasCoarseLocation)) {
                Log.d("LocationService", "🚫Missing required permissions for foreground location service")
                return false
            }
        } else {
            // API 33 and below: Just check regular location permissions
            val hasFineLocation = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

            val hasCoarseLocation = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasFineLocation && !hasCoarseLocation) {
                Log.d("LocationService", "🚫Missing location permissions")
                return false
            }
        }

        return true
    }

    private fun startForegroundNotification() {
        val channelId = "LOCATION_SERVICE_CHANNEL"
        val channel = NotificationChannel(
            channelId,
            "Location Service",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Weather Widget")
            .setContentText("Updating location for weather widget")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()

        // Uses notification id 1; the channel is created again on each start, which the platform
        // allows for an existing id.
        startForeground(1, notification)
    }

    /**
     * Requires fine or coarse permission; if both are denied it returns without subscribing, and
     * the service keeps running with no updates.
     */
    private fun startLocationUpdates() {
        // ✅ Double-check location permissions before requesting updates
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("LocationService", "🚫Location permission not granted")
            return
        }

        Log.d("LocationService", "✅Location updates started")

        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            mainLooper
        )
    }

    /**
     * Works in meters: with no previous fix the distance is Float.MAX_VALUE, so the result is
     * true; a move of 800 m gives false and 1200 m gives true.
     */
    private fun isSignificantChange(newLocation: Location): Boolean {
        val distance = lastLocation?.distanceTo(newLocation) ?: Float.MAX_VALUE
        return distance > 1000f
    }

    /**
     * Removes the exact callback instance that was registered, which stops further deliveries to
     * this service.
     */
    override fun onDestroy() {
        // onCreate may have returned before the client was set up.
        if (::fusedLocationClient.isInitialized) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
        super.onDestroy()
    }

    /**
     * Returning null means the service cannot be bound and is only used in started mode.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
