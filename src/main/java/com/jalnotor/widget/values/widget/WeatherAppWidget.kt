/*
 * Helpers shared by the widget classes: loadEntryFromNetwork either refreshes one widget in the
 * background when a network with internet capability is present, or schedules a one-time worker.
 * isNetworkAvailable performs that check, and getWidgetSize maps an integer app widget id to SMALL
 * or MEDIUM by the receiver class that provides it.
 */
package com.jalnotor.widget.values.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.glance.GlanceId
import com.jalnotor.widget.values.widget.backgroundWorkers.scheduleOneTimeUpdateWorker
import com.jalnotor.widget.values.widget.services.WidgetRefresher
import com.jalnotor.widget.values.widget.settings.WidgetSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun loadEntryFromNetwork(id: GlanceId, context: Context){

    Log.d("WeatherAppWidgetSmall", "Trigger manual entry reload for: ${id}" )

    // Connectivity is checked once, before anything starts; when offline no coroutine is launched
    // and the worker is the only retry path.
    if(isNetworkAvailable(context)){

        Log.d("WeatherAppWidgetSmall", "Begin loading manual entry for: ${id}" )

        // Runs in a new scope on the IO dispatcher, so the caller returns at once and the refresh
        // outcome is only logged.
        CoroutineScope(Dispatchers.IO).launch {

            WidgetRefresher.refreshSingleWidget(context.applicationContext, id, true)

            Log.d("WeatherAppWidgetSmall", "New entry loaded for $id" )

        }

    }else{

        //schedule a one-time update worker to retry later
        scheduleOneTimeUpdateWorker(context.applicationContext)

        Log.w("WeatherAppWidgetSmall", "🚫 No network — showing error state and waiting for retry." )

    }


}

fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A missing active network and missing capabilities both count as offline.
    val network = cm.activeNetwork ?: return false
    val capabilities = cm.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

fun getWidgetSize(widgetId: Int, context: Context): WidgetSize{
    val appWidgetManager = AppWidgetManager.getInstance(context)
    val info = appWidgetManager.getAppWidgetInfo(widgetId)

    // An id with no provider info falls back to SMALL.
    if(info == null){
        return WidgetSize.SMALL
    }

    // now check the receiver of the widget which tells the size
    return if(info.provider.className == WeatherAppWidgetReceiverMedium::class.java.name){
        WidgetSize.MEDIUM
    }else{
        WidgetSize.SMALL
    }

}
