package com.jalnotor.widget.values.widget.services

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager

import com.jalnotor.widget.values.widget.WeatherAppWidgetSmall

/**
 * Only instances of WeatherAppWidgetSmall are returned.
 */
suspend fun getAllWidgetIds(context: Context): List<GlanceId> {
    val manager = GlanceAppWidgetManager(context)
    return manager.getGlanceIds(WeatherAppWidgetSmall::class.java)
}
