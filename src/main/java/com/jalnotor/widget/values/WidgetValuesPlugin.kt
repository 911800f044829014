/*
 * Exposes widget operations to the Capacitor JavaScript layer under the name "WidgetValues". Each
 * plugin method reads and validates arguments from its PluginCall, hands work to AppStorage,
 * TokenProvider, WidgetRefresher or the worker scheduler using the application context, then
 * resolves or rejects the call. The refresh methods resolve from inside a main-thread coroutine,
 * so the JavaScript promise settles only once the refresher call has returned.
 */
package com.jalnotor.widget.values

import android.content.Context
import android.location.Location
import com.jalnotor.widget.values.widget.backgroundWorkers.scheduleWidgetWorkersIfNeeded
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.TokenProvider
import com.jalnotor.widget.values.widget.services.WidgetRefresher
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "WidgetValues")
class WidgetValuesPlugin : Plugin() {

    @PluginMethod
    fun updateUserLocation(call: PluginCall) {
        if (!call.data.has("lat") || !call.data.has("lon")) {
            call.reject("Must provide an location")
            return
        }

        // Coordinates arrive as strings; one that does not parse, such as "abc", becomes null here
        // and is rejected below.
        val latitude = call.getString("lat", "0")?.toDoubleOrNull()
        val longitude = call.getString("lon", "0")?.toDoubleOrNull()

        if (latitude == null || longitude == null) {
            call.reject("Invalid latitude or longitude")
            return
        }

        // The "saved" provider name just labels this built location; only latitude and longitude
        // are set before it is stored.
        val location = Location("saved").apply {
            this.latitude = latitude
            this.longitude = longitude
        }

        AppStorage(appContext()).setLastKnownLocation(location)
        call.resolve()
    }

    @PluginMethod
    fun clearWeatherCache(call: PluginCall) {
        AppStorage(appContext()).clearCache()
        call.resolve()
    }


    @PluginMethod
    fun saveUserId(call: PluginCall) {
        if (!call.data.has("user_id")) {
            call.reject("Must provide an id")
            return
        }

        val userId = call.getString("user_id", "default-id")
        // Stores the id through TokenProvider.saveToken; a null value rejects the call instead.
        if(userId != null) {
            TokenProvider(appContext()).saveToken(userId)
            call.resolve()
        } else {
            call.reject("userID not defined.")
        }
    }

    @PluginMethod
    fun scheduleWidgetUpdateWorkersIfNeeded(call: PluginCall) {
        scheduleWidgetWorkersIfNeeded(appContext())
        call.resolve()
    }

    @PluginMethod
    fun refreshCurrentLocationWidgetsData(call: PluginCall) {
        // A missing or null forceRefresh counts as false.
        val forceRefresh = call.getBoolean("forceRefresh", false) ?: false
        // The call is resolved inside the coroutine, after refreshCurrentLocationWidgets returns,
        // not when this method exits.
        CoroutineScope(Dispatchers.Main).launch {
            WidgetRefresher.refreshCurrentLocationWidgets(forceRefresh, appContext())
            call.resolve()
        }
    }

    @PluginMethod
    fun refreshAllWidgetsData(call: PluginCall) {
        val forceRefresh = call.getBoolean("forceRefresh", false) ?: false
        // The context is read before launch, so the coroutine uses the value captured here.
        val context = appContext()
        CoroutineScope(Dispatchers.Main).launch {
            WidgetRefresher.refreshAllWidgets(forceRefresh, context)
            call.resolve()
        }
    }

    @PluginMethod
    fun refreshWidgetsUIOnly(call: PluginCall) {
        val context = appContext()
        CoroutineScope(Dispatchers.Main).launch {
            WidgetRefresher.refreshAllWidgetsUIOnly(context)
            // Unlike the other refresh methods, this one resolves with a status payload.
            val ret = JSObject().apply { put("status", "UI refresh triggered") }
            call.resolve(ret)
        }
    }

    /**
     * Collaborators receive the application context rather than the plugin's activity context.
     */
    internal fun appContext(): Context =
        context.applicationContext

}
