/*
 * Handles a tap on a widget's location button by moving that widget to the next saved location. It
 * loads the widget's configuration and the saved location list from AppStorage, finds the current
 * city in the list by id, and picks the entry after it. It then stores a copy of the configuration
 * with that city and didSwitchLocation set, and asks WidgetRefresher to redraw and refresh the
 * widget.
 */
package com.jalnotor.widget.values.widget.ui

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.jalnotor.widget.values.widget.models.CityEntity
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.WidgetRefresher

class LocationSwitchAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        Log.d("LocationSwitchAction", "Did tap location button for: $glanceId")

        val appContext = context.applicationContext

        val appStorage = AppStorage(appContext)
        val configuration = appStorage.getOrCreateWidgetConfiguration(glanceId)

        val currentLocation = configuration.city
        // A null list ends the action early and leaves the stored configuration unchanged.
        val savedLocations = appStorage.getSavedLocations() ?: run {
            Log.d("LocationSwitchAction", "❌Failed to get saved locations")
            return
        }

        // indexOfFirst gives -1 when no saved location has the current city's id. With three
        // locations, index 1 leads to 2, while 2 or -1 lead to 0.
        val currentIndex = savedLocations.indexOfFirst { it.idSavedLocation == currentLocation.id }

        // An empty list returns before any indexing, so savedLocations[0] below is never read on
        // an empty list.
        if (savedLocations.isEmpty()) {
            Log.d("LocationSwitchAction", "Can not switch location for: $glanceId")
            return
        }

        // Advance to the next saved location, wrapping to the first one after the last or when the current one is unknown
        val nextIndex = if (currentIndex in 0..<savedLocations.lastIndex) currentIndex + 1 else 0
        val nextLocation = savedLocations[nextIndex]

        val nextCityId = nextLocation.idSavedLocation
        // A missing formatted name is stored as "Unknown" rather than left null.
        val nextCityName = nextLocation.formattedCityName ?: "Unknown"

        val cityEntity = CityEntity(nextCityId, nextCityName)
        // The configuration is saved before either refresh call, since those calls receive only
        // the context and glanceId, not the new city.
        appStorage.saveWidgetConfiguration(
            glanceId,
            configuration.copy(city = cityEntity, didSwitchLocation = true)
        )

        Log.d("LocationSwitchAction", "✅Did switch location for: $glanceId, to: $cityEntity")

        WidgetRefresher.refreshWidgetsUIOnly(glanceId, context)
        WidgetRefresher.refreshSingleWidget(appContext, glanceId, false)
    }
}
