/*
 * Receiver for the small widget, with the same onEnabled scheduling and onDeleted cleanup as the
 * medium receiver. Because its class name differs from the medium one, getWidgetSize resolves its
 * widgets to SMALL.
 */
package com.jalnotor.widget.values.widget

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.jalnotor.widget.values.widget.backgroundWorkers.scheduleWidgetWorkersIfNeeded
import com.jalnotor.widget.values.widget.services.AppStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WeatherAppWidgetReceiverSmall : GlanceAppWidgetReceiver() {
    override val glanceAppWidget = WeatherAppWidgetSmall()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        // Runs when the first widget of this provider is added; provideGlance requests scheduling
        // again on each render.
        scheduleWidgetWorkersIfNeeded(context.applicationContext)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)

        Log.d("WeatherAppWidgetReceiverSmall", "On Widget deleted...")

        /*Remove widget config from store*/
        CoroutineScope(Dispatchers.IO).launch {

            //delete configuration for each widget id
            val storage = AppStorage(context.applicationContext)
            // The store work is launched on IO and is not awaited, so onDeleted returns before the
            // configurations are removed.
            for (id in appWidgetIds){
                storage.deleteWidgetConfiguration(id)
            }
        }

    }

}
