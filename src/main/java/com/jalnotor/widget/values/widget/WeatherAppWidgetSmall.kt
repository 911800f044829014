/*
 * Defines the Glance widget used by both receivers; its state is a pair of the last weather entry
 * and the widget configuration, loaded through WeatherDataStore. On each render it resolves the
 * integer widget id. If no entry exists, it substitutes an error entry and starts a network
 * reload. It then clears didSwitchLocation, saves the configuration, and draws either the medium
 * hourly forecast or the small composable, depending on getWidgetSize.
 */
package com.jalnotor.widget.values.widget

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.GlanceStateDefinition
import com.jalnotor.widget.values.widget.backgroundWorkers.scheduleWidgetWorkersIfNeeded
import com.jalnotor.widget.values.widget.mediumWidgetUI.ForecastMediumContent
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.WeatherDataStore
import com.jalnotor.widget.values.widget.services.entryGeneration.WeatherEntryGenerator
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import com.jalnotor.widget.values.widget.settings.WidgetSize
import com.jalnotor.widget.values.widget.smallWidgetUI.SmallWidgetComposable
import java.io.File

class WeatherAppWidgetSmall : GlanceAppWidget() {

    override val stateDefinition: GlanceStateDefinition<Pair<WeatherEntry?, WidgetConfiguration>> = object : GlanceStateDefinition<Pair<WeatherEntry?, WidgetConfiguration>> {

        // fileKey selects the per-widget store that currentState reads from.
        override suspend fun getDataStore(context: Context, fileKey: String): DataStore<Pair<WeatherEntry?, WidgetConfiguration>> {

            return WeatherDataStore(context, fileKey)

        }

        // A path under the cache directory is returned to satisfy the interface; getDataStore
        // builds its store without it.
        override fun getLocation(context: Context, fileKey: String): File {

            return File(context.cacheDir, "unused-glance-$fileKey.json")
        }
    }

    override suspend fun provideGlance(context: Context, id: GlanceId){

        scheduleWidgetWorkersIfNeeded(context)

        Log.d("WeatherAppWidgetSmall", "✅Provide glance for "+id)

        val glanceManager = GlanceAppWidgetManager(context)
        // The integer id keys AppStorage and the size lookup in getWidgetSize, while the GlanceId
        // is passed on to the network reload and the UI.
        val widgetId = glanceManager.getAppWidgetId(id)

        val storage = AppStorage(context)

        provideContent {

            var (entry, configuration) = currentState<Pair<WeatherEntry?, WidgetConfiguration>>()

            val widgetSize = getWidgetSize(widgetId, context)
            
            Log.d("WeatherAppWidgetSmall", "✅ Provide content for "+id)

            Log.d("WeatherAppWidgetSmall", "Got entry for glance: " + id +": ${entry}")

            // With no stored entry, this frame shows the error entry; the reload is only started
            // in the background, so the composition does not wait for it.
            if(entry == null){
                entry = WeatherEntry.createDynamicErrorEntry(configuration, context.applicationContext)
                loadEntryFromNetwork(id, context.applicationContext)
            }
            
            // This runs on every composition, so the flag is cleared and the configuration
            // rewritten each time the content is built.
            configuration = configuration.copy(didSwitchLocation = false)
            storage.saveWidgetConfiguration(widgetId, configuration)

            // The entry carries the updated configuration, so the UI sees didSwitchLocation = false.
            entry = entry.copy(configuration = configuration)

            if(widgetSize == WidgetSize.MEDIUM ){
                ForecastMediumContent(entry, WeatherEntryGenerator.ForecastType.HOURLY, id, widgetId)
            }
            else {
                SmallWidgetComposable(entry, widgetId, id, context)
            }


        }

    }


}
