/*
 * Draws the widget settings screen: a full-screen background, a title, a tinted panel of location
 * and weather controls bound to a shared configuration state, and a confirm button.
 * WidgetConfigBoxContent takes everything it needs as constructor values and renders when invoked
 * with the scaffold's padding. The controls write into the MutableState passed in. The button
 * compares that state with the starting configuration to decide between saving and refreshing the
 * widget, or cancelling and closing the activity.
 */
package com.jalnotor.widget.values.widget.settings

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.ui.luminance

class WidgetConfigBoxContent(
    private val backgroundBitmap: ImageBitmap?,
    private val activity: WidgetConfigActivity,
    private val isDaylight: Boolean,
    private val modifier: Modifier,
    private val plainConfig: WidgetConfiguration,
    private val storage: AppStorage,
    private val appWidgetId: Int,
    private val resultValue: Intent,
    private val widgetSize: WidgetSize,
    private val state: MutableState<WidgetConfiguration>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Either the supplied bitmap is stretched over the whole screen, ignoring its aspect
            // ratio, or, when it is null, a plain box filled with the theme's background colour
            // for the current daylight flag takes its place.
            backgroundBitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            } ?: run {
                val background: Color = activity.theme.getBackgroundColor(isDaylight)
                Box(Modifier.fillMaxSize().background(background))
            }
            Column(
                modifier = modifier
                    .padding(innerPadding)
                    .padding(horizontal = 30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Widget Configuration",
                    modifier = Modifier
                        .padding(12.dp)
                        .align(alignment = Alignment.CenterHorizontally),
                    color = activity.theme.secondaryFontColor,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black
                )

                // Picks the panel tint from the theme font colour: a light font (luminance above
                // 0.5) gives white, otherwise black. It is drawn at 10% alpha below, so the panel
                // shifts slightly toward the font colour.
                val boxBackgroundColor = if (activity.theme.fontColor.luminance() > 0.5) {
                    Color.White
                } else {
                    Color.Black
                }


                // animateContentSize smooths the height change when the location row fades in or
                // out.
                Column(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(boxBackgroundColor.copy(alpha = 0.1f))
                        .padding(8.dp)
                        .animateContentSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // SMALL widgets never show the location switching toggle, yet the location row
                    // below still follows the flag held in the state.
                    if (widgetSize != WidgetSize.SMALL) {
                        activity.LocationSwitchingToggle(state)
                    }
                    // The location row appears only while location switching is off, and fades in
                    // or out over 150 ms.
                    AnimatedVisibility(
                        visible = !state.value.locationSwitchingEnabled,
                        enter = fadeIn(animationSpec = tween(150)),
                        exit = fadeOut(animationSpec = tween(150))
                    ) {
                        activity.LocationRow(
                            state
                        )
                    }
                    activity.WeatherConditionsComposable(state)

                }


                // The state object is not a remember key. The lambda reads state.value when
                // clicked, so it sees the latest edits even though it is rebuilt only when one of
                // the listed values changes.
                val onClick = remember(plainConfig, storage, appWidgetId, activity, resultValue) {
                    {
                        // Equality of WidgetConfiguration decides the path. A changed config is
                        // saved for this widget id before updateWidget runs. An unchanged one
                        // returns RESULT_CANCELED with resultValue and finishes the activity.
                        if (plainConfig != state.value) {
                            Log.d("WidgetConfigActivity", "Config did update: ${state.value}")
                            storage.saveWidgetConfiguration(appWidgetId, state.value)
                            activity.updateWidget(appWidgetId)
                        } else {
                            Log.d("WidgetConfigActivity", "Config has no changes")
                            activity.setResult(Activity.RESULT_CANCELED, resultValue)
                            activity.finish()
                        }
                    }

                }

                Button(
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth(0.5f)
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 16.dp),
                ) {
                    WidgetConfigButtonLabel()
                }
            }
        }
    }
}
