/*
 * Handles a refresh tap by logging the widget id and running WidgetRefresher.refreshSingleWidget
 * with true on an IO coroutine.
 */
package com.jalnotor.widget.values.widget.ui

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.jalnotor.widget.values.widget.services.WidgetRefresher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RefreshAction: ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        Log.d("RefreshAction", "Run refresh for widget: $glanceId")

        // The coroutine is launched and not awaited, so onAction returns before the refresh
        // finishes, and refresh failures do not reach this method.
        CoroutineScope(Dispatchers.IO).launch {
            WidgetRefresher.refreshSingleWidget(context, glanceId, true)
        }
    }
}
