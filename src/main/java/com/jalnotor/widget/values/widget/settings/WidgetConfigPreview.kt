package com.jalnotor.widget.values.widget.settings

import android.appwidget.AppWidgetManager
import android.widget.FrameLayout
import android.widget.RemoteViews

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.glance.GlanceId
import androidx.glance.appwidget.ExperimentalGlanceRemoteViewsApi
import androidx.glance.appwidget.GlanceRemoteViews

import com.jalnotor.widget.values.widget.mediumWidgetUI.ForecastMediumContent
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.entryGeneration.WeatherEntryGenerator
import com.jalnotor.widget.values.widget.smallWidgetUI.SmallWidgetComposable

/**
 * The configuration screen's body: the background (the bitmap, or the theme's daylight colour when
 * there is none) under a scrollable column of the rows.
 */
@Composable
fun WidgetLazyGlanceModifiers(
    modifier: Modifier,
    bitmap: ImageBitmap?,
    theme: ColorTheme,
    rows: @Composable () -> Unit
) {
    Box(modifier = modifier) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else {
            // The activity also takes daylight when the launcher gives no flag.
            Box(Modifier.fillMaxSize().background(theme.getBackgroundColor(true)))
        }
        // The Scaffold's padding is not used, so the rows start below the 16dp-padded top bar.
        Column(
            modifier = Modifier
                .systemBarsPadding()
                .padding(top = 80.dp, start = 16.dp, end = 16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            rows()
        }
    }
}

/**
 * Draws the widget as configured, from placeholder weather in the given theme, with the widget's
 * own Glance composables turned into RemoteViews. It is composed again after every edit.
 */
@OptIn(ExperimentalGlanceRemoteViewsApi::class)
@Composable
fun WeatherWidgetPreview(
    configurationState: MutableState<WidgetConfiguration>,
    widgetSize: WidgetSize,
    theme: ColorTheme,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val configuration = configurationState.value
    val (width, height) = widgetSize.sizeDp()
    val remoteViews by produceState<RemoteViews?>(null, configuration, widgetSize, theme) {
        val entry = WeatherEntry.placeholderEntry(configuration).copy(colorTheme = theme)
        // The preview belongs to no placed widget; neither composable reads its GlanceId.
        val glanceId = object : GlanceId {}
        val widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
        value = GlanceRemoteViews().compose(
            context,
            DpSize(width, height),
            state = entry to configuration
        ) {
            if (widgetSize == WidgetSize.MEDIUM) {
                ForecastMediumContent(entry, WeatherEntryGenerator.ForecastType.HOURLY, glanceId, widgetId)
            } else {
                SmallWidgetComposable(entry, widgetId, glanceId, context)
            }
        }.remoteViews
    }
    Box(modifier = modifier.padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        remoteViews?.let { views ->
            AndroidView(
                factory = { FrameLayout(it) },
                modifier = Modifier.size(width, height),
                update = { parent ->
                    parent.removeAllViews()
                    parent.addView(views.apply(parent.context, parent))
                }
            )
        }
    }
}
