/*
 * Wraps the settings screen in a Scaffold and owns the editable configuration state. It hands that
 * state and the scaffold's padding to WidgetConfigBoxContent, which renders the controls and the
 * confirm button.
 */
package com.jalnotor.widget.values.widget.settings

import android.content.Intent
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import com.jalnotor.widget.values.widget.services.AppStorage

class WidgetConfigScaffoldContent(
    private val modifier: Modifier,
    private val plainConfig: WidgetConfiguration,
    private val backgroundBitmap: ImageBitmap?,
    private val activity: WidgetConfigActivity,
    private val isDaylight: Boolean,
    private val storage: AppStorage,
    private val appWidgetId: Int,
    private val resultValue: Intent,
    private val widgetSize: WidgetSize,
) {
    @Composable
    operator fun invoke() {
        // Seeded once from plainConfig and kept across recompositions. A later, different
        // plainConfig does not reset it, because remember has no keys.
        var config = remember { mutableStateOf(plainConfig) }


        // A new WidgetConfigBoxContent is built each time this lambda runs, but it receives the
        // same state object, so edits survive.
        Scaffold(modifier = modifier) { innerPadding ->
            val boxContent = WidgetConfigBoxContent(
                backgroundBitmap,
                activity,
                isDaylight,
                modifier,
                plainConfig,
                storage,
                appWidgetId,
                resultValue,
                widgetSize,
                config,
            )
            boxContent(innerPadding)

        }
    }
}
